// Replacement server (stand-in for the storage bucket, its video processing and the media hosts): takes uploads, runs
// Debian's ffmpeg to make each video's HLS stream, MP4 and thumbnail, and serves media, tutorials and downloads.
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

final class Media {

    private final Store store;
    private final Path root;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "replacement-ffmpeg");
        t.setDaemon(true);
        return t;
    });

    Media(Store store) throws IOException {
        this.store = store;
        root = Files.createTempDirectory("replacement-media");
    }

    void close() {
        worker.shutdownNow();
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temp folder left behind
        }
    }

    static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "mp4": return "video/mp4";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "json": return "application/json; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** A path under the media folder, or null when the relative path would leave it. */
    private Path under(String... parts) {
        Path p = root.resolve(String.join("/", parts)).normalize();
        return p.startsWith(root) ? p : null;
    }

    Path videoDir(String videoId) {
        return under("videos", videoId);
    }

    Path storageFile(String key) {
        return under("storage", key);
    }

    /** Runs ffmpeg quietly; true when it succeeded. Its messages go to ffmpeg.log in dir. */
    private static boolean ffmpeg(Path dir, String... args) {
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("ffmpeg.log").toFile())).start();
            return p.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ---- uploads (storage part of CONTRACT.md, api.md §4.1)

    /**
     * PUT /storage/<key>: keeps the bytes; a video key ("[public/]videos/matches/<match>/<user>/<millis>/<file>" or
     * "[public/]videos/freemode/<user>/<millis>/<file>") with its x-amz-meta-* entries makes the video record, then
     * the processing starts.
     */
    ReplacementServer.Res upload(ReplacementServer.Req r) throws IOException {
        String key = r.rest(1);
        Path file = storageFile(key);
        if (file == null || key.isEmpty()) return ReplacementServer.Res.error(400, "InvalidKey", "Bad key");
        Files.createDirectories(file.getParent());
        Files.write(file, r.body);
        Map<String, String> meta = new LinkedHashMap<>();
        r.ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-amz-meta-")) meta.put(k.toLowerCase().substring(11), v.get(0));
        });
        String[] parts = key.replaceFirst("^public/", "").split("/");
        boolean match = parts.length == 6 && parts[1].equals("matches"), free = parts.length == 5 && parts[1].equals("freemode");
        if (!parts[0].equals("videos") || !(match || free)) return ReplacementServer.Res.ok(Store.obj("key", key));
        Store.Video v;
        synchronized (store) {
            String fileName = parts[parts.length - 1];
            String[] name = fileName.replace(".mp4", "").split("~");
            v = store.byFileName(fileName);
            if (v == null || v.status.equals("deleted")) {
                v = new Store.Video();
                v.id = store.newId("v");
                store.videos.put(v.id, v);
            }
            v.key = key;
            v.file = fileName;
            v.status = "processing";
            v.author = meta.getOrDefault("pseudo", parts[parts.length - 3]);
            v.match = match ? meta.getOrDefault("match", parts[2]) : null;
            v.sport = meta.getOrDefault("sport", name.length > 4 ? name[4] : "");
            v.type = meta.getOrDefault("action", name.length > 2 ? name[2] : "wow");
            v.date = Store.DATE.format(Instant.ofEpochMilli(Long.parseLong(meta.getOrDefault("date", parts[parts.length - 2]))));
            v.duration = Long.parseLong(meta.getOrDefault("duration", "0").replaceAll("\\..*", ""));
        }
        process(v, file);
        return ReplacementServer.Res.ok(Store.obj("key", key, "id", v.id));
    }

    /** In the background: faststart MP4, HLS stream (copied, else re-encoded) and thumbnail; then ready or rejected. */
    private void process(Store.Video v, Path source) {
        worker.submit(() -> {
            Path d = videoDir(v.id);
            boolean ok;
            try {
                Files.createDirectories(d);
                String src = source.toString();
                String[] hls = {"-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod", "-hls_segment_filename",
                        d.resolve("seg%03d.ts").toString(), d.resolve("index.m3u8").toString()};
                ok = ffmpeg(d, "-i", src, "-c", "copy", "-movflags", "+faststart", d.resolve("native.mp4").toString())
                        && (ffmpeg(d, concat(new String[]{"-i", src, "-c", "copy"}, hls))
                        || ffmpeg(d, concat(new String[]{"-i", src, "-c:v", "libx264", "-preset", "veryfast", "-c:a", "aac"}, hls)))
                        && ffmpeg(d, "-i", src, "-vf", "thumbnail", "-frames:v", "1", "-update", "1", d.resolve("thumb.jpg").toString());
            } catch (IOException e) {
                ok = false;
            }
            long millis = ok ? playlistMillis(d.resolve("index.m3u8")) : 0;
            synchronized (store) {
                if (!v.status.equals("processing")) return;
                v.status = ok ? "ready" : "rejected";
                if (ok && v.duration <= 0) v.duration = millis;
                if (v.match != null) store.refreshSummary(v.match, v.author);
            }
            System.out.println("[server] video " + v.id + " (" + v.file + ") " + v.status);
        });
    }

    private static String[] concat(String[] a, String[] b) {
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The sum of a playlist's #EXTINF durations, in milliseconds. */
    private static long playlistMillis(Path playlist) {
        double seconds = 0;
        try {
            for (String line : Files.readAllLines(playlist)) {
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
        } catch (IOException | NumberFormatException ignored) {
            // no duration then
        }
        return Math.round(seconds * 1000);
    }

    // ---- serving

    /** GET /media/videos/<id>/<file> and /media/matches/<id>/<author>/summary.m3u8. */
    ReplacementServer.Res serve(ReplacementServer.Req r) throws IOException {
        if (r.is("GET", "/media/matches/*/*/summary.m3u8")) {
            synchronized (store) {
                Store.Match m = store.matches.get(r.arg(0));
                List<Store.Video> clips = m == null ? List.of() : store.clips(m, r.arg(1));
                if (clips.isEmpty()) return ReplacementServer.Res.error(404, "NotFound", "No such summary");
                return ReplacementServer.Res.text(type("x.m3u8"), summary(clips));
            }
        }
        return ReplacementServer.Res.file(under(r.rest(1)));
    }

    /** The match summary: its clips' segments in date order, one HLS playlist with a discontinuity between clips. */
    private String summary(List<Store.Video> clips) throws IOException {
        StringBuilder body = new StringBuilder();
        int target = 1;
        for (Store.Video v : clips) {
            if (body.length() > 0) body.append("#EXT-X-DISCONTINUITY\n");
            for (String line : Files.readAllLines(videoDir(v.id).resolve("index.m3u8"))) {
                if (line.startsWith("#EXT-X-TARGETDURATION:")) target = Math.max(target, Integer.parseInt(line.substring(22).trim()));
                else if (line.startsWith("#EXTINF:")) body.append(line).append('\n');
                else if (!line.startsWith("#") && !line.isBlank()) body.append("../../../videos/").append(v.id).append('/').append(line).append('\n');
            }
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + target + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n" + body + "#EXT-X-ENDLIST\n";
    }

    /** GET /tutos-app/tutorial_<name>.mp4 (api.md E2): a small test-pattern clip, made once at the first request. */
    synchronized ReplacementServer.Res tutorial(String fileName) throws IOException {
        if (!fileName.matches("tutorial_[a-z0-9_]+\\.mp4")) return ReplacementServer.Res.error(404, "NotFound", "No such tutorial");
        Path dir = under("tutorials"), file = dir.resolve(fileName);
        Files.createDirectories(dir);
        if (!Files.exists(file)) {
            ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "3", "-pix_fmt", "yuv420p", "-c:v", "libx264",
                    "-preset", "veryfast", "-movflags", "+faststart", file.toString());
        }
        return ReplacementServer.Res.file(file);
    }

    /**
     * The download of an own video (api.md E3): videos/matches/<match>/<author>/<date>/<id>/nativeEncrusted.mp4 or
     * videos/freemode/<author>/<date>/nativeEncrusted.mp4, keyed by the video's server date. Caller holds the store.
     */
    Path download(List<String> seg) {
        boolean match = seg.size() == 7 && seg.get(1).equals("matches"), free = seg.size() == 5 && seg.get(1).equals("freemode");
        Store.Video found = null;
        for (Store.Video v : store.videos.values()) {
            if (v.ready() && (match && seg.get(5).equals(v.id) && seg.get(3).equals(v.author)
                    || free && seg.get(2).equals(v.author) && seg.get(3).equals(v.date))) found = v;
        }
        return found == null ? null : videoDir(found.id).resolve("native.mp4");
    }
}

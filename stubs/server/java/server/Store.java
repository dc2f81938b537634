// Replacement server (stand-in for the app's backend): the state held in memory, seeded from seed.json, its searches,
// and the JSON shapes the app's Models parse (notes/api.md §1, §3).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

final class Store {

    /** Server dates: UTC, no milliseconds. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final int LEVELS = 7;
    static final int VIDEOS_PER_LEVEL = 5;

    final String base;
    final Map<String, JSONObject> sports = new LinkedHashMap<>();
    final Map<String, JSONObject> clubs = new LinkedHashMap<>();
    final Map<String, JSONObject> competitions = new LinkedHashMap<>();
    final Map<String, JSONObject> places = new LinkedHashMap<>();
    final Map<String, String> remoteConfig = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Match> matches = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final List<JSONObject> contacts = new ArrayList<>();
    private final Map<String, Integer> lastIds = new LinkedHashMap<>();

    static final class User {
        String id;
        String cognito;
        String pseudo;
        String email;
        boolean emailOptIn = true;
        final Set<String> follows = new LinkedHashSet<>();
        final Set<String> clubs = new LinkedHashSet<>();
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        final List<Long> reports = new ArrayList<>();
    }

    static final class Match {
        String id, sport, club1, club2, competition, place, date, createdBy, fedeId;
    }

    static final class Video {
        String id, key, file, author, match, sport, type, date, status = "processing";
        long duration;
        int hits;
        final List<Comment> comments = new ArrayList<>();
        final List<JSONObject> reports = new ArrayList<>();

        boolean ready() {
            return status.equals("ready");
        }

        /** A ready clip, not a summary made from clips. */
        boolean clip() {
            return ready() && !type.equals("summary");
        }
    }

    static final class Comment {
        String user, content, date;
    }

    Store(String base, InputStream seedStream) throws IOException {
        this.base = base;
        try (InputStream in = seedStream) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            load(seed.getJSONArray("sports"), sports);
            load(seed.getJSONArray("clubs"), clubs);
            load(seed.getJSONArray("competitions"), competitions);
            load(seed.getJSONArray("places"), places);
            JSONObject rc = seed.getJSONObject("remoteConfig");
            for (Iterator<String> it = rc.keys(); it.hasNext(); ) {
                String k = it.next();
                remoteConfig.put(k, rc.getString(k));
            }
        } catch (JSONException e) {
            throw new IOException("bad seed data", e);
        }
    }

    private static void load(JSONArray items, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < items.length(); i++) into.put(items.getJSONObject(i).getString("id"), items.getJSONObject(i));
    }

    // ---- small helpers

    /** A JSON object from key/value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    /** Puts a value, leaving the key out when the value is null. */
    static void put(JSONObject o, String key, Object value) {
        try {
            o.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String now() {
        return DATE.format(Instant.now());
    }

    /** Parses a server date; null when it is not one. */
    static Instant instant(String date) {
        try {
            return date == null ? null : Instant.from(DATE.parse(date));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The next id of a kind: m1, m2... for matches, v1, v2... for videos. */
    synchronized String newId(String prefix) {
        return prefix + lastIds.merge(prefix, 1, Integer::sum);
    }

    String img(String file) {
        return file == null || file.isEmpty() ? null : base + "/img/" + file;
    }

    String mediaUrl(Video v, String file) {
        return base + "/media/videos/" + v.id + "/" + file;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Set<String> csv(String list) {
        return list == null ? null : new HashSet<>(Arrays.asList(list.split(",")));
    }

    /** {items, totalItems} for one zero-based page. */
    static <T> JSONObject page(List<T> all, int page, int size, Function<T, JSONObject> shape) {
        JSONArray items = new JSONArray();
        for (int i = page * size; i >= 0 && i < all.size() && i < (page + 1) * size; i++) items.put(shape.apply(all.get(i)));
        return obj("items", items, "totalItems", all.size());
    }

    /** A comparator from a sortBy list such as "popularity:desc,date:asc"; fields are looked up in keys. */
    static <T> Comparator<T> order(String sortBy, Map<String, ToDoubleFunction<T>> keys, Comparator<T> fallback) {
        Comparator<T> c = null;
        if (sortBy != null) {
            for (String part : sortBy.split(",")) {
                String[] fd = part.split(":");
                ToDoubleFunction<T> key = keys.get(fd[0]);
                if (key == null) continue;
                Comparator<T> one = Comparator.comparingDouble(key);
                if (fd.length > 1 && fd[1].equalsIgnoreCase("desc")) one = one.reversed();
                c = c == null ? one : c.thenComparing(one);
            }
        }
        return c == null ? fallback : c.thenComparing(fallback);
    }

    // ---- users

    User addUser(String id, String cognito, String email) {
        User u = new User();
        u.id = id;
        u.cognito = cognito;
        u.email = email;
        users.put(id, u);
        return u;
    }

    /** A user by userID, preferred username or sign-in name (case-insensitive). */
    User user(String key) {
        if (key == null) return null;
        if (users.containsKey(key)) return users.get(key);
        for (User u : users.values()) {
            if (key.equalsIgnoreCase(u.id) || key.equalsIgnoreCase(u.pseudo) || key.equalsIgnoreCase(u.cognito)) return u;
        }
        return null;
    }

    User byCognito(String cognito) {
        for (User u : users.values()) if (u.cognito.equals(cognito)) return u;
        return null;
    }

    /** Gives a user a new userID everywhere it is referenced (social sign-up completion). */
    void rename(User u, String newId) {
        String old = u.id;
        users.remove(old);
        u.id = newId;
        users.put(newId, u);
        for (User o : users.values()) if (o.follows.remove(old)) o.follows.add(newId);
        for (Video v : videos.values()) if (old.equals(v.author)) v.author = newId;
        for (Video v : videos.values()) for (Comment c : v.comments) if (old.equals(c.user)) c.user = newId;
        for (Match m : matches.values()) if (old.equals(m.createdBy)) m.createdBy = newId;
    }

    String name(String userId) {
        User u = users.get(userId);
        return u != null && u.pseudo != null ? u.pseudo : userId;
    }

    int followers(String userId) {
        int n = 0;
        for (User u : users.values()) if (u.follows.contains(userId)) n++;
        return n;
    }

    int clubFollowers(String clubId) {
        int n = 0;
        for (User u : users.values()) if (u.clubs.contains(clubId)) n++;
        return n;
    }

    /** Level 1..7 from the number of the user's listed videos. */
    int level(String userId) {
        int n = 0;
        for (Video v : videos.values()) if (v.clip() && userId.equals(v.author)) n++;
        return Math.min(LEVELS, 1 + n / VIDEOS_PER_LEVEL);
    }

    int matchVideoCount(String userId) {
        int n = 0;
        for (Video v : videos.values()) if (v.clip() && v.match != null && userId.equals(v.author)) n++;
        return n;
    }

    JSONObject details(User u) {
        JSONArray likes = new JSONArray(), favorites = new JSONArray(), clubsJson = new JSONArray(), authors = new JSONArray();
        for (String id : u.likes) likes.put(obj("idVideo", id));
        for (String id : u.favorites) {
            Video v = videos.get(id);
            if (v != null && v.ready() && matches.containsKey(v.match)) favorites.put(favoriteItem(v));
        }
        for (String id : u.clubs) {
            JSONObject c = clubs.get(id);
            JSONObject item = obj("idClub", id, "idSport", c.optString("sportID"), "name", c.optString("name"), "nbFollowers", clubFollowers(id));
            put(item, "alias", c.optString("alias", null));
            put(item, "logoURL", img(c.optString("logo", null)));
            clubsJson.put(item);
        }
        for (String id : u.follows) {
            authors.put(obj("idUserAuthor", id, "authorPreferredUsername", name(id), "nbFollowers", followers(id),
                    "nbVideos", matchVideoCount(id), "level", level(id)));
        }
        return obj("userID", u.id, "preferredUsername", u.pseudo, "email", u.email, "emailOptIn", u.emailOptIn,
                "nbFollowers", followers(u.id), "level", level(u.id),
                "likes", likes, "favorites", favorites, "follow_clubs", clubsJson, "follow_authors", authors);
    }

    // ---- sports, clubs, competitions, places

    JSONObject sportItem(JSONObject s) {
        return obj("id", s.optString("id"), "labels", obj("default", s.optString("label")), "iconURL", img(s.optString("icon")),
                "wowIconURL", img(s.optString("wowIcon")), "pointIconURL", img(s.optString("pointIcon")), "failIconURL", img(s.optString("failIcon")));
    }

    JSONObject clubItem(JSONObject c) {
        String id = c.optString("id");
        JSONObject o = obj("id", id, "name", c.optString("name"), "alias", c.optString("alias", null), "sportID", c.optString("sportID"),
                "regionID", c.optString("regionID"), "nbFollowers", clubFollowers(id), "logoURL", img(c.optString("logo", null)));
        put(o, "sponsorLogoURL", img(c.optString("sponsorLogo", null)));
        return o;
    }

    /** Clubs whose name or alias contains the text (names starting with it first), of the sport if given. */
    List<JSONObject> searchClubs(String name, String sportId) {
        String text = name == null ? "" : name.toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : clubs.values()) {
            String n = c.optString("name").toLowerCase(), a = c.optString("alias").toLowerCase();
            if ((sportId == null || sportId.equals(c.optString("sportID"))) && (n.contains(text) || a.contains(text))) found.add(c);
        }
        found.sort(Comparator.comparing((JSONObject c) -> !(c.optString("name").toLowerCase().startsWith(text)
                || c.optString("alias").toLowerCase().startsWith(text))).thenComparing(c -> c.optString("name")));
        return found;
    }

    // ---- matches

    /** The match's clips in date order, only those of an author when one is given. */
    List<Video> clips(Match m, String author) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) if (v.clip() && m.id.equals(v.match) && (author == null || author.equals(v.author))) list.add(v);
        list.sort(Comparator.comparing(v -> v.date));
        return list;
    }

    List<Video> clips(Match m) {
        return clips(m, null);
    }

    /**
     * The summary of an author's clips of a match (api.md 4.5): a video of type "summary" made when the first clip is
     * ready, dated and timed from the clips, gone with the last one.
     */
    void refreshSummary(String matchId, String author) {
        Match m = matches.get(matchId);
        if (m == null) return;
        Video s = summary(matchId, author);
        List<Video> own = clips(m, author);
        if (own.isEmpty()) {
            if (s != null) s.status = "deleted";
            return;
        }
        if (s == null) {
            s = new Video();
            s.id = newId("v");
            s.match = matchId;
            s.author = author;
            s.type = "summary";
            s.file = "";
            videos.put(s.id, s);
        }
        s.status = "ready";
        s.sport = m.sport;
        s.date = own.get(0).date;
        s.duration = own.stream().mapToLong(v -> v.duration).sum();
    }

    Video summary(String matchId, String author) {
        for (Video v : videos.values()) if (v.type.equals("summary") && matchId.equals(v.match) && author.equals(v.author)) return v;
        return null;
    }

    /** Club names, aliases, logos, competition and place of a match into a video or match shape. */
    private void matchFields(JSONObject o, Match m, String logoKey, boolean labels) {
        for (int i = 1; i <= 2; i++) {
            JSONObject c = clubs.get(i == 1 ? m.club1 : m.club2);
            put(o, "club" + i + "ID", c.optString("id"));
            put(o, "club" + i + "Name", c.optString("name"));
            put(o, "club" + i + "Alias", c.optString("alias", null));
            put(o, "club" + i + logoKey, img(c.optString("logo", null)));
        }
        JSONObject comp = competitions.get(m.competition), place = places.get(m.place);
        put(o, "competitionName", comp != null ? comp.optString("name") : labels ? "Compétition indéterminée" : null);
        put(o, "placeName", place != null ? place.optString("name") : labels ? "Lieu indéterminé" : null);
    }

    JSONObject matchItem(Match m) {
        List<Video> clips = clips(m);
        JSONArray authors = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        Video best = null;
        for (Video v : clips) {
            if (seen.add(v.author)) authors.put(obj("userID", v.author, "preferredUsername", name(v.author), "level", level(v.author)));
            if (best == null || popularity(v) > popularity(best)) best = v;
        }
        // The match plays the summary of its first clip's author
        Video summary = clips.isEmpty() ? null : summary(m.id, clips.get(0).author);
        JSONObject o = obj("id", m.id, "sportID", m.sport, "date", m.date, "competitionID", m.competition, "placeID", m.place,
                "fedeId", m.fedeId, "createdBy", m.createdBy, "videoCount", clips.size(), "authors", authors,
                "videoURL", summary == null ? null : stream(summary),
                "thumbnailURL", best == null ? null : mediaUrl(best, "thumb.jpg"),
                "summaryDuration", summary == null ? null : summary.duration);
        matchFields(o, m, "LogoURL", true);
        JSONObject place = places.get(m.place);
        if (place != null) {
            put(o, "latitude", place.optDouble("latitude"));
            put(o, "longitude", place.optDouble("longitude"));
        }
        return o;
    }

    List<Match> searchMatches(Map<String, String> q) {
        Instant start = instant(q.get("startDate")), end = instant(q.get("endDate"));
        String lat = q.get("latitude"), lon = q.get("longitude");
        double radius = Double.parseDouble(q.getOrDefault("maxDistanceKm", "10"));
        List<Match> found = new ArrayList<>();
        for (Match m : matches.values()) {
            List<Video> clips = clips(m);
            String club = q.get("clubID"), other = q.get("otherClubID"), from = q.get("hasVideosFrom");
            Instant date = instant(m.date);
            JSONObject place = places.get(m.place);
            if ("true".equals(q.get("hasVideos")) && clips.isEmpty()) continue;
            if (from != null && clips.stream().noneMatch(v -> from.equals(v.author))) continue;
            if (club != null && !club.equals(m.club1) && !club.equals(m.club2)) continue;
            if (club != null && other != null && !(club + other).equals(m.club1 + m.club2) && !(other + club).equals(m.club1 + m.club2)) continue;
            if (q.get("sportID") != null && !q.get("sportID").equals(m.sport)) continue;
            if (start != null && (date == null || date.isBefore(start))) continue;
            if (end != null && (date == null || date.isAfter(end))) continue;
            if (lat != null && lon != null && (place == null || km(Double.parseDouble(lat), Double.parseDouble(lon),
                    place.optDouble("latitude"), place.optDouble("longitude")) > radius)) continue;
            found.add(m);
        }
        Map<String, ToDoubleFunction<Match>> keys = Map.of("date", m -> epoch(m.date));
        found.sort(order(q.get("sortBy"), keys, (a, b) -> 0));
        return found;
    }

    static double epoch(String date) {
        Instant i = instant(date);
        return i == null ? 0 : i.getEpochSecond();
    }

    // ---- videos

    int likes(Video v) {
        int n = 0;
        for (User u : users.values()) if (u.likes.contains(v.id)) n++;
        return n;
    }

    /** Popularity: ten points a like ("proposed" video), one a view. */
    double popularity(Video v) {
        return likes(v) * 10.0 + v.hits;
    }

    /** A clip's HLS stream, or a summary's playlist of its clips. */
    String stream(Video v) {
        return v.type.equals("summary") ? base + "/media/matches/" + v.match + "/" + v.author + "/summary.m3u8" : mediaUrl(v, "index.m3u8");
    }

    /** The fields every video shape shares; a summary shows its first clip's thumbnail. */
    private JSONObject videoBase(Video v) {
        List<Video> own = v.type.equals("summary") ? clips(matches.get(v.match), v.author) : List.of(v);
        Video thumb = own.isEmpty() ? v : own.get(0);
        return obj("matchID", v.match, "sportID", v.sport, "authorID", v.author, "authorPreferredUsername", name(v.author),
                "type", v.type, "date", v.date, "streamURL", stream(v), "thumbnailURL", mediaUrl(thumb, "thumb.jpg"),
                "hitCounter", v.hits, "likeCounter", likes(v), "nbFollowersAuthor", followers(v.author), "duration", v.duration);
    }

    /** VideoItem (api.md 1.1): lists of /videos and /videos/{id}. */
    JSONObject videoItem(Video v) {
        JSONObject o = videoBase(v);
        put(o, "id", v.id);
        put(o, "nativeURL", mediaUrl(v, "native.mp4"));
        put(o, "popularity", popularity(v));
        put(o, "userLevel", level(v.author));
        if (matches.containsKey(v.match)) matchFields(o, matches.get(v.match), "LogoURL", false);
        return o;
    }

    /** FavoriteItem (api.md 1.2): idVideo, level, club1Logo. */
    JSONObject favoriteItem(Video v) {
        JSONObject o = videoBase(v);
        put(o, "idVideo", v.id);
        put(o, "level", level(v.author));
        matchFields(o, matches.get(v.match), "Logo", false);
        return o;
    }

    /** Row of /videos/status: without videoURL once the video is gone. */
    JSONObject statusRow(Video v) {
        if (v.status.equals("deleted") || v.status.equals("rejected")) return obj("id", v.id, "status", v.status, "date", v.date);
        return obj("id", v.id, "status", v.status, "date", v.date, "videoURL", base + "/storage/" + v.key,
                "nativeURL", v.ready() ? mediaUrl(v, "native.mp4") : null, "streamURL", v.ready() ? mediaUrl(v, "index.m3u8") : null,
                "thumbnailURL", v.ready() ? mediaUrl(v, "thumb.jpg") : null);
    }

    List<Video> searchVideos(Map<String, String> q) {
        Set<String> types = csv(q.get("types"));
        String freemode = q.get("freemode"), club = q.get("clubID");
        List<Video> found = new ArrayList<>();
        for (Video v : videos.values()) {
            Match m = matches.get(v.match);
            // Summaries are listed in the searches of their match only
            if (!v.ready() || v.type.equals("summary") && q.get("matchID") == null) continue;
            if (q.get("sportID") != null && !q.get("sportID").equals(v.sport)) continue;
            if (types != null && !types.contains(v.type)) continue;
            if (freemode != null && freemode.equals("true") != (v.match == null)) continue;
            if (q.get("matchID") != null && !q.get("matchID").equals(v.match)) continue;
            if (q.get("authorID") != null && !q.get("authorID").equals(v.author)) continue;
            if (club != null && (m == null || !club.equals(m.club1) && !club.equals(m.club2))) continue;
            found.add(v);
        }
        Map<String, ToDoubleFunction<Video>> keys = Map.of("popularity", this::popularity, "date", v -> epoch(v.date),
                "hitCounter", v -> v.hits, "likeCounter", this::likes);
        found.sort(order(q.getOrDefault("sortBy", "date:desc"), keys, Comparator.comparingDouble((Video v) -> -epoch(v.date))));
        return found;
    }

    Video byFileName(String fileName) {
        Video found = null;
        for (Video v : videos.values()) if (v.file.equals(fileName)) found = v;
        return found;
    }

    /** The news feed (api.md E1): per sport, the ten most popular match videos, least popular first. */
    JSONObject news() {
        List<Video> top = new ArrayList<>();
        for (String sport : sports.keySet()) {
            List<Video> list = searchVideos(Map.of("sportID", sport, "freemode", "false", "sortBy", "popularity:desc,date:desc"));
            top.addAll(list.subList(0, Math.min(10, list.size())));
        }
        top.sort(Comparator.comparingDouble(this::popularity));
        JSONArray items = new JSONArray();
        for (Video v : top) {
            JSONObject o = videoItem(v);
            Match m = matches.get(v.match);
            JSONObject c1 = clubs.get(m.club1), c2 = clubs.get(m.club2);
            matchFields(o, m, "LogoURL", true);
            put(o, "topTitle", c1.optString("alias", c1.optString("name")) + " - " + c2.optString("alias", c2.optString("name")));
            put(o, "topText", "Action « " + v.type + " » de " + name(v.author) + ", proposée " + likes(v) + " fois");
            put(o, "topImageURL", mediaUrl(v, "thumb.jpg"));
            put(o, "topDate", DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneOffset.UTC).format(instant(v.date)));
            items.put(o);
        }
        return obj("topActions", items);
    }

    JSONObject commentItem(Comment c) {
        return obj("userID", c.user, "userPreferredUsername", name(c.user), "date", c.date, "content", c.content, "level", level(c.user));
    }
}

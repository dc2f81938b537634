// Stand-in for Fast Android Networking's request and its builders (one class builds and sends):
// real HTTP on OkHttp from a background pool ordered by Priority, callbacks on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest implements Runnable, Comparable<ANRequest> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final AtomicLong SEQUENCE = new AtomicLong();
    // Requests queued or in flight, for cancel and isRunning by tag.
    private static final Set<ANRequest> RUNNING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "AndroidNetworking");
                t.setDaemon(true);
                return t;
            });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final String method;
    private final String url;
    private final long sequence = SEQUENCE.getAndIncrement();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final AtomicBoolean delivered = new AtomicBoolean();
    private String dirPath;
    private String fileName;
    private RequestBody body;
    private Object tag;
    private Priority priority = Priority.MEDIUM;
    private OkHttpClient client = CLIENT;
    private DownloadProgressListener progressListener;
    private Object listener;
    private volatile Call call;

    public ANRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public ANRequest(String url, String dirPath, String fileName) {
        this("GET", url);
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public ANRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public ANRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public ANRequest setUserAgent(String userAgent) {
        return addHeaders("User-Agent", userAgent);
    }

    public ANRequest addHeaders(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public ANRequest addJSONObjectBody(JSONObject json) {
        body = RequestBody.create(JSON, json.toString());
        return this;
    }

    public ANRequest addJSONArrayBody(JSONArray json) {
        body = RequestBody.create(JSON, json.toString());
        return this;
    }

    public ANRequest setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        submit(listener);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        submit(listener);
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        submit(listener);
    }

    public void startDownload(DownloadListener listener) {
        submit(listener);
    }

    /** Cancelled requests report an error whose detail is "requestCancelledError". */
    public static void cancel(Object tag) {
        for (ANRequest r : RUNNING) {
            if (r.tag != null && r.tag.equals(tag)) {
                r.fail(new ANError(0, "requestCancelledError", null, null, null));
                EXECUTOR.remove(r);
                Call c = r.call;
                if (c != null) c.cancel();
            }
        }
    }

    public static boolean isRunning(Object tag) {
        for (ANRequest r : RUNNING) {
            if (r.tag != null && r.tag.equals(tag)) return true;
        }
        return false;
    }

    @Override
    public int compareTo(ANRequest other) {
        int c = priority.compareTo(other.priority);
        return c != 0 ? c : Long.compare(sequence, other.sequence);
    }

    private void submit(Object listener) {
        this.listener = listener;
        RUNNING.add(this);
        EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        if (delivered.get()) return;
        Response response = null;
        try {
            Request.Builder request = new Request.Builder().url(target());
            for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
            // A POST, PATCH or DELETE without a body sends an empty form.
            request.method(method, body != null || method.equals("GET") ? body : new FormBody.Builder().build());
            call = client.newCall(request.build());
            if (delivered.get()) call.cancel();
            response = call.execute();
            int code = response.code();
            ResponseBody responseBody = response.body();
            if (listener instanceof OkHttpResponseListener) {
                // Every response goes to onResponse; its body is kept in memory so it stays readable.
                Response copy = response.newBuilder().body(ResponseBody.create(responseBody.contentType(), responseBody.bytes())).build();
                deliver(() -> ((OkHttpResponseListener) listener).onResponse(copy));
            } else if (code >= 400) {
                fail(new ANError(code, "responseFromServerError", responseBody.string(), response, null));
            } else if (listener instanceof DownloadListener) {
                download(responseBody);
            } else {
                parse(responseBody.string(), response);
            }
        } catch (Exception e) {
            fail(new ANError(0, "connectionError", null, response, e));
        }
    }

    /** The URL, or for a fixed outside host the same path and query on the replacement server. */
    private HttpUrl target() throws IOException {
        HttpUrl u = HttpUrl.parse(url);
        if (u == null) throw new IOException("Invalid URL: " + url);
        String server = System.getProperty("replacement.server");
        if (server == null || u.host().equals("127.0.0.1") || u.host().equals("localhost")) return u;
        HttpUrl s = HttpUrl.parse(server);
        return u.newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build();
    }

    private void parse(String text, Response response) {
        try {
            if (listener instanceof JSONObjectRequestListener) {
                JSONObject json = new JSONObject(text);
                deliver(() -> ((JSONObjectRequestListener) listener).onResponse(json));
            } else {
                JSONArray json = new JSONArray(text);
                deliver(() -> ((JSONArrayRequestListener) listener).onResponse(json));
            }
        } catch (JSONException e) {
            fail(new ANError(0, "parseError", text, response, e));
        }
    }

    private void download(ResponseBody responseBody) throws IOException {
        File dir = new File(dirPath);
        dir.mkdirs();
        long total = responseBody.contentLength();
        long done = 0;
        try (InputStream in = responseBody.byteStream(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (progressListener != null) {
                    long bytes = done;
                    new Handler(Looper.getMainLooper()).post(() -> progressListener.onProgress(bytes, total));
                }
            }
        }
        deliver(() -> ((DownloadListener) listener).onDownloadComplete());
    }

    private void fail(ANError error) {
        deliver(() -> {
            if (listener instanceof JSONObjectRequestListener) ((JSONObjectRequestListener) listener).onError(error);
            else if (listener instanceof JSONArrayRequestListener) ((JSONArrayRequestListener) listener).onError(error);
            else if (listener instanceof OkHttpResponseListener) ((OkHttpResponseListener) listener).onError(error);
            else ((DownloadListener) listener).onError(error);
        });
    }

    /** Only the first outcome (response, error or cancellation) reaches the listener. */
    private void deliver(Runnable callback) {
        if (delivered.compareAndSet(false, true)) {
            RUNNING.remove(this);
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}

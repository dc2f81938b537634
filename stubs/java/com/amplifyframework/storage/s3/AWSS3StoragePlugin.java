// Stand-in for Amplify's S3 storage plugin: uploadFile PUTs the file to the replacement server
// (PUT {replacement.server}/storage/<S3 object key>, metadata as x-amz-meta-* headers, the
// signed-in user's id token as Authorization), its callbacks on the main thread as the real plugin's transfer
// listener. Only uploads are supported.
package com.amplifyframework.storage.s3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.StorageException;
import com.amplifyframework.storage.StoragePlugin;
import com.amplifyframework.storage.operation.StorageDownloadFileOperation;
import com.amplifyframework.storage.operation.StorageGetUrlOperation;
import com.amplifyframework.storage.operation.StorageListOperation;
import com.amplifyframework.storage.operation.StorageRemoveOperation;
import com.amplifyframework.storage.operation.StorageUploadFileOperation;
import com.amplifyframework.storage.operation.StorageUploadInputStreamOperation;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.amplifyframework.storage.options.StorageGetUrlOptions;
import com.amplifyframework.storage.options.StorageListOptions;
import com.amplifyframework.storage.options.StorageRemoveOptions;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.amplifyframework.storage.options.StorageUploadInputStreamOptions;
import com.amplifyframework.storage.result.StorageDownloadFileResult;
import com.amplifyframework.storage.result.StorageGetUrlResult;
import com.amplifyframework.storage.result.StorageListResult;
import com.amplifyframework.storage.result.StorageRemoveResult;
import com.amplifyframework.storage.result.StorageTransferProgress;
import com.amplifyframework.storage.result.StorageUploadFileResult;
import com.amplifyframework.storage.result.StorageUploadInputStreamResult;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public final class AWSS3StoragePlugin extends StoragePlugin<Void> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AWSS3StoragePlugin");
        t.setDaemon(true);
        return t;
    });

    @Override
    public String getPluginKey() {
        return "awsS3StoragePlugin";
    }

    /**
     * The configuration is ignored here, whereas the real plugin reads its bucket and region from
     * it and fails when they are missing.
     */
    @Override
    public void configure(JSONObject pluginConfiguration, Context context) {
    }

    @Override
    public Void getEscapeHatch() {
        // The real plugin's escape hatch is its S3 client; this stub has no client and always
        // gives null.
        return null;
    }

    @Override
    public String getVersion() {
        return "1.22.0-standin";
    }

    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local, StorageUploadFileOptions options,
                                                    Consumer<StorageTransferProgress> onProgress,
                                                    Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
        Upload upload = new Upload(key, local, options, onProgress, onSuccess, onError);
        upload.start();
        return upload;
    }

    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local, StorageUploadFileOptions options,
                                                    Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
        return uploadFile(key, local, options, progress -> { }, onSuccess, onError);
    }

    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local, Consumer<StorageUploadFileResult> onSuccess,
                                                    Consumer<StorageException> onError) {
        return uploadFile(key, local, StorageUploadFileOptions.defaultInstance(), onSuccess, onError);
    }

    private static void onMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** The id token of the signed-in user, asked of the auth category as the real plugin does. */
    private static String idToken() {
        String[] token = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        try {
            Amplify.Auth.fetchAuthSession(session -> {
                if (session.isSignedIn() && session instanceof AWSCognitoAuthSession) {
                    token[0] = ((AWSCognitoAuthSession) session).getUserPoolTokens().getValue().getIdToken();
                }
                done.countDown();
            }, error -> done.countDown());
            done.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // No auth category: the upload goes without a token.
        }
        return token[0];
    }

    private final class Upload extends StorageUploadFileOperation<String> implements Runnable {
        private final File local;
        private final StorageUploadFileOptions options;
        private final Consumer<StorageTransferProgress> onProgress;
        private final Consumer<StorageUploadFileResult> onSuccess;
        private final Consumer<StorageException> onError;
        private volatile Call call;
        private volatile boolean cancelled;

        Upload(String key, File local, StorageUploadFileOptions options, Consumer<StorageTransferProgress> onProgress,
               Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
            super(key);
            this.local = local;
            this.options = options;
            this.onProgress = onProgress;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }

        @Override
        public void start() {
            executor.execute(this);
        }

        @Override
        public void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) c.cancel();
        }

        /**
         * The body is empty, whereas the real operation pauses its transfer, so here the upload
         * keeps running.
         */
        @Override
        public void pause() {
        }

        /**
         * The body is empty, whereas the real operation resumes a paused transfer; here nothing
         * was ever paused.
         */
        @Override
        public void resume() {
        }

        @Override
        public void run() {
            try {
                String server = System.getProperty("replacement.server");
                if (server == null) throw new IOException("replacement.server is not set");
                // As on S3, the object key starts with the access level (identity ids are not modelled).
                StorageAccessLevel level = options.getAccessLevel();
                String objectKey = (level == null ? "public" : level.name().toLowerCase(Locale.ROOT)) + "/" + getRequest();
                HttpUrl url = HttpUrl.parse(server).newBuilder().addPathSegment("storage").addPathSegments(objectKey).build();
                Request.Builder request = new Request.Builder().url(url).put(fileBody());
                for (Map.Entry<String, String> entry : options.getMetadata().entrySet()) {
                    request.header("x-amz-meta-" + entry.getKey(), entry.getValue());
                }
                String token = idToken();
                // The real plugin signs S3 requests with AWS credentials. This stub instead sends
                // the raw id token, and sends none when no token arrives: a ten-second timeout, an
                // auth error, a session that is not signed in, or no auth category.
                if (token != null) request.header("Authorization", token);
                call = CLIENT.newCall(request.build());
                if (cancelled) call.cancel();
                try (Response response = call.execute()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + response.body().string());
                }
            } catch (Exception e) {
                StorageException error = new StorageException("Upload of " + getRequest() + " failed.", e, "Check that the replacement server runs.");
                onMain(() -> onError.accept(error));
                return;
            }
            onMain(() -> onSuccess.accept(StorageUploadFileResult.fromKey(getRequest())));
        }

        /** The file's bytes, reporting progress at each whole percent sent. */
        private RequestBody fileBody() {
            String type = options.getContentType() != null ? options.getContentType() : "application/octet-stream";
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(type);
                }

                @Override
                public long contentLength() {
                    return local.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    long total = local.length();
                    long sent = 0;
                    try (InputStream in = new FileInputStream(local)) {
                        byte[] buffer = new byte[65536];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            sink.write(buffer, 0, n);
                            if ((sent + n) * 100 / total != sent * 100 / total) {
                                StorageTransferProgress progress = new StorageTransferProgress(sent + n, total);
                                onMain(() -> onProgress.accept(progress));
                            }
                            sent += n;
                        }
                    }
                }
            };
        }
    }

    // Operations the app never uses.

    private static StorageException unsupported() {
        return new StorageException("Not supported by this storage stand-in.", "Only uploadFile is available.");
    }

    /**
     * Unlike the real plugin, which starts the request and returns its operation, every operation
     * here other than uploadFile calls onError at once on the calling thread (not the main thread)
     * and returns null.
     */
    @Override
    public StorageGetUrlOperation<?> getUrl(String key, Consumer<StorageGetUrlResult> onSuccess, Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageGetUrlOperation<?> getUrl(String key, StorageGetUrlOptions options, Consumer<StorageGetUrlResult> onSuccess,
                                            Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local, Consumer<StorageDownloadFileResult> onSuccess,
                                                        Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local, StorageDownloadFileOptions options,
                                                        Consumer<StorageDownloadFileResult> onSuccess, Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local, StorageDownloadFileOptions options,
                                                        Consumer<StorageTransferProgress> onProgress,
                                                        Consumer<StorageDownloadFileResult> onSuccess, Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageUploadInputStreamOperation<?> uploadInputStream(String key, InputStream local,
                                                                  Consumer<StorageUploadInputStreamResult> onSuccess,
                                                                  Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageUploadInputStreamOperation<?> uploadInputStream(String key, InputStream local, StorageUploadInputStreamOptions options,
                                                                  Consumer<StorageUploadInputStreamResult> onSuccess,
                                                                  Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageUploadInputStreamOperation<?> uploadInputStream(String key, InputStream local, StorageUploadInputStreamOptions options,
                                                                  Consumer<StorageTransferProgress> onProgress,
                                                                  Consumer<StorageUploadInputStreamResult> onSuccess,
                                                                  Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageRemoveOperation<?> remove(String key, Consumer<StorageRemoveResult> onSuccess, Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageRemoveOperation<?> remove(String key, StorageRemoveOptions options, Consumer<StorageRemoveResult> onSuccess,
                                            Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageListOperation<?> list(String path, Consumer<StorageListResult> onSuccess, Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }

    @Override
    public StorageListOperation<?> list(String path, StorageListOptions options, Consumer<StorageListResult> onSuccess,
                                        Consumer<StorageException> onError) {
        onError.accept(unsupported());
        return null;
    }
}

// Stand-in for Amplify's Cognito auth plugin: the accounts live on the replacement server (system
// property replacement.server, routes /auth/*, see CONTRACT.md). The signed-in user's id token is
// kept in SharedPreferences, so a restart keeps the session. Callbacks run on a background thread.
package com.amplifyframework.auth.cognito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amplifyframework.auth.AuthCodeDeliveryDetails;
import com.amplifyframework.auth.AuthDevice;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthPlugin;
import com.amplifyframework.auth.AuthProvider;
import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.AuthUser;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthConfirmSignInOptions;
import com.amplifyframework.auth.options.AuthConfirmSignUpOptions;
import com.amplifyframework.auth.options.AuthSignInOptions;
import com.amplifyframework.auth.options.AuthSignOutOptions;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.auth.options.AuthWebUISignInOptions;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSessionResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.auth.result.AuthUpdateAttributeResult;
import com.amplifyframework.auth.result.step.AuthNextResetPasswordStep;
import com.amplifyframework.auth.result.step.AuthNextSignInStep;
import com.amplifyframework.auth.result.step.AuthNextSignUpStep;
import com.amplifyframework.auth.result.step.AuthNextUpdateAttributeStep;
import com.amplifyframework.auth.result.step.AuthResetPasswordStep;
import com.amplifyframework.auth.result.step.AuthSignInStep;
import com.amplifyframework.auth.result.step.AuthSignUpStep;
import com.amplifyframework.auth.result.step.AuthUpdateAttributeStep;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class AWSCognitoAuthPlugin extends AuthPlugin<Void> {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AWSCognitoAuthPlugin");
        t.setDaemon(true);
        return t;
    });
    private SharedPreferences preferences;
    // The browser's session at each provider: as on a phone, a second social sign-in returns the same account.
    private SharedPreferences browser;
    private volatile String username;
    private volatile String idToken;
    // confirmResetPassword takes no username: the one of the last resetPassword.
    private volatile String resetUsername;

    /** An operation: returns what reports its success, or throws what goes to onError. */
    private interface Job {
        Runnable run() throws Exception;
    }

    @Override
    public String getPluginKey() {
        return "awsCognitoAuthPlugin";
    }

    @Override
    public void configure(JSONObject pluginConfiguration, Context context) {
        preferences = context.getSharedPreferences("AWSCognitoAuthPlugin", Context.MODE_PRIVATE);
        browser = context.getSharedPreferences("AWSCognitoAuthPlugin.browser", Context.MODE_PRIVATE);
        username = preferences.getString("username", null);
        idToken = preferences.getString("idToken", null);
    }

    @Override
    public Void getEscapeHatch() {
        // Gives null in this stub, unlike Amplify's Cognito plugin, which returns the underlying
        // Cognito client it wraps.
        return null;
    }

    @Override
    public String getVersion() {
        // A fixed string in this stub; Amplify's plugin reports the library version it ships in.
        return "1.22.0-standin";
    }

    @Override
    public void signUp(String username, String password, AuthSignUpOptions options,
                       Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            JSONObject body = new JSONObject().put("username", username).put("password", password);
            for (AuthUserAttribute attribute : options.getUserAttributes()) {
                body.put(attribute.getKey().getKeyString(), attribute.getValue());
            }
            String name = call("/auth/signup", body).getString("username");
            AuthSignUpResult result = new AuthSignUpResult(true,
                    new AuthNextSignUpStep(AuthSignUpStep.DONE, Collections.emptyMap(), null), new AuthUser(name, name));
            return () -> onSuccess.accept(result);
        });
    }

    @Override
    public void signIn(String username, String password, Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            signedIn(call("/auth/signin", new JSONObject().put("username", username).put("password", password)));
            return () -> onSuccess.accept(signInDone());
        });
    }

    @Override
    public void signIn(String username, String password, AuthSignInOptions options,
                       Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        // The options are ignored in this stub, whereas Amplify's plugin forwards them, such as
        // client metadata, to Cognito.
        signIn(username, password, onSuccess, onError);
    }

    /** No browser: the replacement server makes the provider's account at once, or returns the one of the last sign-in here. */
    @Override
    public void signInWithSocialWebUI(AuthProvider provider, Activity callingActivity, AuthWebUISignInOptions options,
                                      Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        // No browser opens in this stub, unlike Amplify, which sends the user to the hosted
        // sign-in page; the server makes the provider's account or reuses the one stored for that
        // provider key.
        async(onError, () -> {
            String key = provider.getProviderKey();
            signedIn(call("/auth/social", new JSONObject().put("provider", key).put("username", browser.getString(key, null))));
            browser.edit().putString(key, username).apply();
            return () -> onSuccess.accept(signInDone());
        });
    }

    @Override
    public void signInWithSocialWebUI(AuthProvider provider, Activity callingActivity,
                                      Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        signInWithSocialWebUI(provider, callingActivity, null, onSuccess, onError);
    }

    /** Nothing waits for a browser here: signInWithSocialWebUI has already reported. */
    @Override
    public void handleWebUISignInResponse(Intent intent) {
    }

    /**
     * The session built here carries only the sub and the id token; Amplify's plugin also fetches
     * AWS credentials and an identity id.
     */
    @Override
    public void fetchAuthSession(Consumer<AuthSession> onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            String token = idToken;
            AWSCognitoAuthSession session = token == null
                    ? new AWSCognitoAuthSession(false, AuthSessionResult.failure(new AuthException.SignedOutException()),
                            AuthSessionResult.failure(new AuthException.SignedOutException()))
                    : new AWSCognitoAuthSession(true, AuthSessionResult.success(claims(token).optString("sub")),
                            AuthSessionResult.success(new AWSCognitoUserPoolTokens(token)));
            return () -> onSuccess.accept(session);
        });
    }

    @Override
    public AuthUser getCurrentUser() {
        String name = username;
        String token = idToken;
        return token == null ? null : new AuthUser(claims(token).optString("sub", name), name);
    }

    @Override
    public void resetPassword(String username, Consumer<AuthResetPasswordResult> onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            String destination = call("/auth/reset", new JSONObject().put("username", username)).getString("destination");
            resetUsername = username;
            AuthResetPasswordResult result = new AuthResetPasswordResult(false, new AuthNextResetPasswordStep(
                    AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE, Collections.emptyMap(),
                    new AuthCodeDeliveryDetails(destination, AuthCodeDeliveryDetails.DeliveryMedium.EMAIL)));
            return () -> onSuccess.accept(result);
        });
    }

    @Override
    public void confirmResetPassword(String newPassword, String confirmationCode, Action onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            call("/auth/confirm-reset", new JSONObject().put("username", resetUsername)
                    .put("code", confirmationCode).put("newPassword", newPassword));
            return onSuccess::call;
        });
    }

    @Override
    public void updatePassword(String oldPassword, String newPassword, Action onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            call("/auth/update-password", new JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword));
            return onSuccess::call;
        });
    }

    /** The attributes the id token carries. */
    @Override
    public void fetchUserAttributes(Consumer<List<AuthUserAttribute>> onSuccess, Consumer<AuthException> onError) {
        async(onError, () -> {
            String token = idToken;
            if (token == null) throw new AuthException.SignedOutException();
            JSONObject claims = claims(token);
            List<AuthUserAttribute> attributes = new ArrayList<>();
            for (String key : new String[]{"sub", "email", "preferred_username"}) {
                if (claims.has(key)) attributes.add(new AuthUserAttribute(AuthUserAttributeKey.custom(key), claims.getString(key)));
            }
            return () -> onSuccess.accept(attributes);
        });
    }

    @Override
    public void updateUserAttribute(AuthUserAttribute attribute, Consumer<AuthUpdateAttributeResult> onSuccess, Consumer<AuthException> onError) {
        updateUserAttributes(Collections.singletonList(attribute), results -> onSuccess.accept(results.get(attribute.getKey())), onError);
    }

    @Override
    public void updateUserAttributes(List<AuthUserAttribute> attributes, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> onSuccess,
                                     Consumer<AuthException> onError) {
        async(onError, () -> {
            Map<AuthUserAttributeKey, AuthUpdateAttributeResult> results = new HashMap<>();
            for (AuthUserAttribute attribute : attributes) {
                call("/auth/update-attribute", new JSONObject().put("key", attribute.getKey().getKeyString()).put("value", attribute.getValue()));
                results.put(attribute.getKey(), new AuthUpdateAttributeResult(true,
                        new AuthNextUpdateAttributeStep(AuthUpdateAttributeStep.DONE, Collections.emptyMap(), null)));
            }
            return () -> onSuccess.accept(results);
        });
    }

    /** The server keeps no session: forgetting the tokens is what signs out, globally or not. */
    @Override
    public void signOut(AuthSignOutOptions options, Action onSuccess, Consumer<AuthException> onError) {
        // The options are ignored, so a global sign-out does no more than a local one in this
        // stub, unlike Amplify, which revokes the tokens on every device.
        async(onError, () -> {
            if (idToken != null) {
                try {
                    call("/auth/signout", new JSONObject());
                } catch (Exception e) {
                    // An unreachable server or an outdated token does not keep the user signed in.
                }
            }
            username = null;
            idToken = null;
            preferences.edit().clear().apply();
            return onSuccess::call;
        });
    }

    @Override
    public void signOut(Action onSuccess, Consumer<AuthException> onError) {
        signOut(AuthSignOutOptions.builder().build(), onSuccess, onError);
    }

    // Operations the app never uses (no confirmation steps, devices or hosted UI here).

    @Override
    public void confirmSignUp(String username, String code, AuthConfirmSignUpOptions options,
                              Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        // Each operation below only reports an AuthException through onError in this stub, where
        // Amplify's plugin carries it out against Cognito.
        unsupported(onError);
    }

    @Override
    public void confirmSignUp(String username, String code, Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void resendSignUpCode(String username, Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void confirmSignIn(String code, AuthConfirmSignInOptions options, Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void confirmSignIn(String code, Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void signInWithWebUI(Activity callingActivity, Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void signInWithWebUI(Activity callingActivity, AuthWebUISignInOptions options,
                                Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void rememberDevice(Action onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void forgetDevice(Action onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void forgetDevice(AuthDevice device, Action onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void fetchDevices(Consumer<List<AuthDevice>> onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void resendUserAttributeConfirmationCode(AuthUserAttributeKey key, Consumer<AuthCodeDeliveryDetails> onSuccess,
                                                    Consumer<AuthException> onError) {
        unsupported(onError);
    }

    @Override
    public void confirmUserAttribute(AuthUserAttributeKey key, String code, Action onSuccess, Consumer<AuthException> onError) {
        unsupported(onError);
    }

    private void unsupported(Consumer<AuthException> onError) {
        async(onError, () -> {
            throw new AuthException("Not supported by this sign-in stand-in.", "Use the operations the app calls.");
        });
    }

    private static AuthSignInResult signInDone() {
        return new AuthSignInResult(true, new AuthNextSignInStep(AuthSignInStep.DONE, Collections.emptyMap(), null));
    }

    private void signedIn(JSONObject tokens) throws Exception {
        username = tokens.getString("username");
        idToken = tokens.getString("idToken");
        preferences.edit().putString("username", username).putString("idToken", idToken).apply();
    }

    /** The payload of the JWT-shaped id token (cognito:username, sub, email, ...). */
    private static JSONObject claims(String token) {
        try {
            return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void async(Consumer<AuthException> onError, Job job) {
        executor.execute(() -> {
            Runnable success;
            try {
                success = job.run();
            } catch (AuthException e) {
                onError.accept(e);
                return;
            } catch (Exception e) {
                onError.accept(new AuthException.UnknownException(e));
                return;
            }
            success.run();
        });
    }

    /** POSTs JSON to the sign-in service; its {"error","message"} answers become AuthExceptions. */
    private JSONObject call(String path, JSONObject body) throws Exception {
        String server = System.getProperty("replacement.server");
        if (server == null) throw new AuthException.UnknownException(new IOException("replacement.server is not set"));
        Request.Builder request = new Request.Builder().url(server + path).post(RequestBody.create(JSON, body.toString()));
        String token = idToken;
        if (token != null) request.header("Authorization", token);
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            String text = response.body().string();
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (response.isSuccessful()) return json;
            Exception cause = new Exception(json.optString("message", "HTTP " + response.code()));
            switch (json.optString("error")) {
                case "NotAuthorizedException":
                    throw new AuthException.NotAuthorizedException(cause);
                case "UserNotFoundException":
                    throw new AuthException.UserNotFoundException(cause);
                case "UsernameExistsException":
                    throw new AuthException.UsernameExistsException(cause);
                case "CodeMismatchException":
                    throw new AuthException.CodeMismatchException(cause);
                default:
                    throw new AuthException.UnknownException(cause);
            }
        }
    }
}

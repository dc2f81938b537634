/*
 * Sets up process-wide services when the application starts. It stores the application context and
 * an analytics instance in static fields, loads remote-config defaults and fetches fresh values,
 * clears a corrupt Cognito credential cache, then configures Amplify auth and storage. A
 * process-lifecycle observer ties a connectivity subscription to the foreground: on each resume it
 * resubscribes, and each connectivity emission starts the video service when Amplify is configured
 * and a user is signed in. On stop it disposes the subscription.
 */
package fr.draroria;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.AmplifyConfiguration;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Constants;
import fr.draroria.Services.VideoService;
import fr.mediametrie.mesure.library.android.Estat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class Initializer extends Application {
    private static final String TAG = Initializer.class.getSimpleName();


    /**
     * Set first in onCreate, because the static helpers below read it and must not run before that
     * assignment.
     */
    private static Context context;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds the current connectivity subscription, so each resume can dispose the previous one
     * before creating another.
     */
    private  Disposable networkDisposable;


    /**
     * Reset to false before each configuration attempt and set true only after Amplify.configure
     * returns. The connectivity handler checks it before touching Amplify.Auth.
     */
    public static boolean isAmplifyConfigured;


    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede fixCognitoCachingCredentialFailure, which reads this static field to open
        // its preferences file.
        Initializer.context = getApplicationContext();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Mediametrie
        Estat.init(this, false);
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // set in-app defaults
        Map<String, Object> remoteConfigDefaults = new HashMap();
        // Remote-config lookups return these defaults until a fetched set is activated, for
        // example the text 1.0.0 for force_update_current_version.
        remoteConfigDefaults.put("force_update_required", true);
        remoteConfigDefaults.put("force_update_current_version", "1.0.0");
        remoteConfigDefaults.put("force_update_store_url",
                "https://play.google.com/store/apps/details?id=fr.draroria&hl=fr");

        // The returned Task is not awaited, so the defaults are applied in the background while
        // onCreate continues.
        firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);

        long cacheExpiration = 500;
        // any cached config older than cacheExpiration seconds is fetched again from the server
        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        // Fetched values are activated only on success; on failure, the previously
                        // active values or the defaults stay in effect.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "remote config is fetched.");
                            firebaseRemoteConfig.activate();
                        }
                    }
                });



        // Runs after mFirebaseAnalytics is set, because its failure path logs through
        // getFirebaseAnalytics.
        fixCognitoCachingCredentialFailure();

        isAmplifyConfigured = false;
        configureAmplify(this);




        // Observing the process lifecycle means resume and stop fire when the app as a whole
        // enters the foreground or background, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new GenericLifecycleObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event ==Lifecycle.Event.ON_CREATE) {
                        // app process created
                        Log.e("Rematch","ONCREATE");


                    }
                    if (event ==Lifecycle.Event.ON_RESUME) {
                        // app moved to foreground
                        Log.e("Rematch","ONRESUME");
                        // Disposing any earlier subscription first means repeated resumes leave
                        // only one live connectivity stream.
                        AppUtils.safelyDispose(networkDisposable);
                        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(Initializer.this)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer <Connectivity>() {
                                    @Override
                                    public void accept(Connectivity connectivity) {
                                        try {
                                            // Both conditions must hold before the video service
                                            // starts. A NullPointerException raised inside this
                                            // block is caught below and only logged.
                                            if (isAmplifyConfigured&&(Amplify.Auth.getCurrentUser()!=null)) {

                                                VideoService.getInstance().startService();
                                            }
                                        } catch (NullPointerException e) {
                                            Log.e("Amplify", "username is null");
                                        }
                                    }
                                });


                    }

                    if (event ==Lifecycle.Event.ON_STOP) {
                        // app moved to background
                        Log.e("Rematch","ONSTOP");
                        // Disposing on stop ends connectivity handling while the app is in the
                        // background, until the next resume subscribes again.
                        AppUtils.safelyDispose(networkDisposable);


                    }

                }


        });

    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex support when the context is attached, which is before onCreate runs.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return Initializer.context;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() { return Initializer.mFirebaseAnalytics; }

    public static void configureAmplify(Context context) {
        // Uses the amplifyconfiguration raw resource when Constants.environment equals rematch,
        // and amplifyconfigurationpreprod otherwise. getIdentifier returns 0 when the named
        // resource does not exist.
        final int resourceId = Constants.environment.equals("rematch")
                ? context.getResources().getIdentifier("amplifyconfiguration", "raw", context.getPackageName())
                : context.getResources().getIdentifier("amplifyconfigurationpreprod", "raw", context.getPackageName());
        try {
            final AmplifyConfiguration amplifyConfiguration = AmplifyConfiguration.builder(context.getApplicationContext(), resourceId)
                    .devMenuEnabled(BuildConfig.DEBUG)
                    .build();
            // Both plugins are added before configure, so auth and storage are configured from the
            // same configuration.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());
            Amplify.configure(amplifyConfiguration, context.getApplicationContext());
            Log.e("Rematch", "Initialized Amplify");
            isAmplifyConfigured =true;

        } catch (AmplifyException error) {
            Log.e("Rematch", "Could not initialize Amplify", error);
            Bundle params = new Bundle();
            params.putString("description", error.toString());
            // Sends the exception text to analytics under amplifyConfigFailed, and the flag is
            // then left false.
            getFirebaseAnalytics().logEvent("amplifyConfigFailed",params);
            isAmplifyConfigured =false;
        }
    }


    private static void fixCognitoCachingCredentialFailure(){
        /* Reads the cached Cognito expiration date; if reading it throws, the cached
           credentials are unusable, so the event is logged and the cache is cleared.
     */
        final SharedPreferences preferences = context.getSharedPreferences("com.amazonaws.android.auth", 0);
        try{
            // The result is discarded, because the read is done only to see whether it throws, as
            // getString does when the stored value under the key is not a String.
            preferences.getString(Constants.IDENTITY_POOL_ID + ".expirationDate", null);

        }
        catch (Exception e){
            Bundle params = new Bundle();
            params.putString("description", "cacheClearCognitoRequired");
            params.putString("appVersion", BuildConfig.VERSION_NAME);
            getFirebaseAnalytics().logEvent("cognito_bug_fix",params);
            // Clearing removes every entry in that file, not only the expiration key, and commit
            // writes the change synchronously.
            preferences.edit().clear().commit();
        }
    }
}

package fr.draroria;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.category.Category;
import com.amplifyframework.util.UserAgent;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import fr.draroria.Models.Constants;
import server.ReplacementServer;

/**
 * The app's Application as the tests and the start command run it: the replacement server starts once
 * in this JVM and the app is pointed at it (PLAN §5) before Initializer starts; Amplify, configured once
 * per process on a phone, is cleared first because Robolectric makes a new Application for each test.
 */
public class TestInitializer extends Initializer {
    public static ReplacementServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = ReplacementServer.start(0);
        }
        System.setProperty("replacement.server", server.baseUrl());
        Constants.urlRematch = server.baseUrl();
        Constants.urlCloudFront = server.baseUrl() + "/";
        try {
            ((AtomicBoolean) field(Amplify.class, "CONFIGURATION_LOCK").get(null)).set(false);
            UserAgent.reset();
            for (Category<?> category : Amplify.getCategoriesMap().values()) {
                if (category == Amplify.Auth || category == Amplify.Storage) {
                    ((Map<?, ?>) field(Category.class, "plugins").get(category)).clear();
                }
                ((AtomicReference<Object>) field(Category.class, "state").get(category))
                        .set(Class.forName(Category.class.getName() + "$State").getEnumConstants()[0]);
                ((AtomicReference<?>) field(Category.class, "categoryInitializationResult").get(category)).set(null);
            }
            // firebase-messaging keeps its topic store, on the preferences of the Application that first asked, in a
            // static that its eager start reads on its own thread
            field(Class.forName("com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric starts no content provider of the manifest: FirebaseInitProvider's part
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

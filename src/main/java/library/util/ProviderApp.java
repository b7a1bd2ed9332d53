/*
 * Stores the Application instance in a static field set in onCreate, so static helpers can fetch
 * string resources without a Context.
 */
package library.util;

import android.app.Application;

/**
 * The application. It keeps itself in a static field so that static code (e.g. the GCM sender id
 * in GcmBroadcastHelper) can read resources.
 */
public class ProviderApp extends Application {

    private static ProviderApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * A string resource, for callers without a Context. Valid once the application is created.
     */
    public static String getResString(int resId) {
        // Depends on instance, which is null until onCreate has run.
        return instance.getString(resId);
    }
}

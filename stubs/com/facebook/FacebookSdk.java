// Stand-in for Facebook's FacebookSdk. The SDK is never initialised by the code (the library did it from a content
// provider), so this asks the platform for the application.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

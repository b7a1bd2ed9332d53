// Stand-in for the support library's ActivityCompat under its obfuscated name (android.support.v4.app.a_2).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class a_2 extends ActivityCompat {
    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        requestPermissions(activity, permissions, requestCode);
    }
}

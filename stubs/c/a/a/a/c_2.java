// Stand-in for Fabric (io.fabric.sdk.android.Fabric) under its obfuscated name (a = with): does nothing.
package c.a.a.a;

import android.content.Context;

public class c_2 {
    public static void a(Context context, Object... kits) {
    }
}

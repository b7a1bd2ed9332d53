// Stand-in for the support library's LocalBroadcastManager under its obfuscated name (android.support.v4.content.d);
// it is the same singleton as LocalBroadcastManager.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public abstract class d {
    /** getInstance */
    public static d a(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    /** sendBroadcast */
    public abstract boolean a(Intent intent);
}

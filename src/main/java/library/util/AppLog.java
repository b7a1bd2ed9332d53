/*
 * Gives all classes one static entry point that writes debug-priority log lines under the caller's
 * tag.
 */
package library.util;

import android.util.Log;

/**
 * Debug logging over android.util.Log. A null message is logged as "null" rather than
 * throwing.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}

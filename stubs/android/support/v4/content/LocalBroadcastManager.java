// Stand-in for the support library's LocalBroadcastManager: an in-process broadcaster that hands each Intent to the
// receivers whose IntentFilter matches it, on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** One per application (a new Application, as under Robolectric's tests, starts afresh). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int index = receivers.size() - 1; index >= 0; index--) {
            if (receivers.get(index) == receiver) {
                receivers.remove(index);
                filters.remove(index);
            }
        }
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        for (int index = 0; index < receivers.size(); index++) {
            if (filters.get(index).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched.add(receivers.get(index));
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (BroadcastReceiver receiver : matched) {
            // A receiver unregistered before this runs still gets the Intent, while the library
            // skips receivers unregistered in between.
            handler.post(() -> receiver.onReceive(context, intent));
        }
        return !matched.isEmpty();
    }
}

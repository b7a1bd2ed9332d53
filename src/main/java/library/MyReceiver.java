/*
 * Reacts to a broadcast: the go_offline action toggles the provider's online state and hides the
 * bubble, and every received action, go_offline or not, then cancels notification 99.
 */
package library;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import library.feedback.ClientRequestFragment;
import library.util.Bubble;

/**
 * Handles the two buttons of the "go offline?" notification (id 99) that LocationIntent shows:
 * "go_offline" switches the provider offline, "Cancel" only dismisses the notification.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("go_offline".equals(intent.getAction())) {
            ClientRequestFragment.sendOnlineToggle(context);
            Bubble.hide(context);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; the cancel is then skipped.
        if (notificationManager != null) {
            notificationManager.cancel(99);
        }
    }
}

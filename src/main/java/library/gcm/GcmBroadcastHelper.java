package library.gcm;

import android.content.Context;
import android.content.Intent;

import com.br.homodriver.provider.R;

import library.util.ProviderApp;

/**
 * Helper class holding the GCM sender id and broadcasting messages
 */
public final class GcmBroadcastHelper {

    /**
     * SenderId obtained from Google for GCM
     */
    public static final String SENDER_ID = ProviderApp
            .getResString(R.string.gcm_sender_id);

	/**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void broadcastMessage(Context context, String message) {
        // notifies user
        Intent intent = new Intent("app.urbanmobility.provider.DISPLAY_MESSAGE");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        // message may be null, and receivers then get a null "message" extra.
        context.sendBroadcast(intent);
    }
}

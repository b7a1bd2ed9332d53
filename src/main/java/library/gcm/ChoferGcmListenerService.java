/*
 * Handles incoming GCM push messages for the driver app. Each message's text is first broadcast
 * app-wide. When the text is non-empty and a user id is stored, the "team" extra is parsed as JSON
 * and its unique_id picks an action. The actions send local broadcasts, update AppPreferences and
 * may bring MapActivity forward through launchActivity. showNotification posts the alert, plays a
 * stored WAV through the MediaPlayer kept in the static MainActivity.mediaPlayer field, and takes
 * a wake lock.
 */
package library.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.br.homodriver.provider.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import library.MainActivity;
import library.MapActivity;
import library.feedback.ClientRequestFragment;
import library.util.AppLog;
import library.util.AppPreferences;

import org.json.JSONObject;

public class ChoferGcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    /**
     * Only read here, by showNotification: the value 1 makes the custom sound loop, and any other
     * value plays it once.
     */
    private int loopMode;
    /**
     * Used only in the unique_id 1 case: when MapActivity is not running and this is non-null, its
     * upcoming check runs instead of launching the activity.
     */
    ClientRequestFragment requestFragment;

    /**
     * Builds a launcher-style intent (MAIN action, LAUNCHER category) for the given activity and
     * fires it at once through a PendingIntent, so the activity comes up from the service context.
     * A cancelled PendingIntent is only logged.
     */
    private void launchActivity(Class activity) {
        Intent intent = new Intent(ChoferGcmListenerService.this, activity);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
        // and its extras are replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(ChoferGcmListenerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("GcmListenerService", e.getMessage());
        }
    }
    /**
     * The title is the app name and the message is shown in full through BigTextStyle; tapping
     * opens MapActivity. If audioPush.wav exists in the files dir, it plays on the alarm stream.
     * Otherwise, or when player setup throws, the notification uses the default sound. Vibration
     * is always added.
     */
    @SuppressLint("SetWorldReadable")
    private void showNotification(String message) {
        long when = System.currentTimeMillis();
        Bitmap mLargeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                R.drawable.notification_icon);
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getApplicationContext().getString(R.string.app_name);

        Intent notificationIntent = new Intent(getApplicationContext(), MapActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.putExtra("fromNotification", "notification");
        // With CLEAR_TOP plus SINGLE_TOP, activities above an existing MapActivity are finished,
        // and that instance receives the intent through onNewIntent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent =
                PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android 8.0 a notification needs a channel. The builder below uses the id
        // "default", so the channel is created with that same id. Creating an existing channel
        // again with the same values has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default", "Provider_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Provider_channel");
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // The channel id "default" matches the channel created above; older versions ignore it.
        Notification mNotification = new NotificationCompat.Builder(this,"default")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(mLargeIcon)
                .setContentTitle(title)
                .setWhen(when)
                .setContentText(message)
                .setContentIntent(intent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build();

        // The custom sound is looked up by a fixed name in the app-private files directory.
        // setReadable(true, false) grants read permission to everyone, not only the owner.
        File f = new File(getFilesDir().getPath()
                + "/audioPush.wav");
        f.setReadable(true, false);
        PowerManager.WakeLock wl = null;
        try {
            if (f.exists()) {
                try {
                    // Any earlier player in the shared static field is stopped and released first,
                    // so only one push sound plays at a time. Errors while doing this are printed
                    // and ignored.
                    if (MainActivity.mediaPlayer != null) {
                        if (MainActivity.mediaPlayer.isPlaying()) {
                            MainActivity.mediaPlayer.stop();
                        }
                        MainActivity.mediaPlayer.release();
                        MainActivity.mediaPlayer = null;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The fresh player is stored in the shared static field, where the next push finds
                // it and releases it.
                MainActivity.mediaPlayer = new MediaPlayer();
                MainActivity.mediaPlayer.setDataSource(
                        getApplicationContext(),
                        Uri.parse(getFilesDir().getPath()
                                + "/audioPush.wav"));
                AudioManager audioManager = (AudioManager) getBaseContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                // STREAM_ALARM makes the sound follow the alarm volume rather than the
                // notification volume.
                MainActivity.mediaPlayer
                        .setAudioStreamType(AudioManager.STREAM_ALARM);
                // When looping, the sound repeats until something stops or releases the player.
                if (loopMode == 1) {
                    MainActivity.mediaPlayer.setLooping(true);
                } else {
                    MainActivity.mediaPlayer.setLooping(false);
                }
                MainActivity.mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(
                                    MediaPlayer mp) {

                            }
                        });
                // prepare() is synchronous, so this listener fires once preparation ends; it
                // rewinds to 0 ms and starts playback.
                MainActivity.mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(
                                    MediaPlayer mp) {
                                MainActivity.mediaPlayer.seekTo(0);
                                MainActivity.mediaPlayer.start();
                            }
                        });
                // Prepared after the listener is set, so onPrepared starts the sound.
                MainActivity.mediaPlayer.prepare();
            } else {
                // No custom file exists, so the system default notification sound is used.
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If setting up the player throws, the notification gets DEFAULT_SOUND instead.
            mNotification.defaults |= Notification.DEFAULT_SOUND;
        }
        // These fields are set on the already built Notification object, which is fine because
        // notify has not run yet.
        mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotification.ledARGB = 0;
        mNotification.ledOnMS = 0;
        mNotification.ledOffMS = 0;

        if (mNotificationManager != null) {
            // The notification id is fixed at 0, so each push replaces the previous notification
            // instead of stacking.
            mNotificationManager.notify(0, mNotification);
        }
        PowerManager powerManager = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
            // ON_AFTER_RELEASE keeps the screen on briefly after the release.
            wl = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "WakeLock");
        }
        if (wl != null) {
            // 600000 ms is 10 × 60 × 1000. The lock is held only in a local variable, so nothing
            // else can release it sooner.
            wl.acquire(600000);// 10 min, released by the timeout
        }

    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // "message" carries the visible text. The structured payload comes separately, as a JSON
        // string in "team".
        String message = data.getString("message");
        AppLog.log("GcmListenerService", "Message: " + message);

        // When "team" is absent, the fallback "Unkown_team" is not valid JSON, so new JSONObject
        // throws. The catch then only shows the notification.
        String GooglePush = data.getString("team", "Unkown_team");

        // let Activities know about incoming message
        GcmBroadcastHelper
                .broadcastMessage(getApplicationContext(), message);

        AppPreferences appPreferences = new AppPreferences(getApplicationContext());

        // An empty message, or no stored user id, stops processing after the generic broadcast
        // above.
        if (!TextUtils.isEmpty(message) && appPreferences.getUserId() != null) {
            try {
                Log.i("GcmListenerService", "Push received");
                // Any JSON error, missing key or other exception in the branches below lands in
                // the catch.
                JSONObject message_details = new JSONObject(GooglePush);
                // unique_id 1: the raw payload is broadcast as "new_request" and the notification
                // is shown only while getRequestId() is -1. In every case pushHandled is reset,
                // then either the fragment check runs or MapActivity is launched.
                if (message_details.getInt("unique_id") == 1) {

                    //This is for request_broadcast
                    if(appPreferences.getRequestId() == -1){
                        Intent intent = new Intent("new_request");
                        intent.putExtra("new_request", GooglePush);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        showNotification(message);
                    }

                    MapActivity.pushHandled=false;
                    // This path returns early, so MapActivity is not launched when the fragment
                    // handles it.
                    if(!MapActivity.isActivityRunning() && requestFragment!=null)
                    {
                        requestFragment.startUpcomingCheck();
                        return;
                    }
                    launchActivity(MapActivity.class);

                } else if (message_details.getInt("unique_id") == 2) {
                    // unique_id 2: the raw payload is broadcast as "CANCEL_REQUEST" and shown.
                    // MapActivity is brought forward only if it is already running.
                    Intent bid_intent = new Intent("CANCEL_REQUEST");
                    bid_intent.putExtra("CANCEL_REQUEST", GooglePush);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bid_intent);

                    showNotification(message);

                    MapActivity.pushHandled=false;
                    if(MapActivity.isActivityRunning())
                    {
                        launchActivity(MapActivity.class);
                    }

                } else if (message_details.getInt("unique_id") == 3) {
                    // unique_id 3: the broadcast carries no extras; listeners only learn that the
                    // event happened.
                    Intent bid_intent = new Intent("LATER_REQUEST");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bid_intent);
                    showNotification(message);
                }
                else if(message_details.getInt("unique_id") == 4){
                    // unique_id 4: reads request_data.user. An empty dest_latitude string returns
                    // early, before any broadcast or notification. getDouble also parses numeric
                    // strings, e.g. "-23.5" gives -23.5. The address is stored only when
                    // non-empty.
                    JSONObject request_data = message_details.getJSONObject("request_data");
                    JSONObject userDetails=request_data.getJSONObject("user");
                    if (userDetails.getString("dest_latitude").length() == 0) {
                        return;
                    }
                    appPreferences.putDestinationLatLng(new LatLng(
                            userDetails.getDouble("dest_latitude"),
                            userDetails
                                    .getDouble("dest_longitude")));
                    appPreferences
                            .putHasDestination(true);
                    if (userDetails.getString("dest_address").length() != 0) {
                        appPreferences
                                .putDestinationAddress(userDetails
                                        .getString("dest_address"));
                    }
                    Intent bid_intent = new Intent("SET_DESTINATION");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bid_intent);
                    showNotification(message);
                }
                else if(message_details.getInt("unique_id") == 5){


                    // unique_id 5: user_data.payment_type must be an int, or a string that parses
                    // as one. It is stored before the SET_PAYMENT broadcast so listeners read the
                    // new value.
                    JSONObject userDetails = message_details.getJSONObject("user_data");
                    appPreferences
                            .putPaymentType( userDetails.getInt("payment_type"));
                    Intent bid_intent = new Intent("SET_PAYMENT");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bid_intent);
                    showNotification(message);

                }
                 else {
                    // Any other unique_id, e.g. 0 or 7, gets only the generic SET_EXTRA_PUSH
                    // broadcast plus the notification.
                    Intent pushIntent = new Intent("SET_EXTRA_PUSH");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(pushIntent);
                    showNotification(message);
                }
            } catch (Exception e) {
                // Even when the payload is malformed, the user still sees the message text.
                showNotification(message);
                Log.e("GcmListenerService", e.getMessage());
            }
        }
    }


}

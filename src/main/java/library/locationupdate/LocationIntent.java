/*
 * Handles fused-location results delivered by intent and stores each fix through AppPreferences.
 * Once a user id and token are stored, a fix made with no active request (id -1) goes to the
 * location endpoint, whose reply can set the active flag. During a request, a fix goes to the trip
 * endpoint only if it moved past the minimum distance, or if it is accurate to 40 m while the
 * saved activity is neither 3 nor 5. A process-wide timer checks every 15 minutes whether the last
 * two fixes lie 20 m or less apart, and may then post a go-offline notification.
 */
package library.locationupdate;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.br.homodriver.provider.R;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import library.MapActivity;
import library.MyReceiver;
import library.feedback.JobFragment;
import library.util.ApiEndpoints;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class LocationIntent extends IntentService {


    /**
     * userId and token are copied from preferences in onCreate, so a changed login or token is
     * seen only by a new service instance; latitudeText and longitudeText hold the current fix for
     * sendLocation.
     */
    private String userId, token, latitudeText, longitudeText;
    private AppPreferences settings;
    double distance;
    DecimalFormat df;
    Handler handler;
    private static Timer timer;
    /**
     * Set by onHandleIntent to true after a fix sent without an active request and to false during
     * a request; the timer task offers the notification only while it is true.
     */
    private static boolean offlineSend;
    // Static like the timer, so its check sees the fixes of every later instance as well.
    private static volatile LatLng previousLocation;
    private static volatile LatLng currentLocation;
    /**
     * Rebuilt from the saved coordinates on every fix, so the point it holds between intents lives
     * only in the preferences.
     */
    private LatLng lastSentLocation;
    /**
     * Taken from each fix and posted in both the location and the trip requests.
     */
    private float bearing;


    public LocationIntent(){
        super("LocationIntent");
        // The Timer is static, so only the first instance in a process schedules the check. The
        // first run is 900000 ms (15 min) after that, then every 15 min. The task is an inner
        // class of the instance that created it, but the two fixes it compares are static.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new LocationCheckTask(), 900000, 900000);
        }
    }

    // Periodically offers to go offline when the device has barely moved since the last check.
    private class LocationCheckTask extends TimerTask {
        @Override
        public void run() {
            // After the first fix both points are non-null, because onHandleIntent copies the
            // current fix into previousLocation when that is still null. onHandleIntent also
            // overwrites previousLocation on every fix, so this compares the two most recent
            // fixes, not positions 15 minutes apart.
            if (currentLocation != null && previousLocation != null) {
                Location curLoc = new Location("");
                Location prevLoc = new Location("");
                curLoc.setLatitude(currentLocation.latitude);
                curLoc.setLongitude(currentLocation.longitude);
                prevLoc.setLatitude(previousLocation.latitude);
                prevLoc.setLongitude(previousLocation.longitude);
                // distanceTo gives metres: points 15 m apart pass the 20 m test and
                // previousLocation becomes the current fix, while points 25 m apart leave
                // everything unchanged.
                float distance = curLoc.distanceTo(prevLoc);
                if (distance <= 20) {
                    previousLocation = new LatLng(currentLocation.latitude, currentLocation.longitude);
                    AppLog.log("Check isActive State", "" + settings.isActive());
                    // The offer needs both a last fix sent without an active request and an active
                    // flag that the location endpoint set to true.
                    if (offlineSend) {
                        if (settings.isActive()) {
                            showOfflineNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts one fix to the trip endpoint for the current request and applies the reply. It returns
     * at once when no request is active (id -1).
     */
    private void uploadTripData(String latitude, String longtitude, String accuracy) {
        if (settings.getRequestId() == -1) {
            return;
        }
        Log.i("location_uploadTripData", latitude + " " + longtitude);
        String line = "";

        if (AppUtils.isNetworkAvailable(LocationIntent.this)) {
            try {

                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are 100000 ms (100 s), and intents are handled one at a time on
                // the service worker thread, so a slow server delays the location intents queued
                // behind this one.
                int timeoutConnection = 100000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutsocket = 100000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutsocket);
                HttpClient client = new DefaultHttpClient(httpParameters);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                HttpPost post = new HttpPost(new ApiEndpoints(getApplicationContext()).requestLocationUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("id", userId));
                nameValuePairs.add(new BasicNameValuePair("token", token));
                nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
                nameValuePairs.add(new BasicNameValuePair("longitude", longtitude));
                nameValuePairs.add(new BasicNameValuePair("location_accuracy", accuracy));
                nameValuePairs.add(new BasicNameValuePair("bearing", bearing + ""));
                nameValuePairs.add(new BasicNameValuePair("bearing", bearing + ""));
                // order and request_id are read from preferences at send time, not when the fix
                // was taken.
                nameValuePairs.add(new BasicNameValuePair("order", settings.getOrder() + ""));
                nameValuePairs.add(new BasicNameValuePair("request_id", settings.getRequestId() + ""));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // BasicResponseHandler returns the body as a string and throws for an HTTP status
                // of 300 or above, which lands in the catch below.
                String response = client.execute(post, responseHandler);

                line = response;
                JSONObject jsonResult = new JSONObject(line);

                if (jsonResult.getBoolean("success")) {
                    Log.i("savedLocations_sent", "localizacao enviada");

                    if (settings.isOfflineMode()) {

                        // In offline mode each accepted upload advances the stored location
                        // counter through AppUtils; here the new value is only logged.
                        int locationOrder = AppUtils.incrementLocationCounter(this);
                        Log.i("savedLocations_ord_up", "ordem atualizada: " + String.valueOf(locationOrder));
                    }

                    // distance and time arrive as strings and are parsed; a value that does not
                    // parse throws, so the fix is handled as a failed upload and queued in offline
                    // mode.
                    float distanceValue = Float.parseFloat(jsonResult.getString("distance"));
                    final String timeValue = jsonResult.getString("time");
                    settings.setDistance(distanceValue);
                    settings.setTime(Integer.parseInt(timeValue));
                    settings.setUnit(jsonResult.getString("unit"));
                    settings.setDestLatitude(jsonResult.getString("dest_latitude"));
                    settings.setDestLongitude(jsonResult.getString("dest_longitude"));
                    final float finalDistanceValue = distanceValue;
                    // The job views are static fields of JobFragment and may be unset, so they are
                    // checked first. Text is set through a main-looper Handler because this code
                    // runs on the worker thread.
                    if (JobFragment.jobDistanceView != null && settings != null && JobFragment.jobTimeView != null) {
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // df uses the pattern "0.00", so 0.5 shows as "0.50" and 3.456 as
                                // "3.46". Values of 1 or less are followed by the server unit
                                // minus its last character, and larger values by the
                                // text_distance_km string.
                                if(finalDistanceValue <=1){
                                    JobFragment.jobDistanceView.setText(String.format("%s %s", df.format(finalDistanceValue), settings.getUnit().substring(0, settings.getUnit().length() - 1)));
                                }
                                else {
                                    JobFragment.jobDistanceView.setText(String.format("%s %s", df.format(finalDistanceValue), getString(R.string.text_distance_km)));
                                }
                                JobFragment.jobTimeView.setText(String.format("%s %s", timeValue, getString(R.string.text_mins)));
                                // statusMessage receives the raw time string from the reply.
                                JobFragment.statusMessage = timeValue;
                            }
                        });
                    }
                } else {
                    // Unit and destination are stored even when success is false, so a reply
                    // missing any of them throws and the fix is queued in offline mode.
                    settings.setUnit(jsonResult.getString("unit"));
                    settings.setDestLatitude(jsonResult.getString("dest_latitude"));
                    settings.setDestLongitude(jsonResult.getString("dest_longitude"));
                }

                // A cancelled request is cleared and MapActivity is opened. FLAG_ACTIVITY_NEW_TASK
                // is needed to start an activity from a service context.
                if (!jsonResult.getBoolean("success") && jsonResult.getInt("is_cancelled") == 1) {
                    settings.clearRequest();
                    Intent i = new Intent(LocationIntent.this, MapActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                // Every reply that parses ends the method here, so only a missing network or an
                // exception reaches the offline queue below.
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i("NO_INTERNET", "INTERNET");
        }
        // Outside offline mode, a fix that could not be uploaded is dropped.
        if (settings.isOfflineMode()) {
            AppUtils.savePendingLocation(LocationIntent.this, latitude, longtitude, accuracy);
        }
    }

    /**
     * Posts the current fix while no request is active and updates the active flag from the reply.
     * It reads latitudeText, longitudeText and bearing, which onHandleIntent sets just before
     * calling it. Nothing is queued when there is no network.
     */
    private void sendLocation() {
        String line = "";

        if (AppUtils.isNetworkAvailable(LocationIntent.this)) {

            try {

                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 100000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutsocket = 100000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutsocket);
                HttpClient client = new DefaultHttpClient(httpParameters);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                HttpPost post = new HttpPost(new ApiEndpoints(getApplicationContext()).locationUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("id", userId));
                nameValuePairs.add(new BasicNameValuePair("token", token));
                nameValuePairs.add(new BasicNameValuePair("latitude", latitudeText));
                nameValuePairs.add(new BasicNameValuePair("longitude", longitudeText));
                nameValuePairs.add(new BasicNameValuePair("bearing", bearing + ""));


                // Coordinates and send time are stored before the post, so they change even if the
                // request then fails.
                settings.setLatitude(Double.parseDouble(latitudeText));
                settings.setLongitude(Double.parseDouble(longitudeText));
                settings.setLastSentTime(new Date().getTime());

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                String response = client.execute(post, responseHandler);

                AppLog.log("TAG", "LocationIntent: Location enviada Response2:::" + response);
                line = response;
                JSONObject jsonResult = new JSONObject(line);

                if (jsonResult.getBoolean("success")) {
                    // is_active is compared as a string, so only the exact value "1" makes the
                    // user active; a reply with success false leaves the flag unchanged.
                    if (jsonResult.getString("is_active").equals("1"))
                        settings.setActive(true);
                    else
                        settings.setActive(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showGpsDisabledDialog() {
        // Any exception while building or showing the dialog is caught and printed, so the fix is
        // still processed afterwards.
        try {
            Context context = getBaseContext();
            if (context != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(getResources().getString(R.string.gps_disabled_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent in = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        LocationIntent.this.startActivity(in);
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });
                alertDialog.create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts notification 99. Its two actions broadcast go_offline or Cancel to MyReceiver, and a
     * tap opens MapActivity. Reusing id 99 replaces an earlier notification instead of stacking a
     * new one.
     */
    public void showOfflineNotification() {
        // Nothing is posted while no user id is stored.
        if(settings.getUserId() != null) {
            Intent intent_go_offline = new Intent(LocationIntent.this, MyReceiver.class);
            intent_go_offline.setAction("go_offline");


            Intent intent_cancel = new Intent(LocationIntent.this, MyReceiver.class);
            intent_cancel.setAction("Cancel");

            PendingIntent contentIntent = PendingIntent.getActivity(LocationIntent.this, 0,
                    new Intent(LocationIntent.this, MapActivity.class), 0);

            // Both broadcasts use request code 0 but differ in action, so they stay separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
            PendingIntent pIntent_go_offline = PendingIntent.getBroadcast(LocationIntent.this, 0, intent_go_offline, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pIntent_cancel = PendingIntent.getBroadcast(LocationIntent.this, 0, intent_cancel, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O a notification needs a channel. The id "default" must match the one
            // passed to the builder below, and creating a channel that already exists does not
            // reset it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "default";
                String title = "Provider_channel";

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(id, title, importance);
                notificationChannel.setDescription(title);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            Notification n = new NotificationCompat.Builder(LocationIntent.this, "default")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.text_offline_que))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.text_offline_que)))
                    .addAction(0, getResources().getString(R.string.text_go_offline), pIntent_go_offline)
                    .addAction(0, getResources().getString(R.string.text_exit_cancel), pIntent_cancel).build();

            n.flags |= Notification.FLAG_AUTO_CANCEL;

            if (notificationManager != null) {
                notificationManager.notify(99, n);
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Preferences, credentials and the distance format are set up here, before any intent is
        // handled.
        settings = new AppPreferences(getApplicationContext());
        userId = settings.getUserId();
        token =  settings.getToken();
        df = new DecimalFormat("0.00");
    }



    @Override
    protected void onHandleIntent(Intent intent){

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS check only shows a prompt; the location result is processed either way.
        if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            showGpsDisabledDialog();
        }

        if(LocationResult.hasResult(intent))
        {
            LocationResult result = LocationResult.extractResult(intent);
            if(result != null) {
                Location location = result.getLastLocation();

                if(location != null) {

                    Log.d("locationtesting", "accuracy: " + location.getAccuracy() + " lat/lng: " + location.getLatitude() + " " + location.getLongitude());

                    // The old current fix shifts into previousLocation before being replaced. On
                    // the very first fix previousLocation is set to the same point, so the timer
                    // starts from a zero-distance pair.
                    previousLocation = currentLocation;
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());


                   if (previousLocation == null) {
                        previousLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    // The saved coordinates are read before saveLatitude and saveLongitude store
                    // the current fix two lines below.
                    lastSentLocation = new LatLng(settings.getSavedLatitude(), settings.getSavedLongitude());

                    settings.saveLatitude(String.valueOf(currentLocation.latitude));
                    settings.saveLongitude(String.valueOf(currentLocation.longitude));


                    // Nothing is sent without a stored user id and token, though the fix has
                    // already been saved above.
                    if(userId != null && !TextUtils.isEmpty(userId) && token != null && !TextUtils.isEmpty(token)) {
                        if (currentLocation != null) {
                            latitudeText = String.valueOf(currentLocation.latitude);
                            longitudeText = String.valueOf(currentLocation.longitude);
                            bearing = location.getBearing();

                            // With no active request every fix is sent and the method ends; with
                            // one, the fix must pass the filter below to be uploaded.
                            if (settings.getRequestId() == -1) {
                                Log.i("location_sent", "teste" );
                                offlineSend = true;
                                sendLocation();
                                return;
                            } else {
                                // Example: with a minimum distance of 50, in the unit that
                                // haversineDistance returns, a fix 80 away is uploaded at any
                                // accuracy. A fix 30 away is uploaded only if its accuracy is 40 m
                                // or better and the saved activity is neither 3 nor 5; otherwise
                                // the method returns without sending.
                                distance = 0;
                                offlineSend = false;
                                if (lastSentLocation != null) {
                                    distance = AppUtils.haversineDistance(currentLocation.latitude, currentLocation.longitude, lastSentLocation.latitude, lastSentLocation.longitude);
                                    Log.i("location_test", "curent latlng: " + String.valueOf(currentLocation.latitude) + " " + String.valueOf(currentLocation.longitude) + " - last sent latlng: " + String.valueOf(lastSentLocation.latitude) + " " + String.valueOf(lastSentLocation.longitude) + " - distance: " + String.valueOf(distance));
                                }
                                Log.i("locationtesting_3", "distance" + String.valueOf(distance));

                                if (lastSentLocation == null || distance > settings.getMinDistance()) {
                                    lastSentLocation = currentLocation;
                                    Log.i("location_sent", "LAST_LOCATION_SENT_UPDATED_1");
                                } else if (settings.getSavedActivity() != 3 && settings.getSavedActivity() != 5) {
                                    if(location.getAccuracy() <= 40) {
                                        lastSentLocation = currentLocation;
                                        Log.i("location_sent", "LAST_LOCATION_SENT_UPDATED_2");
                                    }else {
                                        return;
                                    }
                                } else {
                                    return;
                                }

                                // The accepted fix is stored before the upload, so it stays stored
                                // whether or not the upload succeeds.
                                settings.setLatitude(currentLocation.latitude);
                                settings.setLongitude(currentLocation.longitude);
                                uploadTripData(String.valueOf(currentLocation.latitude), String.valueOf(currentLocation.longitude), String.valueOf(location.getAccuracy()));
                            }
                        }
                    }
                }

            }
        }
    }
}

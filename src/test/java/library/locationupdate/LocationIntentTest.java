/*
 * Exercises LocationIntent, the service that receives location fixes, together with
 * ActivityRecognitionIntent, which stores the detected activity. The fixes are either taken from
 * services queued by JobFragmentTest.fix or built directly. Most tests sign in through
 * JobFragmentTest, which may start a ride on the server. They then feed fixes and read the ride's
 * distance back from rider/status, or they check the pending-points file, the stored location and
 * preferences, and the offline offer sent as notification 99. Fixes handled on one service
 * instance share its state, which the still check later reads.
 */
package library.locationupdate;

import static library.feedback.JobFragmentTest.auth;
import static library.feedback.JobFragmentTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.br.homodriver.provider.R;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.TimerTask;

import library.AppTestBase;
import library.MapActivity;
import library.feedback.JobFragment;
import library.feedback.JobFragmentTest;
import library.util.AppPreferences;

public class LocationIntentTest extends AppTestBase {

    @After
    public void finishOpened() {
        // Finishes the activities opened by JobFragmentTest so their location updates don't carry
        // over into the next test.
        JobFragmentTest.finishAll();
    }

    /** The intent the location stand-in sent for the last fix, handled by the service as the system would run it. */
    static LocationIntent handleFix(LocationIntent service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Other services can be queued ahead of the location one, so queued starts are skipped
        // until a LocationIntent start is found. If none is queued, getNextStartedService returns
        // null and this throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(LocationIntent.class.getName()));
        // Passing the earlier service back in keeps its per-instance state, such as the last fix,
        // between calls.
        if (service == null) service = Robolectric.buildIntentService(LocationIntent.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void withoutARequestPostsTheIdlePosition() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        settings.setAvailable(true);
        JobFragmentTest.open();
        fix(-23.553, -46.65);
        handleFix(null);
        assertEquals("-23.553", settings.getLatitude());
        assertTrue(settings.isActive());
    }

    /** An accepted ride the server has started, shown on the job screen with location updates on. */
    static MapActivity startedTrip(AppPreferences settings) throws Exception {
        // The accepted ride is stepped on the server before the screen opens, so the job screen
        // starts in the started-trip state.
        JobFragmentTest.serverSteps(settings, JobFragmentTest.acceptedRide(settings, ""), 3);
        settings.setAvailable(true);
        return JobFragmentTest.openJob();
    }

    private static JSONObject request(AppPreferences settings) throws Exception {
        return new JSONObject(call("rider/status?request_id=" + settings.getRequestId())).getJSONObject("request");
    }

    @Test
    public void duringATripPostsTripPointsAndShowsDistanceAndTime() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        MapActivity activity = startedTrip(settings);
        fix(-23.553, -46.65);
        LocationIntent service = handleFix(null);
        fix(-23.5505, -46.6333);
        handleFix(service);
        String distance = request(settings).getString("distance");
        // The two fixes are about 1.7 km apart (0.0025° of latitude and 0.0167° of longitude at
        // 23.5° S), so a distance over 1 shows the second point was added to the trip.
        assertTrue(Double.parseDouble(distance) > 1);
        assertEquals(distance + " " + activity.getString(R.string.text_distance_km), JobFragment.jobDistanceView.getText().toString());
        // The trip began just now, so the elapsed time shown is still 0 minutes.
        assertEquals("0 " + activity.getString(R.string.text_mins), JobFragment.jobTimeView.getText().toString());
    }

    @Test
    public void unsentPointsWaitInTheFileAndTakeTheirPlaceInThePathOnCompletion() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        MapActivity activity = startedTrip(settings);
        fix(-23.553, -46.65);
        LocationIntent service = handleFix(null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Marks the active network as disconnected so posting the second fix fails and the point
        // goes to the file.
        shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        fix(-23.5505, -46.6333);
        handleFix(service);
        File pending = new File(activity.getFilesDir(), "pending_locations.txt");
        assertTrue(new String(Files.readAllBytes(pending.toPath())).contains("_-23.5505_-46.6333_"));
        // The server saw no movement while offline, so its distance is unchanged.
        assertEquals("0.00", request(settings).getString("distance"));
        // Restores the original network, so the next fix is posted and completing the trip can
        // send the pending point.
        shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        fix(-23.553, -46.62);
        handleFix(service);
        JobFragment job = JobFragmentTest.job(activity);
        job.getView().findViewById(R.id.tvJobStatus).performClick();
        // Confirms the completion dialog; the bill is produced only after this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("feedbackFragment") != null);
        // The path runs through the pending point: A, B, C, not A, C, B.
        float[] ab = new float[1], bc = new float[1];
        Location.distanceBetween(-23.553, -46.65, -23.5505, -46.6333, ab);
        Location.distanceBetween(-23.5505, -46.6333, -23.553, -46.62, bc);
        // Going A, B, C gives about 1.73 + 1.38 = 3.1 km, while A, C, B would give about 3.06 +
        // 1.38 = 4.4 km. The 0.05 km tolerance tells the two apart.
        double km = Double.parseDouble(request(settings).getJSONObject("bill").getString("distance"));
        assertEquals((ab[0] + bc[0]) / 1000, km, 0.05);
        // The file is removed once its points have been sent with the completion.
        assertFalse(pending.exists());
    }

    @Test
    public void aDetectedActivityIsStored() {
        detect(DetectedActivity.STILL);
        assertEquals(DetectedActivity.STILL, new AppPreferences(RuntimeEnvironment.getApplication()).getSavedActivity());
    }

    /** The check the service's timer runs every 15 minutes, run now on the service that handled the fixes. */
    static void runStillCheck(LocationIntent service) throws Exception {
        // LocationCheckTask is an inner class of LocationIntent, so it is loaded by name and built
        // through its outer-instance constructor. That ties it to the given service's state.
        Class<TimerTask> task = (Class<TimerTask>) Class.forName(LocationIntent.class.getName() + "$LocationCheckTask");
        ReflectionHelpers.callConstructor(task, ReflectionHelpers.ClassParameter.from(LocationIntent.class, service)).run();
    }

    @Test
    public void standingStillOnlineOffersToGoOfflineAndTheNotificationActionsReachTheReceiver() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        settings.setAvailable(true);
        MapActivity activity = JobFragmentTest.open();
        fix(-23.553, -46.65);
        LocationIntent service = handleFix(null);
        // The second fix is only about 1 m from the first, which the still check treats as
        // standing still.
        fix(-23.55301, -46.65001);
        handleFix(service);
        runStillCheck(service);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification offer = shadowOf(notifications).getNotification(99);
        assertEquals(activity.getString(R.string.text_go_offline), offer.actions[0].title.toString());
        // The second action dismisses the offer without changing state, so the server still
        // reports is_active 1.
        offer.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(99));
        assertEquals(1, new JSONObject(call("provider/checkstate?" + auth(settings))).getInt("is_active"));
        runStillCheck(service);
        // The first action goes offline. That happens asynchronously, hence the wait on the server
        // state below.
        shadowOf(notifications).getNotification(99).actions[0].actionIntent.send();
        waitFor(() -> new JSONObject(call("provider/checkstate?" + auth(settings))).getInt("is_active") == 0);
        assertNull(shadowOf(notifications).getNotification(99));
    }

    /** A fix as the location stand-in hands it to the service. */
    static void handle(LocationIntent service, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The Location goes under KEY_LOCATION_CHANGED, the extra a location-update PendingIntent
        // delivers.
        service.onHandleIntent(new Intent(service, LocationIntent.class).putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
    }

    static void detect(int activityType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRecognitionIntent.class)
                .putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(new DetectedActivity(activityType)));
        Robolectric.buildIntentService(ActivityRecognitionIntent.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void closePointsArePostedOnlyWhenMovingWithAGoodFix() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        JobFragmentTest.serverSteps(settings, JobFragmentTest.acceptedRide(settings, ""), 3);
        // No job screen is open here, so the service is built directly and fed fixes with handle.
        LocationIntent service = Robolectric.buildIntentService(LocationIntent.class).create().get();
        handle(service, -23.553, -46.65, 10);
        detect(DetectedActivity.STILL);
        // Each step is 0.00045° of latitude, about 50 m. This one is dropped because the activity
        // is still STILL from the last detect.
        handle(service, -23.55255, -46.65, 10);
        detect(DetectedActivity.WALKING);
        // Accuracy 80 is too coarse, so this point is dropped even though the provider is walking.
        handle(service, -23.5521, -46.65, 80);
        assertEquals("0.00", request(settings).getString("distance"));
        handle(service, -23.55165, -46.65, 10);
        // The good fix is about 150 m from the first point (0.00135° of latitude), so the skipped
        // points add nothing and the straight-line distance counts once.
        assertEquals("0.15", request(settings).getString("distance"));
    }

    /** The trip's start time is read as UTC without moving the app's time zone. */
    @Test
    public void aStartedTripKeepsTheDeviceTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone other than UTC is set so that a change of the default zone by the app would show.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            startedTrip(JobFragmentTest.signedInOnline());
            assertEquals("America/Sao_Paulo", TimeZone.getDefault().getID());
        } finally {
            // Restores the JVM default zone so later tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    /** The job screen's location updates end when the screen goes. */
    @Test
    public void aClosedJobScreenStopsItsLocationUpdates() throws Exception {
        JobFragmentTest.acceptedRide(JobFragmentTest.signedInOnline(), "");
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        // Location listeners are registered only once the job screen exists, so the test waits for
        // both.
        waitFor(() -> JobFragmentTest.job(controller.get()) != null && !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aTripPointAnsweredAsCancelledClearsTheRequestAndReopensTheMap() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        int id = JobFragmentTest.acceptedRide(settings, "");
        call("rider/cancel?request_id=" + id);
        handle(Robolectric.buildIntentService(LocationIntent.class).create().get(), -23.553, -46.65, 10);
        // A request id of -1 means no request is stored.
        assertEquals(-1, settings.getRequestId());
        assertEquals(MapActivity.class, nextActivity());
    }

    @Test
    public void noOfflineOfferWhenMovingOrOnATrip() throws Exception {
        AppPreferences settings = JobFragmentTest.signedInOnline();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        LocationIntent service = Robolectric.buildIntentService(LocationIntent.class).create().get();
        handle(service, -23.553, -46.65, 10);
        // The two fixes are about 55 m apart, so the provider is moving and no offer may follow.
        handle(service, -23.5525, -46.65, 10);
        runStillCheck(service);
        assertNull(shadowOf(notifications).getNotification(99));
        // The system runs a new instance for later fixes; the check sees them too.
        handle(service, -23.5525, -46.65, 10);
        // This fix goes to a separate instance, yet the next check on the first service must still
        // count it, so the state the check reads is not per instance.
        handle(Robolectric.buildIntentService(LocationIntent.class).create().get(), -23.553, -46.65, 10);
        runStillCheck(service);
        assertNull(shadowOf(notifications).getNotification(99));
        // Once a ride is accepted the provider is on a trip, and even a fix in the same place
        // brings no offer.
        JobFragmentTest.acceptedRide(settings, "");
        handle(service, -23.5525, -46.65, 10);
        runStillCheck(service);
        assertNull(shadowOf(notifications).getNotification(99));
    }
}

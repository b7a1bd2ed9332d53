/*
 * Robolectric tests of the job screen that a signed-in provider sees during an accepted ride, run
 * against the server reached through call(). The static helpers must be called in order.
 * signedInOnline runs the splash chain and signs in, acceptedRide creates and accepts a request
 * and stores its id, and open or openJob then starts MapActivity, which reads that id. Every
 * opened activity goes into a static list that finishAll empties after each test, and
 * FeedbackFragmentTest reuses these helpers. The tests step the status button, push rider
 * messages, cancel from either side, check the bill dialog's display modes and check that a screen
 * the provider has left releases its listeners.
 */
package library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.br.homodriver.provider.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import library.AppTestBase;
import library.MapActivity;
import library.SplashActivity;
import library.gcm.ChoferGcmListenerService;
import library.util.AppPreferences;

public class JobFragmentTest extends AppTestBase {
    /** Pickup at Rua Augusta, destination at Praça da Sé; the provider waits at Avenida Paulista. */
    public static final String RIDE = "latitude=-23.553&longitude=-46.65&dest_latitude=-23.5505&dest_longitude=-46.6333";

    /**
     * Types, pages and settings loaded by the splash chain; the seed provider signed in (id and token stored as
     * the sign-in does), online at Avenida Paulista, with the location permissions granted.
     */
    public static AppPreferences signedInOnline() throws Exception {
        // setup() drives the splash to resumed, and the wait below ends once nextActivity()
        // reports the activity the splash chain started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> nextActivity() != null);
        JSONObject login = new JSONObject(call("provider/login?email=motorista%40exemplo.com&password=123456"
                + "&device_type=android&device_token=&login_by=manual"));
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences settings = new AppPreferences(app);
        settings.setUserId(login.getString("id"));
        settings.setSessionToken(login.getString("token"));
        // Sets the server's location and the stored latitude and longitude to the same point, so
        // the app and the server agree on where the provider is.
        call("provider/togglestate?" + auth(settings));
        call("provider/location?" + auth(settings) + "&latitude=-23.5614&longitude=-46.6559");
        settings.setLatitude("-23.5614");
        settings.setLongitude("-46.6559");
        // CALL_PHONE is not granted here, and callingTheRiderWithoutThePermissionAsksForIt depends
        // on that.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        return settings;
    }

    public static String auth(AppPreferences settings) {
        // Has no leading '&', so each caller joins its own parameters with '&' after it.
        return "id=" + settings.getUserId() + "&token=" + settings.getSessionToken();
    }

    /** A rider's request (extra query fields allowed) accepted by the signed-in provider; its id is stored as accept does. */
    public static int acceptedRide(AppPreferences settings, String extra) throws Exception {
        // The extra string is appended as it stands, so it must begin with '&'. An empty string
        // adds nothing.
        int id = new JSONObject(call("rider/request?" + RIDE + "&provider_id=" + settings.getUserId() + extra)).getInt("request_id");
        // Asserting success here stops a failed accept at once, instead of leaving it to surface
        // as a timeout in a later wait.
        assertTrue(new JSONObject(call("provider/respondrequest?" + auth(settings) + "&request_id=" + id + "&accepted=1"))
                .getBoolean("success"));
        // MapActivity reads this stored id when it opens to decide that a job is in progress.
        settings.setRequestId(id);
        return id;
    }

    /**
     * Static, so helpers called from FeedbackFragmentTest register into the same list. It grows
     * until finishAll clears it.
     */
    private static final List<MapActivity> opened = new ArrayList<>();

    /** MapActivity with a stored request id fetches it and shows the job screen, its map ready. */
    public static MapActivity openJob() throws Exception {
        MapActivity activity = open();
        // polylines() is non-null only once the fragment's googleMap field is set, so this wait
        // also covers the map being ready.
        waitFor(() -> job(activity) != null && job(activity).getView() != null && polylines(job(activity)) != null);
        return activity;
    }

    public static MapActivity open() {
        // setup() runs create, start and resume, so the screen picks its fragment before this
        // method returns.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        opened.add(activity);
        return activity;
    }

    /** A finishing MapActivity's job screen polls no more, so no test's screen answers in the next one. */
    @After
    public void finishOpened() {
        finishAll();
    }

    public static void finishAll() {
        // Clearing after the loop means a second call finishes nothing twice.
        for (MapActivity activity : opened) activity.finish();
        opened.clear();
    }

    public static JobFragment job(MapActivity activity) {
        return (JobFragment) activity.getFragmentManager().findFragmentByTag("jobDoneFragment");
    }

    static String text(MapActivity activity, int id) {
        return ((TextView) job(activity).getView().findViewById(id)).getText().toString();
    }

    static List<Polyline> polylines(JobFragment fragment) {
        // Both fields are read by reflection. A null map yields null, which openJob treats as "not
        // ready yet".
        GoogleMap map = ReflectionHelpers.getField(fragment, "googleMap");
        return map == null ? null : ReflectionHelpers.getField(map, "polylines");
    }

    /** The first line on the map with points, or null. */
    static Polyline route(JobFragment fragment) {
        List<Polyline> lines = polylines(fragment);
        // Lines with no points are skipped. If none are left, the result is null, which the wait
        // after the first step reads as "no route yet".
        if (lines != null) for (Polyline line : lines) if (!line.points.isEmpty()) return line;
        return null;
    }

    /** A GPS fix on the platform's LocationManager, as the device would report it five seconds after the last. */
    public static void fix(double latitude, double longitude) {
        // Moving the clock first gives each fix a later time stamp than the one before. Two calls
        // in a row are stamped 5 s and 10 s past the starting clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Running the main looper delivers the location to listeners before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the status button and waits for the server's answer to step the screen on. */
    static void step(MapActivity activity, int expectedLabel) throws Exception {
        job(activity).getView().findViewById(R.id.tvJobStatus).performClick();
        // The button's label changing to expectedLabel is taken as proof that the server's reply
        // was handled.
        waitFor(() -> text(activity, R.id.tvJobStatus).equals(activity.getString(expectedLabel)));
    }

    @Test
    public void afterAcceptShowsTheRiderAndThePaymentType() throws Exception {
        AppPreferences settings = signedInOnline();
        acceptedRide(settings, "&name=Ana%20Lima&payment_type=1");
        MapActivity activity = openJob();
        assertEquals("Ana Lima", text(activity, R.id.tvClientName));
        assertEquals(activity.getString(R.string.text_type_cash), activity.paymentStatus.getText().toString());
        assertEquals(View.VISIBLE, activity.paymentStatus.getVisibility());
        assertEquals(activity.getString(R.string.text_provider_started), text(activity, R.id.tvJobStatus));
    }

    @Test
    public void statusButtonStepsThroughTheTripToTheBill() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        MapActivity activity = openJob();
        // A fix at the same point the server holds for the provider, so there is a start to route
        // from after the first step.
        fix(-23.5614, -46.6559);
        // Each step's label names the next action, and each server check that follows asserts the
        // flag set by the click just made.
        step(activity, R.string.text_provider_arrived);
        waitFor(() -> route(job(activity)) != null);
        assertEquals(1, new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request").getInt("is_provider_started"));
        step(activity, R.string.text_request_started);
        assertEquals(1, new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request").getInt("is_provider_arrived"));
        step(activity, R.string.text_request_completed);
        assertEquals(1, new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request").getInt("is_started"));
        // The last click asks for confirmation instead of calling the server, so the dialog is
        // taken from the shadow and confirmed.
        job(activity).getView().findViewById(R.id.tvJobStatus).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_complete_request_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("feedbackFragment") != null);
        assertEquals(1, new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request").getInt("is_completed"));
        // After completion the bill is the most recently shown dialog.
        Dialog bill = ShadowDialog.getLatestDialog();
        assertTrue(bill.isShowing());
        // The settings ask for display mode 1: the provider's share is the only value shown.
        String share = new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request")
                .getJSONObject("bill").getString("provider_value");
        assertEquals(share, ((TextView) bill.findViewById(R.id.tvTotal1)).getText().toString());
        assertEquals(activity.getString(R.string.text_received_value), ((TextView) bill.findViewById(R.id.tvBasePriceText)).getText().toString());
    }

    @Test
    public void cancelWithAReasonEndsTheJobAndReturnsToWaiting() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        MapActivity activity = openJob();
        job(activity).getView().findViewById(R.id.tvJobCancel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  pneu furado ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
        assertEquals(activity.getString(R.string.toast_cancel_trip), ShadowToast.getTextOfLatestToast());
        JSONObject request = new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request");
        assertEquals(1, request.getInt("is_cancelled"));
        assertEquals("pneu furado", request.getString("reason_cancelation"));
        assertEquals(-1, settings.getRequestId());
    }

    /** A push as the messaging service hands it on; the service exists before the message comes. */
    static void push(String team) {
        // Idling after create() lets any work the service posts on creation finish before the
        // message is delivered.
        ChoferGcmListenerService service = Robolectric.buildService(ChoferGcmListenerService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle data = new Bundle();
        data.putString("message", "push");
        data.putString("team", team);
        // The JSON payload goes under "team", and "message" is set to "push".
        service.onMessageReceived("rider", data);
    }

    @Test
    public void destinationAndPaymentPushedByTheRiderShow() throws Exception {
        AppPreferences settings = signedInOnline();
        acceptedRide(settings, "&payment_type=1");
        MapActivity activity = openJob();
        fix(-23.5614, -46.6559);
        step(activity, R.string.text_provider_arrived);
        step(activity, R.string.text_request_started);
        step(activity, R.string.text_request_completed);
        // This push carries only the destination fields under request_data.user. The test then
        // waits for the address text to change.
        push("{\"unique_id\":4,\"request_data\":{\"user\":{\"dest_latitude\":\"-23.5613\","
                + "\"dest_longitude\":\"-46.6701\",\"dest_address\":\"Avenida Paulista, 1578\"}}}");
        waitFor(() -> text(activity, R.id.tvDestinationAddress).equals("Avenida Paulista, 1578"));
        assertEquals(activity.getString(R.string.destination_set), ShadowToast.getTextOfLatestToast());
        // payment_type 0 turns the shown payment into the card text, where the accepted ride's 1
        // showed cash.
        push("{\"unique_id\":5,\"user_data\":{\"payment_type\":0}}");
        waitFor(() -> activity.paymentStatus.getText().toString().equals(activity.getString(R.string.text_type_card)));
    }

    /** Drives the accepted ride on the server as the provider's own steps would, up to the given step (1 to 3). */
    public static void serverSteps(AppPreferences settings, int id, int steps) throws Exception {
        // The array order is the server's order of steps. steps = 2 stops after
        // requestproviderarrived, and any value above 3 throws ArrayIndexOutOfBoundsException.
        String[] paths = {"requestproviderstarted", "requestproviderarrived", "requeststarted"};
        for (int i = 0; i < steps; i++) call("provider/" + paths[i] + "?" + auth(settings) + "&request_id=" + id);
    }

    @Test
    public void reopeningMidTripResumesAtTheServersStepAndDrawsTheTravelledPath() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        serverSteps(settings, id, 3);
        // These two points are the ones the polyline check below expects, in this order.
        call("request/location?" + auth(settings) + "&request_id=" + id + "&latitude=-23.553&longitude=-46.65");
        call("request/location?" + auth(settings) + "&request_id=" + id + "&latitude=-23.552&longitude=-46.645");
        MapActivity activity = openJob();
        // After three server steps, the reopened screen already offers completion without any
        // click.
        assertEquals(activity.getString(R.string.text_request_completed), text(activity, R.id.tvJobStatus));
        // Besides the directions to the destination, the line of the two points the trip has posted.
        waitFor(() -> polylines(job(activity)).stream().anyMatch(line -> line.points.size() == 2
                && line.points.get(0).latitude == -23.553 && line.points.get(1).longitude == -46.645));
    }

    private static Dialog bill(MapActivity activity, AppPreferences settings, int mode) {
        // The mode is stored before showBillDialog runs, so the dialog reads the mode set for this
        // call.
        settings.setVisibleValueToProvider(mode);
        activity.showBillDialog(0, "5.00", "12,40", "4.50", "2.90", "3.00", "9.67", "0", "1.00", "1.50", "0.30", "9.92", "0");
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void billShowsTheDisplayModeTheSettingsAskFor() throws Exception {
        AppPreferences settings = signedInOnline();
        MapActivity activity = open();
        Dialog breakdown = bill(activity, settings, 0);
        assertEquals(activity.getString(R.string.text_type_card), text(breakdown, R.id.tvPaymentStatus));
        // The second amount, passed as "12,40", is shown with a dot as 12.40.
        assertEquals("12.40", text(breakdown, R.id.tvTotal1));
        // The "1.50" argument comes out as "R$1.50 por km".
        assertEquals("R$1.50 por km", text(breakdown, R.id.tvBillDistancePerMile));
        assertEquals(View.GONE, breakdown.findViewById(R.id.llReferralBonus).getVisibility());
        assertEquals(View.GONE, breakdown.findViewById(R.id.llProviderReceivedValue).getVisibility());
        Dialog received = bill(activity, settings, 1);
        // In mode 1 the same 9.92 is both the base price and the total, and the distance cost row
        // is hidden.
        assertEquals("9.92", text(received, R.id.tvBasePrice));
        assertEquals("9.92", text(received, R.id.tvTotal1));
        assertEquals(View.GONE, received.findViewById(R.id.llDistCost).getVisibility());
        Dialog swapped = bill(activity, settings, 2);
        // In mode 2, 12.40 moves to the received-value row, and 9.92 becomes the total under the
        // received label.
        assertEquals("12.40", text(swapped, R.id.tvProviderReceivedValue));
        assertEquals(activity.getString(R.string.text_received_value), text(swapped, R.id.tvTotalText));
        assertEquals("9.92", text(swapped, R.id.tvTotal1));
    }

    @Test
    public void declinedConfirmationsSendNothing() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        serverSteps(settings, id, 3);
        MapActivity activity = openJob();
        View status = job(activity).getView().findViewById(R.id.tvJobStatus);
        status.performClick();
        // Declining the completion prompt leaves the button enabled. Idling lets any posted work
        // run before that is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.isEnabled());
        job(activity).getView().findViewById(R.id.tvJobCancel).performClick();
        // The reason field is left empty, so confirming only shows the "reason missing" toast.
        // Neither flag changes on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.text_cancelation_reason_missing), ShadowToast.getTextOfLatestToast());
        JSONObject request = new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request");
        assertEquals(0, request.getInt("is_completed"));
        assertEquals(0, request.getInt("is_cancelled"));
    }

    @Test
    public void theRiderCancellingEndsTheJobWithItsNotice() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        MapActivity activity = openJob();
        // The cancel happens only on the server. The screen learns of it on its own, with no
        // click.
        call("rider/cancel?request_id=" + id + "&reason=desisti");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
        assertEquals(activity.getString(R.string.user_canceled_request), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, settings.getRequestId());
    }

    @Test
    public void startingTheRideBeforeAnyFixStepsOnAndFreesTheStatusButton() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        // Two steps leave the ride at arrived, so the next click starts it.
        serverSteps(settings, id, 2);
        MapActivity activity = openJob();
        // No fix yet: the map has no provider marker to route from.
        step(activity, R.string.text_request_completed);
        // The button is enabled again after the reply, even though no fix has come in.
        assertTrue(job(activity).getView().findViewById(R.id.tvJobStatus).isEnabled());
        assertEquals(1, new JSONObject(call("rider/status?request_id=" + id)).getJSONObject("request").getInt("is_started"));
    }

    @Test
    public void callingTheRiderWithoutThePermissionAsksForIt() throws Exception {
        AppPreferences settings = signedInOnline();
        acceptedRide(settings, "");
        MapActivity activity = openJob();
        // The last request is taken before the click, so assertNotSame proves the click made a new
        // request even if an earlier one exists.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        job(activity).getView().findViewById(R.id.tvJobCallClient).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(before, asked);
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // The screen asks for the permission instead of showing the "number not found" toast.
        assertTrue(!activity.getString(R.string.toast_number_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void billWithCommaDecimalsShowsTheReceivedValue() throws Exception {
        AppPreferences settings = signedInOnline();
        MapActivity activity = open();
        settings.setVisibleValueToProvider(1);
        // Every amount uses comma decimals and the first argument is 1. "9,92" is still shown as
        // 9.92.
        activity.showBillDialog(1, "5,00", "12,40", "4,50", "2,90", "3,00", "9,67", "0", "1,00", "1,50", "0,30", "9,92", "0");
        assertEquals("9.92", text(ShadowDialog.getLatestDialog(), R.id.tvTotal1));
    }

    @Test
    public void pausedJobScreenPollsAgainOnResume() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        // Built directly rather than through open() to keep the controller for pause and resume.
        // It is still added to opened so that finishAll finishes it.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        opened.add(activity);
        waitFor(() -> job(activity) != null && job(activity).getView() != null);
        controller.pause();
        // The cancel happens while the screen is paused.
        call("rider/cancel?request_id=" + id + "&reason=desisti");
        // Longer than the poll period: a paused screen asks nothing.
        runLooperFor(4000);
        // After 4 s the job fragment is still there, so the paused screen did not poll.
        assertNotNull(job(activity));
        controller.resume();
        // Only after resume does the screen see the cancel and switch to waiting.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
    }

    @Test
    public void leftJobScreenKeepsNoUpdatesAndCanBeCollected() throws Exception {
        AppPreferences settings = signedInOnline();
        int id = acceptedRide(settings, "");
        MapActivity activity = openJob();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A weak reference lets the test check that the fragment can be collected without the test
        // itself keeping it alive.
        WeakReference<JobFragment> left = new WeakReference<>(job(activity));
        call("rider/cancel?request_id=" + id + "&reason=desisti");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
        // Two more seconds of idling let posted work and removals settle before the listeners are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the request screen's tracker is left listening.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        // This holds only if nothing left registered, such as a listener or a posted callback,
        // still refers to the fragment.
        assertCollected(left);
    }
}

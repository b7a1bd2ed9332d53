/*
 * Exercises the ride-request screen inside the map screen: a rider's request, then accept, reject,
 * expiry, cancellation, and the polls that end in dialogs. Each test first calls online, which
 * signs in, opens the map screen and goes online through the map tests' helpers. It then calls
 * ride, which creates a request on the backend and waits for the accept and reject panel. Screen
 * time is advanced by idling the main looper, while the server side is set up and read through
 * backend calls. The after-hook tears down whatever screen the controller field still holds.
 */
package library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import java.lang.ref.WeakReference;
import java.time.Duration;

import library.AppTestBase;
import library.MainActivity;
import library.MapActivity;
import library.MapActivityTest;
import library.gcm.ChoferGcmListenerService;
import library.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClientRequestFragmentTest extends AppTestBase {
    private ActivityController<MapActivity> controller;

    /**
     * Keeps the controller in the field so the after-hook can close it; later steps may replace
     * the activity it holds.
     */
    private MapActivity online() throws Exception {
        MapActivityTest.signIn();
        controller = MapActivityTest.open(null);
        MapActivityTest.toggle(controller.get(), true);
        return controller.get();
    }

    /** The rider asks for a ride; the next poll shows it. */
    private int ride(MapActivity activity) throws Exception {
        // payment_type 0 is the value that the tests pair with the card payment text.
        int id = new JSONObject(call("rider/request?latitude=-23.56&longitude=-46.65&dest_latitude=-23.58&dest_longitude=-46.68"
                + "&dest_address=Rua+Augusta&name=Maria+Souza&rating=4.8&payment_type=0")).getInt("request_id");
        waitFor(() -> shown(activity));
        return id;
    }

    private static boolean shown(MapActivity activity) {
        // A visible accept and reject panel is the sign that a request is on screen.
        return activity.findViewById(R.id.llAcceptReject).getVisibility() == View.VISIBLE;
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JSONObject status(int id) throws Exception {
        return new JSONObject(call("rider/status?request_id=" + id));
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rideShowsWithDetailsCountdownAndSoundAndIsAcknowledged() throws Exception {
        MapActivity activity = online();
        int id = ride(activity);
        assertEquals("Maria Souza", text(activity, R.id.tvClientNameAcceptReject));
        assertEquals("4.8", text(activity, R.id.tvClientRatingAcceptReject));
        assertEquals("Rua Augusta", text(activity, R.id.tvDestinationAddressAcceptReject));
        assertEquals("7.56 min", text(activity, R.id.tvEstTime));
        assertEquals("3.78 km", text(activity, R.id.tvEstDistance));
        assertEquals("R$ 10.35", text(activity, R.id.tv_est_price));
        assertEquals("Carro", text(activity, R.id.tv_type_service));
        assertEquals(activity.getString(R.string.text_type_card), text(activity, R.id.paymentDescription));
        assertEquals(View.GONE, activity.findViewById(R.id.btnOffline).getVisibility());
        // Any value from 21 to 30 passes, which allows for the time the request took to appear.
        int left = Integer.parseInt(text(activity, R.id.btnClientReqRemainTime));
        assertTrue(left > 20 && left <= 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two idled seconds take two off the countdown, so for example 27 becomes 25.
        assertEquals(String.valueOf(left - 2), text(activity, R.id.btnClientReqRemainTime));
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        // The server is told that the request was received, so the wait polls its status until the
        // flag turns to 1.
        waitFor(() -> status(id).getInt("received") == 1);
    }

    @Test
    public void acceptOpensTheJobScreen() throws Exception {
        MapActivity activity = online();
        int id = ride(activity);
        activity.findViewById(R.id.btnClientAccept).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("jobDoneFragment") instanceof JobFragment);
        assertEquals(id, new AppPreferences(activity).getRequestId());
        assertEquals(new AppPreferences(activity).getUserId(), status(id).getJSONObject("request").getString("confirmed_provider"));
        // Accepting stops and releases the alert sound player, leaving the static field null.
        assertEquals(null, MainActivity.mediaPlayer);
    }

    @Test
    public void rejectGoesBackToWaiting() throws Exception {
        MapActivity activity = online();
        int id = ride(activity);
        activity.findViewById(R.id.btnClientReject).performClick();
        waitFor(() -> !shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOffline).getVisibility());
        // Rejecting frees the request on the server, so no provider is assigned any more, and the
        // stored id is reset to -1.
        assertEquals(0, status(id).getJSONObject("request").getInt("current_provider"));
        assertEquals(-1, new AppPreferences(activity).getRequestId());
        // Waiting again: the next ride shows, with its payment icon.
        int next = ride(activity);
        // The server numbers requests in sequence, so the next one is the rejected id plus one.
        assertEquals(next, id + 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgPaymentDescription).getVisibility());
    }

    @Test
    public void expiredCountdownEndsTheRequest() throws Exception {
        MapActivity activity = online();
        ride(activity);
        int left = Integer.parseInt(text(activity, R.id.btnClientReqRemainTime));
        // With a countdown of 30, this idles 28 seconds and the panel must still show; the next 3
        // seconds carry it past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 2));
        assertTrue(shown(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.toast_time_over), ShadowToast.getTextOfLatestToast());
        assertTrue(!shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOffline).getVisibility());
    }

    @Test
    public void riderCancelWhileShownEndsTheRequest() throws Exception {
        MapActivity activity = online();
        int id = ride(activity);
        call("rider/cancel?request_id=" + id);
        // The cancel push is delivered by starting the listener service with a message and a team
        // payload that names the request.
        Robolectric.buildService(ChoferGcmListenerService.class, new Intent()
                .putExtra("message", "Corrida cancelada pelo passageiro")
                .putExtra("team", "{\"unique_id\":2,\"request_id\":" + id + "}")).create().startCommand(0, 1);
        waitFor(() -> !shown(activity));
        assertEquals(activity.getString(R.string.user_canceled_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptOfARideTheRiderCancelledChecksItAndWaitsAgain() throws Exception {
        MapActivity activity = online();
        int id = ride(activity);
        call("rider/cancel?request_id=" + id);
        activity.findViewById(R.id.btnClientAccept).performClick();
        // The refused answer leads to the request status, which is cancelled: the screen starts afresh.
        waitFor(() -> controller.get() != activity);
        MapActivity fresh = controller.get();
        // The new instance finds the provider still online and shows no request.
        waitFor(() -> MapActivityTest.shows(fresh, true));
        assertTrue(!shown(fresh));
        assertEquals(-1, new AppPreferences(fresh).getRequestId());
    }

    @Test
    public void recreatedScreenKeepsOneRequestScreenThatShowsTheNextRide() throws Exception {
        online();
        controller.recreate();
        MapActivity fresh = controller.get();
        // Recreation must restore a single request fragment rather than adding a second one.
        assertEquals(1, fresh.getFragmentManager().getFragments().size());
        // Given the same coordinates as the ride's pickup before the ride is requested.
        JobFragmentTest.fix(-23.56, -46.65);
        ride(fresh);
    }

    @Test
    public void finishedScreenTearsDownItsRide() throws Exception {
        MapActivity activity = online();
        ride(activity);
        activity.finish();
        controller.pause().stop().destroy();
        // Cleared so the after-hook does not tear down the destroyed screen a second time.
        controller = null;
        // Finishing with a ride on screen releases the alert sound player.
        assertNull(MainActivity.mediaPlayer);
    }

    @Test
    public void pollThatFindsTheProviderOfflineShowsTheOfflineDialog() throws Exception {
        MapActivity activity = online();
        AppPreferences preferences = new AppPreferences(activity);
        // Toggling on the server flips the provider offline behind the screen's back, and only a
        // later poll notices it.
        call("provider/togglestate?id=" + preferences.getUserId() + "&token=" + preferences.getSessionToken());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_offline_message), shadowOf(first).getMessage().toString());
        // The polls while it shows add no second one; once closed, the next poll that finds the provider offline shows it again.
        runLooperFor(3500);
        assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A different dialog that is showing proves the polling went on after the first one was
        // closed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pollRefusedForAnExpiredSessionShowsTheSessionDialog() throws Exception {
        MapActivity activity = online();
        // Signing in on another device replaces the session token.
        call("provider/login?email=motorista%40exemplo.com&password=123456&login_by=manual");
        // The next poll still carries the old token and is refused.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_second_login), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void nextRideAfterAPauseCountsDownInFull() throws Exception {
        MapActivity activity = online();
        ride(activity);
        // The rejected ride leaves about 10 seconds on the button; a pause keeps none of them for the next ride.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(text(activity, R.id.btnClientReqRemainTime)) - 10));
        activity.findViewById(R.id.btnClientReject).performClick();
        waitFor(() -> !shown(activity));
        // Pause and resume without destroying the screen, so the countdown starts afresh only if
        // the pause itself resets it.
        controller.pause().resume();
        ride(activity);
        assertTrue(Integer.parseInt(text(activity, R.id.btnClientReqRemainTime)) > 20);
    }

    @Test
    public void screenLeftForAnAcceptedRideKeepsNoUpdatesAndCanBeCollected() throws Exception {
        MapActivity activity = online();
        // A weak reference to the first waiting screen, taken before the accept replaces it.
        WeakReference<android.app.Fragment> left = new WeakReference<>(activity.getFragmentManager().findFragmentByTag("userRequestFragment"));
        int id = ride(activity);
        activity.findViewById(R.id.btnClientAccept).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("jobDoneFragment") instanceof JobFragment);
        // Past the first run of the accept's push fallback; then the rider cancels and the waiting screen comes back.
        Thread.sleep(3500);
        call("rider/cancel?request_id=" + id);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
        // Two seconds of looper time let the new waiting screen register its tracker and let
        // pending work drain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the new waiting screen's tracker is left listening.
        assertEquals(1, shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
        // The first waiting screen must be collectable, so nothing may still hold it.
        assertCollected(left);
    }
}

/*
 * Shared helpers and tests for the provider's map screen. signIn prepares a session through the
 * splash chain and a direct login call, and open builds the screen and waits for its first state
 * check. toggle presses the online button and waits for the screen to flip, and shows reads the
 * title and button texts that reflect that state. The feature tests reuse these static helpers in
 * the order signIn, open, toggle, while server state is set and read through plain backend calls,
 * including an admin endpoint that forces an approval status.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.br.homodriver.provider.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import library.feedback.ClientRequestFragment;
import library.gcm.RegistrationIntentService;
import library.net.ResponseParser;
import library.util.AppPreferences;

public class MapActivityTest extends AppTestBase {
    /**
     * Held so the after-hook can destroy the screen a test left open; tests that reopen the screen
     * reassign it.
     */
    private ActivityController<MapActivity> controller;

    /**
     * The splash chain loads types, pages, settings and the push sound; the seed provider then signs in
     * and is stored as the login screen stores it.
     */
    public static void signIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starting its next screen marks the end of its load chain, so the types and
        // settings the map needs are in place before the login.
        waitFor(() -> nextActivity() != null);
        assertTrue(new ResponseParser(splash).parseLogin(call("provider/login?email=motorista%40exemplo.com"
                + "&password=123456&device_type=android&device_token=&login_by=manual")));
        // Granted after the login so the map screen can start location tracking without a prompt;
        // the location test denies them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        // Gives every source the shadow media player is handed a known length of 600000 ms and no
        // preparation delay, so the push sound can be prepared and played under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // A static counter keeps its value between tests in the same run, so it is reset here.
        MainActivity.retryCount = 0;
    }

    /** Opens the map screen and waits for its state check, which finds the provider offline. */
    public static ActivityController<MapActivity> open(Intent intent) throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity activity = controller.get();
        // Callers rely on the provider being offline on the server at this point; a screen that
        // settled online would never satisfy this wait.
        waitFor(() -> shows(activity, false));
        return controller;
    }

    public static void toggle(MapActivity activity, boolean online) throws Exception {
        activity.findViewById(R.id.btnOffline).performClick();
        // The click only sends the change; the wait covers the server round trip and the screen
        // update that follows its answer.
        waitFor(() -> shows(activity, online));
    }

    /** Title and button as the state answer sets them. */
    public static boolean shows(MapActivity activity, boolean online) {
        // Both texts must match: online pairs the app name with the go-offline label, and offline
        // pairs the offline title with the go-online label.
        return activity.title.getText().toString().equals(activity.getString(online ? R.string.app_name : R.string.text_offline))
                && ((Button) activity.findViewById(R.id.btnOffline)).getText().toString()
                .equals(activity.getString(online ? R.string.text_go_offline : R.string.text_go_online));
    }

    public static String state(String status) throws Exception {
        // The screen picks up the forced status asynchronously, which is why every call to this is
        // followed by a wait.
        return call("admin/providerstate?email=motorista%40exemplo.com&status_id=" + status);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensOnRequestScreenWithActionBarAndDrawer() throws Exception {
        signIn();
        controller = open(null);
        MapActivity activity = controller.get();
        assertTrue(activity.getFragmentManager().findFragmentByTag("userRequestFragment") instanceof ClientRequestFragment);
        // The title view is looked up in the whole window, not just the content view, and it must
        // be the very instance the activity keeps in its field.
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.tvTitle) == activity.title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearOffline).getVisibility());
        activity.menuButton.performClick();
        ListView drawer = activity.findViewById(R.id.lvDrawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // The drawer lists exactly the items that the splash load put into the shared static list.
        assertEquals(RegisterActivity.formItems.size(), drawer.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(View.GONE, drawer.getVisibility());
    }

    @Test
    public void onlineButtonTogglesTheStateOnServerAndScreen() throws Exception {
        signIn();
        controller = open(null);
        MapActivity activity = controller.get();
        AppPreferences preferences = new AppPreferences(activity);
        toggle(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relMap).getVisibility());
        // The server's own record is checked as well as the screen, using the stored id and
        // session token.
        assertEquals(1, new JSONObject(call("provider/checkstate?id=" + preferences.getUserId() + "&token="
                + preferences.getSessionToken())).getInt("is_active"));
        assertTrue(preferences.isLocationUpdateEnabled());
        // Opened again, the state check finds the provider online.
        controller.pause().stop().destroy();
        // A new controller with no intent, so this reopening carries no push-token extra.
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity reopened = controller.get();
        waitFor(() -> shows(reopened, true));
        toggle(reopened, false);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.linearOffline).getVisibility());
        assertEquals(0, new JSONObject(call("provider/checkstate?id=" + preferences.getUserId() + "&token="
                + preferences.getSessionToken())).getInt("is_active"));
        assertFalse(preferences.isLocationUpdateEnabled());
    }

    @Test
    public void providerNotApprovedGetsTheDialogOfItsStateUntilApproved() throws Exception {
        signIn();
        controller = open(null);
        MapActivity activity = controller.get();
        toggle(activity, true);
        String[][] states = {{"EM_ANALISE", "text_state_under_review"}, {"REJEITADO", "text_state_rejected"},
                {"SUSPENSO", "text_state_suspended"}};
        for (String[] s : states) {
            state(s[0]);
            // The second column holds a string resource name, which is resolved at run time to its
            // id.
            int message = activity.getResources().getIdentifier(s[1], "string", activity.getPackageName());
            // Comparing the message ties the wait to this status, not to just any state dialog
            // that is showing.
            waitFor(() -> activity.stateDialog != null && activity.stateDialog.isShowing()
                    && shadowOf((AlertDialog) activity.stateDialog).getMessage().toString().equals(activity.getString(message)));
            // Approval closes the dialog and re-arms the check for the next state.
            state("APROVADO");
            waitFor(() -> !activity.stateDialog.isShowing());
        }
    }

    @Test
    public void updatePushTokenExtraStartsTheTokenRegistration() throws Exception {
        signIn();
        controller = open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("updatePushToken", true));
        // Only an opening with the extra starts the registration service; the plain reopening
        // below must start none.
        Intent service = shadowOf(controller.get()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        controller.pause().stop().destroy();
        controller = open(null);
        assertNull(shadowOf(controller.get()).getNextStartedService());
    }

    @Test
    public void storedRequestThatWasCancelledIsClearedAndTheRequestScreenOpens() throws Exception {
        signIn();
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // The provider accepted a ride before the app closed; the rider cancelled it meanwhile.
        call("provider/togglestate?id=" + preferences.getUserId() + "&token=" + preferences.getSessionToken());
        // The request endpoint answers with the new request's id, which the accept and cancel
        // calls below refer to.
        int id = new JSONObject(call("rider/request?latitude=-23.56&longitude=-46.65&dest_latitude=-23.58&dest_longitude=-46.68"))
                .getInt("request_id");
        call("provider/respondrequest?id=" + preferences.getUserId() + "&token=" + preferences.getSessionToken()
                + "&request_id=" + id + "&accepted=1");
        call("rider/cancel?request_id=" + id);
        // Storing the id mimics a screen that closed with a ride in progress; when the screen
        // starts, it must find the ride cancelled and reset the stored id to -1.
        preferences.setRequestId(id);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("userRequestFragment") != null);
        assertEquals(-1, preferences.getRequestId());
    }

    @Test
    public void locationUpdatesWaitForThePermissionsAndStartOnceGranted() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS};
        // Denied after signIn granted them, so the screen starts without any location permission.
        shadowOf(app).denyPermissions(permissions);
        // Online when the app last closed: the connected client starts the updates at once.
        new AppPreferences(app).setAvailable(true);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Nothing may be registered while the permissions are missing, even though the stored
        // availability says online.
        assertTrue(locations.getLocationUpdatePendingIntents().isEmpty());
        waitFor(() -> shows(activity, false));
        shadowOf(app).grantPermissions(permissions);
        toggle(activity, true);
        // Exactly one registration after the grant and the toggle, so the updates start once.
        assertEquals(1, locations.getLocationUpdatePendingIntents().size());
    }
}

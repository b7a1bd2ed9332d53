/*
 * Feeds push intents into ChoferGcmListenerService and watches three outputs: local broadcasts
 * caught by a receiver registered before each test, the notification posted with id 0, and the
 * next activity started. Each push builds a fresh service and idles the main looper, so all
 * effects are visible as soon as push returns. The tests vary unique_id, whether a user id is
 * stored, whether a request id is stored and whether message or team is present, and check which
 * outputs appear. The stored payment mode and destination are also checked.
 */
package library.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import library.AppTestBase;
import library.MapActivity;
import library.MapActivityTest;
import library.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class ChoferGcmListenerServiceTest extends AppTestBase {
    /**
     * Collects every local broadcast in arrival order, so action(i) is the i-th broadcast across
     * all pushes in a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context app;
    private AppPreferences preferences;
    private ActivityController<MapActivity> controller;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        IntentFilter filter = new IntentFilter();
        // Only these actions are collected, so a broadcast with any other action never shows up in
        // broadcasts.
        for (String action : new String[]{"new_request", "CANCEL_REQUEST", "LATER_REQUEST", "SET_DESTINATION", "SET_PAYMENT", "SET_EXTRA_PUSH"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * A null message or team leaves that extra out entirely, which differs from sending it empty.
     */
    private void push(String message, String team) {
        Intent intent = new Intent().putExtra("from", "sender");
        if (message != null) {
            intent.putExtra("message", message);
        }
        if (team != null) {
            intent.putExtra("team", team);
        }
        // startCommand runs the service's handling for this one intent; the start id 1 is only
        // used by Robolectric's controller.
        Robolectric.buildService(ChoferGcmListenerService.class, intent).create().startCommand(0, 1);
        // Lets anything the service posted to the main thread, such as local broadcast delivery,
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing was posted with id 0, which the tests use to prove no notification
     * was shown.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private String action(int index) {
        return broadcasts.get(index).getAction();
    }

    @Test
    public void newRequestPushReachesTheRequestScreenNotifiesAndOpensTheMap() throws Exception {
        MapActivityTest.signIn();
        controller = MapActivityTest.open(null);
        // Clears the starts queued while opening the map, so nextActivity sees only what the push
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String team = "{\"unique_id\":1,\"request_id\":7}";
        push("Nova corrida", team);
        assertEquals(team, broadcasts.get(0).getStringExtra("new_request"));
        boolean screenGotIt = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ClientRequestFragment")) {
            // The receiver inside the request screen logs the team payload at debug level, so a
            // matching line shows that the broadcast reached that screen.
            screenGotIt |= item.type == Log.DEBUG && item.msg.endsWith("NewRequestReceiver->" + team);
        }
        assertTrue(screenGotIt);
        assertEquals("Nova corrida", notification().extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification brings the map back.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getStringExtra("fromNotification"));
        assertEquals(MapActivity.class, nextActivity());
        // The push started the map without marking it as handled.
        assertTrue(!MapActivity.pushHandled);
        // During a job the push only brings the map forward.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Once a request id is stored the provider counts as busy, so the second identical push
        // must add no broadcast or notification.
        preferences.setRequestId(7);
        push("Nova corrida", team);
        // Still 1 from the first push, so no new_request broadcast was sent for the second.
        assertEquals(1, broadcasts.size());
        assertNull(notification());
        assertEquals(MapActivity.class, nextActivity());
    }

    @Test
    public void cancelLaterAndOtherPushesSendTheirBroadcastAndNotify() {
        // Setting a user id turns the provider into a signed-in one; without it, pushes only
        // display (see the last test).
        preferences.setUserId("1");
        String[][] cases = {{"2", "CANCEL_REQUEST", "Corrida cancelada"}, {"3", "LATER_REQUEST", "Corrida agendada"},
                {"9", "SET_EXTRA_PUSH", "Aviso"}};
        // Each case pairs unique_id with the action expected, e.g. 2 gives CANCEL_REQUEST, 3
        // LATER_REQUEST and 9 SET_EXTRA_PUSH. The nth push must produce the nth broadcast.
        for (int i = 0; i < cases.length; i++) {
            String team = "{\"unique_id\":" + cases[i][0] + ",\"request_id\":7}";
            push(cases[i][2], team);
            assertEquals(cases[i][1], action(i));
            assertEquals(cases[i][2], notification().extras.getString(Notification.EXTRA_TEXT));
        }
        // The cancel broadcast carries the raw team JSON under an extra named after its own
        // action.
        assertEquals("{\"unique_id\":2,\"request_id\":7}", broadcasts.get(0).getStringExtra("CANCEL_REQUEST"));
    }

    @Test
    public void destinationPushIsStoredBroadcastAndNotified() {
        preferences.setUserId("1");
        // Destination coordinates arrive as strings nested under request_data.user and are parsed
        // into doubles before being stored.
        push("Destino alterado", "{\"unique_id\":4,\"request_data\":{\"user\":{\"dest_latitude\":\"-23.59\","
                + "\"dest_longitude\":\"-46.69\",\"dest_address\":\"Rua Oscar Freire\"}}}");
        assertEquals(-23.59, preferences.getDestinationLatLng().latitude, 1e-9);
        assertEquals(-46.69, preferences.getDestinationLatLng().longitude, 1e-9);
        assertEquals("Rua Oscar Freire", preferences.getDestinationAddress());
        assertTrue(preferences.isDestinationChanged());
        assertEquals("SET_DESTINATION", action(0));
        assertEquals("Destino alterado", notification().extras.getString(Notification.EXTRA_TEXT));
        // An empty destination is dropped without a broadcast or a notification; an empty address keeps the last one.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("Destino removido", "{\"unique_id\":4,\"request_data\":{\"user\":{\"dest_latitude\":\"\","
                + "\"dest_longitude\":\"\",\"dest_address\":\"\"}}}");
        // Still the single broadcast from the first push, so the empty destination sent none.
        assertEquals(1, broadcasts.size());
        assertNull(notification());
        push("Destino alterado", "{\"unique_id\":4,\"request_data\":{\"user\":{\"dest_latitude\":\"-23.6\","
                + "\"dest_longitude\":\"-46.7\",\"dest_address\":\"\"}}}");
        assertEquals(-23.6, preferences.getDestinationLatLng().latitude, 1e-9);
        // The blank dest_address in the third push left the stored address from the first push in
        // place.
        assertEquals("Rua Oscar Freire", preferences.getDestinationAddress());
    }

    @Test
    public void paymentTypePushIsStoredBroadcastAndNotified() {
        preferences.setUserId("1");
        // payment_type is read from user_data and stored as it is, here 1.
        push("Pagamento alterado", "{\"unique_id\":5,\"user_data\":{\"payment_type\":1}}");
        assertEquals(1, preferences.getPaymentMode());
        assertEquals("SET_PAYMENT", action(0));
        assertEquals("Pagamento alterado", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWithoutMessageOrUserIsOnlyDisplayedAndOneWithoutTeamOnlyNotifies() {
        // With no user id stored, a push with a team is neither broadcast locally nor notified. A
        // push without a message is ignored completely.
        push("Nova corrida", "{\"unique_id\":1}");
        push(null, "{\"unique_id\":1}");
        assertTrue(broadcasts.isEmpty());
        assertNull(notification());
        List<Intent> shown = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the first push produced a global broadcast, carrying its message; the null-message
        // push added none.
        assertEquals("app.urbanmobility.provider.DISPLAY_MESSAGE", shown.get(0).getAction());
        assertEquals("Nova corrida", shown.get(0).getStringExtra("message"));
        preferences.setUserId("1");
        // A signed-in push with no team only notifies, sending no local broadcast.
        push("Mensagem", null);
        assertTrue(broadcasts.isEmpty());
        assertEquals("Mensagem", notification().extras.getString(Notification.EXTRA_TEXT));
    }
}

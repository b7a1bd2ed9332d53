/*
 * Runs RegistrationIntentService against the test backend after a manual login has been stored in
 * the preferences. Each test checks what registration leaves behind: the device token in the
 * preferences, the token the server holds for the provider, the global topic subscription, and a
 * REGISTER_GCM local broadcast carrying the result. One more test checks that a token refresh
 * starts the registration service again, and another checks that an unreachable server still
 * stores the token but sends no success broadcast.
 */
package library.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;

import com.google.android.gms.gcm.GcmPubSub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import library.AppTestBase;
import library.util.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegistrationIntentServiceTest extends AppTestBase {
    private final List<Intent> results = new ArrayList<>();
    private Context app;
    private AppPreferences preferences;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        // The login is made with an empty device_token, so any token the server holds afterwards
        // must come from the registration.
        JSONObject login = new JSONObject(call("provider/login?email=motorista%40exemplo.com&password=123456"
                + "&device_type=android&device_token=&login_by=manual"));
        preferences.setUserId(login.getString("id"));
        preferences.setSessionToken(login.getString("token"));
        preferences.setLoginBy("manual");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("app.urbanmobility.provider.REGISTER_GCM"));
    }

    private void register() {
        Intent intent = new Intent(app, RegistrationIntentService.class);
        // onHandleIntent is called directly so the work runs on the test thread and finishes
        // before the asserts.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * GcmPubSub exposes no list of subscriptions, so this reads its private topics set by
     * reflection. The unchecked cast is needed because Field.get returns Object.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        Field field = GcmPubSub.class.getDeclaredField("topics");
        field.setAccessible(true);
        return (Set<String>) field.get(GcmPubSub.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void tokenIsStoredSentToTheServerAndSubscribed() throws Exception {
        register();
        String token = preferences.getDeviceToken();
        assertTrue(token.length() > 20);
        // The admin providerstate call returns the provider's record, whose device_token must
        // equal the stored one.
        assertEquals(token, new JSONObject(call("admin/providerstate?email=motorista%40exemplo.com&status_id=APROVADO"))
                .getString("device_token"));
        assertTrue(topics().contains("/topics/global"));
        assertEquals(Activity.RESULT_OK, results.get(0).getIntExtra("result", 0));
        assertEquals(token, results.get(0).getStringExtra("regid"));
    }

    @Test
    public void tokenRefreshRerunsTheRegistration() {
        // The refresh listener is expected only to queue the registration service, so the test
        // checks the started service and does not run it.
        Robolectric.buildService(ChoferGcmInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unreachableServerKeepsTheTokenButBroadcastsNoSuccess() throws Exception {
        // With the backend stopped, the token step still succeeds locally while the server update
        // fails.
        BackendServer.stop();
        register();
        assertTrue(preferences.getDeviceToken().length() > 20);
        // No broadcast at all, not even one with a failure result, reaches the REGISTER_GCM
        // receiver.
        assertEquals(0, results.size());
    }
}

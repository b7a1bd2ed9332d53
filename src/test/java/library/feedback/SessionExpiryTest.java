/*
 * Signs a provider in through the login screen, opens the map with the intent that sign-in
 * started, and then signs the same account in again through the backend so that the map's next
 * poll is refused. The test waits for the expiry dialog and presses its positive button. It then
 * checks that the stored user id and token are cleared, that the map is finishing, and that the
 * login screen is the next activity started. The preferences are read after the first sign-in, so
 * the togglestate call uses that session's token, the one the second login replaces.
 */
package library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.br.homodriver.provider.R;

import library.AppTestBase;
import library.MapActivity;
import library.RegisterActivity;
import library.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionExpiryTest extends AppTestBase {

    @Test
    public void signInElsewhereExpiresSessionAndButtonReturnsToSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location permissions are granted before the map starts, and GET_ACCOUNTS before the
        // login screen opens, so neither screen stops at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS);
        RegisterActivity signIn = LoginFragmentTest.openSignIn();
        ((EditText) signIn.findViewById(R.id.etLoginEmail)).setText("motorista@exemplo.com");
        ((EditText) signIn.findViewById(R.id.etLoginPassword)).setText("123456");
        signIn.findViewById(R.id.tvLoginSignin).performClick();
        // Sign-in is asynchronous, so the test waits until a MapActivity start is queued before it
        // reads the stored id and token.
        waitFor(() -> nextActivity() == MapActivity.class);
        AppPreferences prefs = new AppPreferences(app);
        // the provider was left online, so the map polls for requests with the stored token
        call("provider/togglestate?id=" + prefs.getUserId() + "&token=" + prefs.getSessionToken());
        // The map is built from the intent the login screen queued, so it receives the same extras
        // a real launch would pass.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The selected offline button is the signal that the map has applied the online state set
        // by togglestate.
        waitFor(() -> map.get().findViewById(R.id.btnOffline).isSelected());

        // the same account signs in on another device: the next poll answers 406
        call("provider/login?email=motorista%40exemplo.com&password=123456&login_by=manual");
        String expired = app.getString(R.string.text_second_login);
        // The dialog is matched by its message, because another dialog could become the latest one
        // first.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expired.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A non-cancelable dialog means the button tap is the only way out, so the session can't
        // be left half-expired.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the asserts read its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getUserId());
        assertNull(prefs.getSessionToken());
        assertTrue(map.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertNotNull(again.findViewById(R.id.tvLoginSignin));
        // The map is torn down explicitly so it stops polling before the next test.
        map.pause().stop().destroy();
    }
}

/*
 * Drives the entry screen under Robolectric and checks where it leads. A stored user id sends it
 * straight to the map screen with a push-token refresh request. Without one, its two buttons open
 * the registration screen on either the sign-in or the registration form. Each test builds a fresh
 * activity and reads the intent it started from its shadow; the next screen is built from that
 * intent only where its fragments are checked. Without a network, the register button shows a
 * toast and opens nothing.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.br.homodriver.provider.R;

import library.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void storedUserIdOpensTheMap() {
        // The id has to be stored before the activity is built, because setup runs the whole
        // create, start and resume pass in which the screen decides where to go.
        new AppPreferences(RuntimeEnvironment.getApplication()).setUserId("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("updatePushToken", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutUserIdTheButtonsOpenSignInOrRegister() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnFirstSignIn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isSignin", false));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // Fragment transactions are committed through the main looper, so idling it lets the form
        // fragment reach its resumed state before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.getFragmentManager().findFragmentByTag("loginFragment").isResumed());
        assertNull(register.getFragmentManager().findFragmentByTag("registerFragment"));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnFirstRegister).performClick();
        register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.getFragmentManager().findFragmentByTag("registerFragment").isResumed());
        // Back returns to the sign-in form, as after the sign-in form's register link.
        register.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.getFragmentManager().findFragmentByTag("loginFragment").isResumed());
    }

    @Test
    public void registerWithoutNetworkShowsTheNoInternetToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnFirstRegister).performClick();
        assertEquals(main.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
        // No intent was started: the toast takes the place of the navigation rather than coming
        // with it.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

/*
 * Drives the sign-in screen end to end under Robolectric. Each test reaches RegisterActivity the
 * way the app does, through SplashActivity. It then types into the login fields, clicks, and
 * checks toasts, shown dialogs, the next started activity and AppPreferences. Replies come from
 * the server reached through the base class's call and HOST, so the tests rely on its provider
 * account EMAIL with password 123456. SocialAccount.current is static state that the social tests
 * set before opening the screen, and the @After hook clears it again.
 */
package library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import library.AppTestBase;
import library.MapActivity;
import library.RegisterActivity;
import library.SplashActivity;
import library.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SocialAccount;

public class LoginFragmentTest extends AppTestBase {
    /**
     * Provider address the server accepts: paired with 123456 it signs in, and with 654321 it is
     * refused.
     */
    private static final String EMAIL = "motorista@exemplo.com";

    /** The app's own way in: the launch screen loads types, pages and settings, then opens the sign-in screen. */
    static RegisterActivity openSignIn() throws Exception {
        // setup() takes the launch screen through create, start and resume, which starts its
        // loading; whatever it then starts is recorded by the application shadow rather than
        // shown.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Returns only once the launch screen has asked for RegisterActivity, so its loading is
        // done before the sign-in screen is built.
        waitFor(() -> nextActivity() == RegisterActivity.class);
        // getNextStartedActivity removes this intent from the application shadow's queue, so the
        // splash screen's own start is not mistaken for one made by the sign-in screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the launch screen's own intent, so the sign-in screen receives whatever
        // extras the splash screen put on it.
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /**
     * Replaces the text of both login fields; an empty string leaves a field blank for the
     * validation tests.
     */
    private static void type(RegisterActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.etLoginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etLoginPassword)).setText(password);
    }

    @After
    public void signOutSocial() {
        // Clears the static social account so that an account set by one test is not seen by the
        // next.
        SocialAccount.current = null;
    }

    @Test
    public void registeredProviderSignsInAndOpensMap() throws Exception {
        RegisterActivity activity = openSignIn();
        type(activity, EMAIL, "123456");
        // A valid pair sends the request; the reply arrives after the click returns, hence the
        // wait for a started activity.
        activity.findViewById(R.id.tvLoginSignin).performClick();
        waitFor(() -> nextActivity() != null);
        // Success must lead to MapActivity, and the sign-in screen must be finishing.
        assertEquals(MapActivity.class, nextActivity());
        assertTrue(activity.isFinishing());
        AppPreferences prefs = new AppPreferences(activity);
        // "manual" marks a password sign-in; the facebook test expects "facebook" in the same
        // preference.
        assertEquals("manual", prefs.getLoginBy());
        // the stored id and token are the pair the server now accepts
        assertTrue(new JSONObject(call("provider/checkstate?id=" + prefs.getUserId() + "&token=" + prefs.getSessionToken()))
                .getBoolean("success"));
    }

    /** Every send shows the progress dialog first, so an unchanged dialog count means nothing was sent. */
    private static void assertRefused(Runnable click, String toast) {
        // Counted before the click: a send would add its progress dialog to this list.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click.run();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The same count afterwards is what proves that nothing was sent, since the toast alone
        // would not show it.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void signInFormRefusesEmptyOrInvalidFields() throws Exception {
        RegisterActivity activity = openSignIn();
        Runnable signIn = () -> activity.findViewById(R.id.tvLoginSignin).performClick();
        // Only one field is invalid per attempt, so the expected message can only come from that
        // field's check.
        type(activity, "", "123456");
        assertRefused(signIn, activity.getString(R.string.error_empty_email));
        // No dot after the domain, so the address passes the empty check and fails the format
        // check.
        type(activity, "motorista@exemplo", "123456");
        assertRefused(signIn, activity.getString(R.string.error_valid_email));
        type(activity, EMAIL, "");
        assertRefused(signIn, activity.getString(R.string.error_empty_password));
        // None of the three refusals may start another activity.
        assertNull(nextActivity());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        RegisterActivity activity = openSignIn();
        type(activity, EMAIL, "654321");
        // The count taken before the click lets the wait notice the reply even if its text equals
        // an earlier toast.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.tvLoginSignin).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // This text is the server's own message, shown as received, not a string resource.
        assertEquals("Email ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        // A refused sign-in stores no user id.
        assertNull(new AppPreferences(activity).getUserId());
    }

    @Test
    public void forgottenPasswordKnownAndUnknownEmail() throws Exception {
        RegisterActivity activity = openSignIn();
        // The link opens the forgot-password dialog, which the test picks up as the latest shown
        // dialog.
        activity.findViewById(R.id.tvLoginForgetPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etForgetEmail)).setText(EMAIL);
        dialog.findViewById(R.id.tvForgetSubmit).performClick();
        String sent = activity.getString(R.string.toast_forget_password_success);
        // The reply is asynchronous, so the test waits for the success text instead of asserting
        // at once.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) dialog.findViewById(R.id.etForgetEmail)).setText("ninguem@exemplo.com");
        dialog.findViewById(R.id.tvForgetSubmit).performClick();
        String unknown = activity.getString(R.string.toast_forget_password_email_nonexistent);
        waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgottenPasswordRefusesEmptyOrInvalidEmail() throws Exception {
        RegisterActivity activity = openSignIn();
        activity.findViewById(R.id.tvLoginForgetPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Runnable submit = () -> dialog.findViewById(R.id.tvForgetSubmit).performClick();
        // The dialog's email field starts empty, so the first submit hits the empty-email check.
        assertRefused(submit, activity.getString(R.string.error_empty_email));
        ((EditText) dialog.findViewById(R.id.etForgetEmail)).setText("motorista@exemplo");
        assertRefused(submit, activity.getString(R.string.error_valid_email));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        RegisterActivity activity = openSignIn();
        // Sets the shadow's active network to disconnected; both sends must then stop at the
        // no-internet toast and open no progress dialog.
        shadowOf(((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        String noInternet = activity.getString(R.string.toast_no_internet);
        type(activity, EMAIL, "123456");
        assertRefused(() -> activity.findViewById(R.id.tvLoginSignin).performClick(), noInternet);
        activity.findViewById(R.id.tvLoginForgetPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etForgetEmail)).setText(EMAIL);
        assertRefused(() -> dialog.findViewById(R.id.tvForgetSubmit).performClick(), noInternet);
    }

    @Test
    public void signedInProviderSkipsSignInScreen() throws Exception {
        RegisterActivity activity = openSignIn();
        type(activity, EMAIL, "123456");
        activity.findViewById(R.id.tvLoginSignin).performClick();
        waitFor(() -> nextActivity() != null);
        // Takes the map intent from the first sign-in off the queue, so the next read returns what
        // the second screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built without the splash intent, this screen finds the stored session and moves straight
        // on without any typing.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // The skip path must start the map with updatePushToken set to true.
        assertTrue(next.getBooleanExtra("updatePushToken", false));
        assertTrue(again.isFinishing());
    }

    @Test
    public void facebookAccountSignsInBySocialId() throws Exception {
        // Registers a facebook provider directly on the server, keyed by the social id fb-100
        // instead of a password.
        call("provider/register?first_name=Ana&last_name=Costa&email=ana@exemplo.com&phone=11988887777"
                + "&login_by=facebook&social_unique_id=fb-100");
        // The account the facebook button will report; its id matches the registration above.
        SocialAccount.signIn("fb-100", "Ana", "Costa", "ana@exemplo.com", HOST + "uploads/ana.png");
        RegisterActivity activity = openSignIn();
        activity.findViewById(R.id.btnLoginFb).performClick();
        waitFor(() -> nextActivity() != null);
        assertEquals(MapActivity.class, nextActivity());
        assertEquals("facebook", new AppPreferences(activity).getLoginBy());
    }

    @Test
    public void unknownGoogleAccountOpensPrefilledRegistration() throws Exception {
        SocialAccount.signIn("g-200", "Bia", "Souza", "bia@exemplo.com", HOST + "uploads/bia.png");
        RegisterActivity activity = openSignIn();
        activity.findViewById(R.id.btnLoginGplus).performClick();
        // The first-name field exists only once the registration form has replaced the sign-in
        // form.
        waitFor(() -> activity.findViewById(R.id.etRegisterFName) != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // An alert with the social-login error appears as well as the form opening, because no
        // provider matched the account.
        assertEquals(activity.getString(R.string.error_social_login), shadowOf(error).getMessage().toString());
        assertEquals("Bia", ((TextView) activity.findViewById(R.id.etRegisterFName)).getText().toString());
        assertEquals("Souza", ((TextView) activity.findViewById(R.id.etRegisterLName)).getText().toString());
        assertEquals("bia@exemplo.com", ((TextView) activity.findViewById(R.id.etRegisterEmail)).getText().toString());
        ImageView picture = (ImageView) activity.findViewById(R.id.ivRegisterProfile);
        // the account's 96-pixel picture from the server replaces the 48-pixel placeholder
        waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96);
    }

    @Test
    public void socialSignInWithoutAccountKeepsForm() throws Exception {
        RegisterActivity activity = openSignIn();
        // No social account is set in this test, so the facebook attempt ends with the
        // failed-login toast.
        activity.findViewById(R.id.btnLoginFb).performClick();
        String cancelled = activity.getString(R.string.toast_facebook_login_failed);
        waitFor(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btnLoginGplus).performClick();
        // The Google attempt gives no toast to wait on, so the main looper is run until idle
        // before checking that the sign-in form is still the one shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.tvLoginSignin));
        assertNull(activity.findViewById(R.id.etRegisterFName));
        assertNull(nextActivity());
    }
}

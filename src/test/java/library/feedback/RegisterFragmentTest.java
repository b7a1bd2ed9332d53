/*
 * Exercises the provider registration form end to end. openForm grants permissions, goes through
 * SplashActivity and the sign-in screen's not-registered link, and stores the RegisterActivity in
 * the activity field that every helper reads. Pictures arrive through gallery or camera intents
 * that the test answers by hand. They then pass through a CropImageActivity that the test builds
 * and runs, and whose result is fed back to the form. fillForm and node work on the view tree,
 * while waitFor covers server replies such as the zip code lookup and the submit.
 * serverWithoutReferral restarts the backend with a copied data directory in which the referral
 * field is off.
 */
package library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.br.homodriver.provider.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import library.AppTestBase;
import library.MapActivity;
import library.RegisterActivity;
import library.SplashActivity;
import library.util.AppConstants;

/** Native graphics: the form shows the picked picture through ImageView.setImageURI (ImageDecoder). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterFragmentTest extends AppTestBase {

    /**
     * Set by openForm, or directly by a test; every helper reads its views from it, so it must be
     * set first.
     */
    private RegisterActivity activity;

    /** Start-up loads types and settings; the sign-in form's "not registered" link opens the form. */
    private void openForm() throws Exception {
        // Granting these before any activity starts lets the form's camera, storage and location
        // permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Any started activity ends this wait; here it is the sign-in screen, whose intent is read
        // next.
        waitFor(() -> nextActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        activity.findViewById(R.id.btnLoginNotRegistered).performClick();
        // shown requires the fragment to be resumed as well as added, so the views read afterwards
        // belong to the live form.
        waitFor(() -> shown("registerFragment"));
    }

    private boolean shown(String tag) {
        // A fragment that is added but not yet resumed counts as not shown.
        return activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).isResumed();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** The check box of the type or category row with this label in the types tree. */
    private CheckBox node(String label) {
        // Only the types tree container is searched, so labels elsewhere on the form cannot match.
        return find(activity.findViewById(R.id.lltreetypes), label);
    }

    private static CheckBox find(View view, String label) {
        // A row is recognised by its llitem id and matched on the exact text of node_value; its
        // node_selector is the check box returned.
        if (view.getId() == R.id.llitem && label.equals(((TextView) view.findViewById(R.id.node_value)).getText().toString())) {
            return view.findViewById(R.id.node_selector);
        }
        // Walks every child depth-first and returns the first match, so a second row with the same
        // label is never returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        // With no match the result is null, and the caller's performClick then throws a
        // NullPointerException.
        return null;
    }

    private Drawable picture() {
        return ((ImageView) activity.findViewById(R.id.ivRegisterProfile)).getDrawable();
    }

    /** The gallery answers a picked image; it goes through the cropper stand-in back to the form. */
    private void pickFromGallery() throws Exception {
        // A 40×30 PNG written to the cache directory before the click, so the Uri handed back
        // points at a readable file.
        File file = new File(activity.getCacheDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(R.id.btnPhotoFromGalary);
        // The click opens no gallery; it leaves an ACTION_PICK request in the activity shadow,
        // which the test answers with the file's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // After the pick the form starts the cropper, and only the cropper's result changes the
        // form's picture.
        crop();
    }

    /** The camera writes its picture to the Uri the form hands it (EXTRA_OUTPUT). */
    private void takeWithCamera() throws Exception {
        click(R.id.btnClickPhoto);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The Uri the form chose for the camera; writing the JPEG through the content resolver
        // puts it where the form will read it.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no intent, because the picture is already at the output Uri; only
        // RESULT_OK is reported.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop();
    }

    private void crop() {
        // By now the form's result handler has started CropImageActivity, and its request is taken
        // from the shadow.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The test relies on setup alone leaving a result code and a result intent on the
        // cropper's shadow.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Passing them back as the answer to the crop request gives the cropped image to the form
        // as if the cropper had returned.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private void chooseCountry(String name) {
        click(R.id.tvRegisterCountryCode);
        // The country picker is a dialog; its list is read from the dialog shown last.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.country_list);
        int i = 0;
        while (!list.getAdapter().getItem(i).toString().endsWith(" " + name)) i++;
        // Passes the row's position as both position and id; the view argument is null.
        list.performItemClick(null, i, i);
    }

    /** Every field but the picture, valid. */
    private void fillForm(String email, String phone) throws Exception {
        type(R.id.etRegisterFName, "Maria");
        type(R.id.etRegisterLName, "Souza");
        type(R.id.etRegisterEmail, email);
        type(R.id.etRegisterPassword, "segredo");
        // The country is chosen before the number because the phone mask depends on it (see
        // countryCodeListSetsTheCodeAndThePhoneMask).
        chooseCountry("Brazil");
        type(R.id.etRegisterNumber, phone);
        type(R.id.etRegisterZipCode, "01310100");
        // The zip code starts an address lookup; waiting for the city keeps the later typing from
        // racing the filled fields.
        waitFor(() -> text(R.id.etRegisterCity).length() > 0);
        type(R.id.etRegisterNumberEnd, "1000");
        type(R.id.etRegisterTaxiNo, "XYZ9A87");
        type(R.id.etRegisterBrand, "Fiat");
        type(R.id.etRegisterModel, "Uno");
        // Only Comum is ticked, which meets the type check; by the tree rule its parent Carro
        // stays unchecked.
        node("Comum").performClick();
        // Clicking the label ticks the terms box.
        click(R.id.tvreadandaccept);
    }

    private void register(String email) throws Exception {
        openForm();
        pickFromGallery();
        fillForm(email, "11987654321");
        // Submits without waiting; each caller waits for whichever screen is expected to follow.
        click(R.id.tvRegisterSubmit);
    }

    private void signIn(String email, String password) throws Exception {
        type(R.id.etLoginEmail, email);
        type(R.id.etLoginPassword, password);
        click(R.id.tvLoginSignin);
        // Returns only once MapActivity has been requested.
        waitFor(() -> nextActivity() == MapActivity.class);
    }

    /** Restarts the replacement server with the settings' referral field switched off. */
    private static void serverWithoutReferral() throws Exception {
        // Fresh temporary directory holding copies of three data files, so the edit never touches
        // stubs/backend/data.
        Path data = Files.createTempDirectory("backend-data");
        for (String name : new String[]{"config.json", "zipcodes.json", "addresses.json"}) {
            Files.copy(Paths.get("stubs/backend/data", name), data.resolve(name));
        }
        Path config = data.resolve("config.json");
        // A plain text replacement: it changes the setting only if config.json holds exactly this
        // key, spacing and value.
        Files.writeString(config, Files.readString(config).replace("\"show_provider_referral_field\": 1", "\"show_provider_referral_field\": 0"));
        // The property is set only around start, and the finally block clears it even if start
        // throws.
        System.setProperty("backend.data", data.toString());
        try {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        } finally {
            System.clearProperty("backend.data");
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void registersWithGalleryPictureAndValidReferralThenSignsIn() throws Exception {
        openForm();
        // The placeholder drawable, kept to prove that the picked picture replaces it.
        Drawable before = picture();
        pickFromGallery();
        assertNotSame(before, picture());
        fillForm("maria@exemplo.com", "11987654321");
        // Eleven digits under Brazil are masked as a two-digit area code and a nine-digit number
        // split 5-4.
        assertEquals("(11) 98765-4321", text(R.id.etRegisterNumber));
        // Not typed: filled by the zip code lookup in fillForm.
        assertEquals("Avenida Paulista", text(R.id.etRegisterAddress));
        click(R.id.tvRegisterSubmit);
        // With the referral field on, a successful submit leads to the referral screen, behind a
        // dialog titled with the success message.
        waitFor(() -> shown(AppConstants.REFERRAL_FRAGMENT));
        assertEquals(string(R.string.register_success), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        type(R.id.etRefCode, "JOAO1");
        // An accepted code moves on to the sign-in form and shows the valid-referral toast.
        click(R.id.btnRefSubmit);
        waitFor(() -> shown("loginFragment"));
        assertEquals(string(R.string.text_referral_valid), ShadowToast.getTextOfLatestToast());
        signIn("maria@exemplo.com", "segredo");
        // Asks the server what was stored. The phone is held in international form: +55 for Brazil
        // plus the digits, so 11987654321 becomes +5511987654321. The picture is saved under
        // uploads with a generated name.
        JSONObject provider = new JSONObject(call("provider/login?email=maria@exemplo.com&password=segredo"));
        assertEquals("+5511987654321", provider.getString("phone"));
        assertTrue(provider.getString("picture").matches(".*/uploads/provider_\\d+_\\d+\\.jpg"));
    }

    @Test
    public void cameraPictureGoesThroughTheCropperIntoTheForm() throws Exception {
        openForm();
        Drawable before = picture();
        takeWithCamera();
        // The cropped camera picture must replace the placeholder.
        assertNotNull(picture());
        assertNotSame(before, picture());
    }

    /** The camera's EXIF orientation 1 (upright) keeps the 40×30 picture as it is, not turned on a guess. */
    @Test
    public void cameraPictureIsTurnedAsItsExifSays() throws Exception {
        openForm();
        click(R.id.btnClickPhoto);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Resolves the output Uri to a file under external_files by its last path segment, so that
        // ExifInterface can open it by path.
        File file = new File(android.os.Environment.getExternalStorageDirectory() + "/external_files/", output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
        // Orientation 1 is EXIF's normal orientation, so the picture must not be rotated: it must
        // stay 40 wide and 30 high rather than swap to 30 by 40.
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop();
        assertEquals(40, picture().getIntrinsicWidth());
        assertEquals(30, picture().getIntrinsicHeight());
    }

    @Test
    public void countryCodeListSetsTheCodeAndThePhoneMask() throws Exception {
        openForm();
        // Before any choice the code is +1.
        assertEquals("+1", text(R.id.tvRegisterCountryCode));
        click(R.id.tvRegisterCountryCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.country_list);
        ((EditText) dialog.findViewById(R.id.country_name)).setText("Argentina");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Picking a row closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("+54", text(R.id.tvRegisterCountryCode));
        type(R.id.etRegisterNumber, "11234567890");
        // Eleven digits under +54 are grouped 3-4-4: 11234567890 becomes (112) 3456-7890.
        assertEquals("(112) 3456-7890", text(R.id.etRegisterNumber));
        chooseCountry("Brazil");
        type(R.id.etRegisterNumber, "1187654321");
        // Ten digits under Brazil give (11) 8765-4321, where eleven gave (11) 98765-4321, so the
        // mask follows both the country and the number of digits.
        assertEquals("(11) 8765-4321", text(R.id.etRegisterNumber));
    }

    @Test
    public void termsLinkShowsTheTermsPageAndTheLabelTicksTheBox() throws Exception {
        openForm();
        click(R.id.tvterms);
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms text loads into the dialog asynchronously; the title arriving is the signal
        // that the page loaded.
        waitFor(() -> "Termos de uso".equals(((TextView) terms.findViewById(R.id.tvtitle)).getText().toString()));
        assertTrue(terms.isShowing());
        // The label is clicked, not the box, and it must still tick ckbterms.
        click(R.id.tvreadandaccept);
        assertTrue(((CheckBox) activity.findViewById(R.id.ckbterms)).isChecked());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "es")
    public void inSpanishTheTermsLinkAndLabelWorkToo() throws Exception {
        openForm();
        click(R.id.tvterms2);
        Dialog terms = ShadowDialog.getLatestDialog();
        waitFor(() -> "Termos de uso".equals(((TextView) terms.findViewById(R.id.tvtitle)).getText().toString()));
        click(R.id.tvreadandaccept2);
        assertTrue(((CheckBox) activity.findViewById(R.id.ckbterms2)).isChecked());
    }

    @Test
    public void skippedReferralOpensTheSignInForm() throws Exception {
        register("pedro@exemplo.com");
        waitFor(() -> shown(AppConstants.REFERRAL_FRAGMENT));
        // Skipping leads to the sign-in form, and the new account then signs in with its password.
        click(R.id.btnSkip);
        waitFor(() -> shown("loginFragment"));
        signIn("pedro@exemplo.com", "segredo");
    }

    @Test
    public void invalidOrBlankReferralCodeKeepsTheReferralScreen() throws Exception {
        register("ana@exemplo.com");
        waitFor(() -> shown(AppConstants.REFERRAL_FRAGMENT));
        click(R.id.btnRefSubmit);
        // Read right after the click without a wait, so a blank code is refused before anything is
        // sent.
        assertEquals(string(R.string.text_blank_ref_code), ShadowToast.getTextOfLatestToast());
        type(R.id.etRefCode, "NINGUEM99");
        click(R.id.btnRefSubmit);
        // An unknown code shows the error panel, and the referral screen stays.
        waitFor(() -> activity.findViewById(R.id.llErrorMsg).getVisibility() == View.VISIBLE);
        assertTrue(shown(AppConstants.REFERRAL_FRAGMENT));
    }

    @Test
    public void withoutReferralInTheSettingsTheSignInFormFollowsDirectly() throws Exception {
        // Restarts the server with the referral field off, so a successful submit goes straight to
        // the sign-in form.
        serverWithoutReferral();
        register("rui@exemplo.com");
        waitFor(() -> shown("loginFragment"));
        assertFalse(shown(AppConstants.REFERRAL_FRAGMENT));
        signIn("rui@exemplo.com", "segredo");
    }

    @Test
    public void socialAccountRegistersWithItsIdInsteadOfAPassword() throws Exception {
        serverWithoutReferral();
        // The account the Google button will report; no provider has its id g-4242 yet, so the
        // button opens the prefilled form.
        standin.SocialAccount.signIn("g-4242", "Lia", "Costa", "lia@exemplo.com", HOST + "uploads/lia.png");
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor(() -> nextActivity() != null);
            activity = Robolectric.buildActivity(RegisterActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            click(R.id.btnLoginGplus);
            waitFor(() -> shown("registerFragment"));
            assertEquals("lia@exemplo.com", text(R.id.etRegisterEmail));
            // A social registration hides the password field; the account's id takes its place.
            assertEquals(View.GONE, activity.findViewById(R.id.etRegisterPassword).getVisibility());
            // The form sends the account's picture from the image loader's cache.
            waitFor(() -> new com.androidquery.AQuery(activity).getCachedFile(HOST + "uploads/lia.png") != null);
            // Only the first name is typed; the last name and email stay as the account filled
            // them.
            type(R.id.etRegisterFName, "Lia");
            chooseCountry("Brazil");
            type(R.id.etRegisterNumber, "21987650000");
            type(R.id.etRegisterZipCode, "01310100");
            waitFor(() -> text(R.id.etRegisterCity).length() > 0);
            type(R.id.etRegisterNumberEnd, "10");
            type(R.id.etRegisterTaxiNo, "LIA1234");
            type(R.id.etRegisterBrand, "VW");
            type(R.id.etRegisterModel, "Gol");
            // Clicking the type Carro ticks all its categories, which meets the type check in one
            // click.
            node("Carro").performClick();
            click(R.id.tvreadandaccept);
            click(R.id.tvRegisterSubmit);
            waitFor(() -> shown("loginFragment"));
            // Signing in with login_by and the social id, without a password, proves the provider
            // was stored under g-4242.
            JSONObject provider = new JSONObject(call("provider/login?login_by=google&social_unique_id=g-4242"));
            assertTrue(provider.getBoolean("success"));
            assertTrue(provider.getString("picture").matches(".*/uploads/provider_\\d+_\\d+\\.jpg"));
            // The same button now finds the provider and goes on to the map.
            click(R.id.btnLoginGplus);
            waitFor(() -> nextActivity() == MapActivity.class);
        } finally {
            // Cleared in finally, because this class has no @After hook resetting the static
            // account.
            standin.SocialAccount.current = null;
        }
    }

    // ---------------------------------------------------------------- rules and branches

    /** Each check of the form, tried with the field left empty and with an invalid value, the rest valid. */
    @Test
    public void everyValidationMessage() throws Exception {
        openForm();
        fillForm("maria@exemplo.com", "11987654321");
        // Everything but the picture is valid, so the first refusal is the missing image.
        click(R.id.tvRegisterSubmit);
        assertEquals(string(R.string.error_empty_image), ShadowToast.getTextOfLatestToast());
        pickFromGallery();
        // Each row holds a field id, a value that breaks that field and the expected message; the
        // rest of the form stays valid, so only that check can fire. Five passwords are too short,
        // and eight phone digits fall short of the number limit.
        Object[][] rows = {
                {R.id.etRegisterFName, "", R.string.error_empty_fname},
                {R.id.etRegisterLName, "", R.string.error_empty_lname},
                {R.id.etRegisterEmail, "", R.string.error_empty_email},
                {R.id.etRegisterEmail, "maria@exemplo", R.string.error_valid_email},
                {R.id.etRegisterPassword, "", R.string.error_empty_reg_password},
                {R.id.etRegisterPassword, "12345", R.string.error_valid_password},
                {R.id.etRegisterNumber, "", R.string.error_empty_number},
                {R.id.etRegisterNumber, "11987654", R.string.text_enter_number_limit},
                {R.id.etRegisterTaxiNo, "", R.string.error_empty_taxi_no},
                {R.id.etRegisterBrand, "", R.string.error_empty_brand},
                {R.id.etRegisterModel, "", R.string.error_empty_model},
                {R.id.etRegisterAddress, "", R.string.error_empty_address},
                {R.id.etRegisterNumberEnd, "", R.string.error_empty_address_number},
                {R.id.etRegisterZipCode, "", R.string.error_empty_zipcode},
        };
        for (Object[] row : rows) {
            int id = (Integer) row[0];
            // The field's current valid text, mask included, is saved and restored after the row,
            // so the next row starts from a valid form.
            String good = text(id);
            type(id, (String) row[1]);
            click(R.id.tvRegisterSubmit);
            // The field's resource entry name is the assertion message, so a failure names the
            // field.
            assertEquals(activity.getResources().getResourceEntryName(id), string((Integer) row[2]), ShadowToast.getTextOfLatestToast());
            type(id, good);
        }
        // Unticking Comum leaves no category chosen, which the type check refuses.
        node("Comum").performClick();
        click(R.id.tvRegisterSubmit);
        assertEquals(string(R.string.error_empty_type), ShadowToast.getTextOfLatestToast());
        node("Comum").performClick();
        // Comum is ticked again, and a second click on the label unticks the terms box, so only
        // the terms check fails.
        click(R.id.tvreadandaccept);
        click(R.id.tvRegisterSubmit);
        assertEquals(string(R.string.error_empty_terms), ShadowToast.getTextOfLatestToast());
    }

    /** A server listing no service types leaves the form without the types tree; submitting still validates. */
    @Test
    public void withoutServiceTypesSubmitStillValidates() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> nextActivity() != null);
        // Clearing the static formFields after the splash screen and before the sign-in screen is
        // built gives the form no types tree.
        RegisterActivity.formFields.clear();
        activity = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        click(R.id.btnLoginNotRegistered);
        waitFor(() -> shown("registerFragment"));
        click(R.id.tvRegisterSubmit);
        assertEquals(string(R.string.error_empty_image), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the form on screen.
        assertTrue(shown("registerFragment"));
    }

    /** The server's refusals: a phone already used has its own message; others show the server's. */
    @Test
    public void serverRefusalsKeepTheForm() throws Exception {
        openForm();
        pickFromGallery();
        // The server refuses this phone number as already used, and the form shows its own
        // resource message for that case.
        fillForm("maria@exemplo.com", "11999990000");
        click(R.id.tvRegisterSubmit);
        // String.valueOf keeps the check from throwing while no toast has been shown.
        waitFor(() -> string(R.string.number_already_registered).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        type(R.id.etRegisterNumber, "11987654321");
        // Phone fixed and email switched to the existing account's, so the next refusal is the
        // server's email message.
        type(R.id.etRegisterEmail, "motorista@exemplo.com");
        click(R.id.tvRegisterSubmit);
        // contains, not equals: the server's text may appear anywhere in the toast.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("O email já está em uso."));
        assertTrue(shown("registerFragment"));
    }

    @Test
    public void withoutNetworkNeitherTheFormNorTheZipCodeIsSent() throws Exception {
        openForm();
        pickFromGallery();
        fillForm("maria@exemplo.com", "11987654321");
        shadowOf(((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        click(R.id.tvRegisterSubmit);
        // Submit is refused at once with the no-internet toast.
        assertEquals(string(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
        type(R.id.etRegisterZipCode, "20040020");
        // Typing eight zip digits while offline triggers the lookup's own, different no-internet
        // message.
        assertEquals(string(R.string.dialog_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(shown("registerFragment"));
    }

    /** All children checked checks the type; some leave it as it was; none clears it; the type checks them all. */
    @Test
    public void categoryTreeParentRule() throws Exception {
        openForm();
        // Carro is the type; Comum and Executivo are its categories.
        CheckBox car = node("Carro"), common = node("Comum"), executive = node("Executivo");
        // With only Comum ticked, Carro stays clear; with both ticked it is checked; with only
        // Executivo it stays checked; with none it is cleared.
        common.performClick();
        assertFalse(car.isChecked());
        executive.performClick();
        assertTrue(car.isChecked());
        common.performClick();
        assertTrue(car.isChecked());
        executive.performClick();
        assertFalse(car.isChecked());
        // Clicking the type ticks every category, and clicking it again clears them all.
        car.performClick();
        assertTrue(common.isChecked() && executive.isChecked());
        car.performClick();
        assertFalse(common.isChecked() || executive.isChecked());
    }

    /** Typed digit by digit the zip code takes its mask; eight digits fill the address; an unknown one fills nothing. */
    @Test
    public void zipCodeFillsTheAddress() throws Exception {
        openForm();
        EditText zip = activity.findViewById(R.id.etRegisterZipCode);
        // Appended digit by digit so the mask is applied as when typing: seven digits show as
        // 20.040-02.
        for (char c : "2004002".toCharArray()) zip.append(String.valueOf(c));
        assertEquals("20.040-02", text(R.id.etRegisterZipCode));
        // The eighth digit completes 20.040-020 and starts the address lookup.
        zip.append("0");
        assertEquals("20.040-020", text(R.id.etRegisterZipCode));
        waitFor(() -> text(R.id.etRegisterCity).length() > 0);
        assertEquals("Avenida Rio Branco", text(R.id.etRegisterAddress));
        assertEquals("Centro", text(R.id.etRegisterNeighborhood));
        assertEquals("Rio de Janeiro", text(R.id.etRegisterCity));
        assertEquals("RJ", text(R.id.etRegisterState));
        assertEquals("Brasil", text(R.id.etRegisterCountry));
        assertEquals(string(R.string.text_zip_ok), ShadowToast.getTextOfLatestToast());
        // A filled address moves focus to the house number field.
        assertTrue(activity.findViewById(R.id.etRegisterNumberEnd).isFocused());
        // The city is cleared first, so an empty city after the failed lookup shows that nothing
        // was filled.
        type(R.id.etRegisterCity, "");
        int toasts = ShadowToast.shownToastCount();
        // The server fails the lookup for this unknown code, and the form shows the generic server
        // error.
        type(R.id.etRegisterZipCode, "99999999");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(string(R.string.error_volley_server), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.etRegisterCity));
    }

    /** An upload sends the file as it is, and answers once on the main thread, also when the file is missing. */
    @Test
    public void uploadSendsTheFileAsItIsAndAnswersOnceOnTheMainThread() throws Exception {
        // A bare Activity hosts the uploader, so the upload runs apart from the form.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Signs in the known provider to get a valid id and token for the update call.
        JSONObject login = new JSONObject(call("provider/login?email=motorista%40exemplo.com&password=123456&login_by=manual"));
        File file = new File(host.getCacheDir(), "photo.png");
        Files.writeString(file.toPath(), "picture bytes");
        // Thread-safe lists, because the callback may run on another thread; each answer also
        // records whether it came on the main looper.
        java.util.List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.List<Boolean> onMain = new java.util.concurrent.CopyOnWriteArrayList<>();
        library.net.ResultCallback callback = (result, id) -> {
            results.add(String.valueOf(result));
            onMain.add(android.os.Looper.myLooper() == android.os.Looper.getMainLooper());
        };
        // LinkedHashMap keeps insertion order; the url entry names the endpoint and picture holds
        // a file path.
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        params.put("url", HOST + "provider/update");
        params.put("id", login.getString("id"));
        params.put("token", login.getString("token"));
        params.put("picture", file.getPath());
        // Constructing the uploader is enough to send; nothing else is called on it.
        new library.net.MultipartUploader(host, params, 1, callback);
        waitFor(() -> results.size() == 1);
        // The reply gives the stored picture's URL; fetching it and getting the written text back
        // shows the bytes were sent unchanged.
        assertEquals("picture bytes", call(new JSONObject(results.get(0)).getString("picture").substring(HOST.length())));
        // Same parameters, but the picture path names a file that was never written.
        params.put("picture", new File(host.getCacheDir(), "missing.png").getPath());
        new library.net.MultipartUploader(host, params, 1, callback);
        // Waits for a second answer that arrived on the main thread.
        waitFor(() -> results.size() > 1 && onMain.get(onMain.size() - 1));
        // Exactly two answers in total: the missing file gives one callback, not none and not two.
        assertEquals(2, results.size());
        // Recorded as the empty string, so the callback got an empty result; a null result would
        // have been recorded as "null".
        assertEquals("", results.get(1));
        assertTrue(onMain.get(1));
    }
}

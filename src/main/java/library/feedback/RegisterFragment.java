/*
 * Runs a provider sign-up screen that gathers personal, vehicle and address details, a profile
 * picture and the chosen service types, checks them, and posts them as one multipart request. The
 * fields can be typed by hand, or filled from a Facebook Graph profile, a Google Plus person or
 * the fragment arguments, and a zip lookup fills in the address. A picture goes from the camera or
 * gallery through onActivityResult into MediaStore, then to a crop screen whose result sets
 * photoPath. Server replies come back in onResult, keyed by request code: 1 for registration, 69
 * for the zip lookup and 16 for vehicle types. onCreate must run before onCreateView, and
 * onActivityCreated before any click, because together they build the preferences, parser, popup
 * and image loader that later calls use.
 */
package library.feedback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.soundcloud.android.crop.Crop;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import library.MainActivity;
import library.RegisterActivity;
import library.SplashActivity;
import library.adapter.SelectableHeaderBinder;
import library.adapter.SelectableItemBinder;
import library.base.BaseRegisterActivity;
import library.model.Address;
import library.model.MaskWatcher;
import library.model.ServiceCategory;
import library.net.MapRequest;
import library.net.MultipartUploader;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppConstants;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.util.DoneActionListener;
import library.util.LocationHelper;
import library.util.TermsDialog;
import library.widget.MyFontButton;
import library.widget.MyFontEdittextView;
import library.widget.MyFontTextView;
import library.widget.MyFontTextViewMedium;

import org.json.JSONObject;

/**
 * Receives its own view clicks, Google client connection events, trim-memory calls and the
 * ResultCallback replies of its Volley and multipart requests. Activity requests are started
 * through the inherited registerActivity, tagged "registerFragment".
 */
public class RegisterFragment extends BaseRegisterActivity implements
        ComponentCallbacks2, View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    /**
     * The location takePhoto asks the camera to write to, read back when result 113 arrives. It is
     * a FileProvider content address on API 24 and up, and a plain file address below that.
     */
    private Uri photoUri = null;
    private ImageView profileImage;
    private com.androidquery.AQuery imageLoader;
    private com.androidquery.callback.ImageOptions imageOptions;
    private PopupWindow popupWindow;
    private MyFontTextView popupMessage;
    private MyFontEdittextView firstNameField;
    private MyFontEdittextView lastNameField;
    private MyFontEdittextView phoneField, addressField;
    private MyFontEdittextView emailField;
    private MyFontEdittextView passwordField;
    private TextView passwordLabel;
    private ImageView passwordIcon;
    private MyFontTextViewMedium countryCodeView;
    /**
     * Holds "manual", "facebook" or "google". sendRegistration uses it to choose between the full
     * form with password and registerSocial. submitRegistration uses it to decide whether a
     * picture is compulsory.
     */
    private String loginType = "manual";
    /**
     * Id of the chosen social profile, sent as social_unique_id once carriage returns and line
     * feeds are stripped.
     */
    private String socialId;
    /**
     * Rebuilt for every outgoing request, whether zip lookup or registration, and dropped in
     * onTrimMemory when the UI is hidden.
     */
    private HashMap<String, String> params;
    private ResponseParser registerService;
    /**
     * Remote picture of a social sign-up, or null when the profile has none. submitRegistration
     * turns it into photoPath through the image loader's file cache.
     */
    private String pictureUrl;
    private GoogleApiClient googleApiClient;
    /**
     * googleRequested becomes true only after the Google button is tapped, so earlier connection
     * failures are just stored. googleResolving stays true while a resolution screen is open, so
     * onConnectionFailed ignores new failures until result 0 comes back.
     */
    private boolean googleRequested, googleResolving;
    /**
     * Last failure kept by onConnectionFailed, so that resolveGoogleConnection can start its
     * resolution intent.
     */
    private ConnectionResult connectionResult;
    private LinearLayout treeTypesLayout;

    private ArrayAdapter<String> countryAdapter;
    private ArrayList<String> countryCodes;
    private String countryName;
    /**
     * Gallery picture decoded in branch 112. It is recycled in onDestroy and on
     * TRIM_MEMORY_UI_HIDDEN.
     */
    private Bitmap photoBitmap;
    /**
     * Local file sent as the picture part. It stays null until a crop result or a cached social
     * picture sets it, and a manual sign-up is refused while it is null.
     */
    private String photoPath = null;
    private RequestQueue requestQueue;
    private ImageButton facebookButton, googlePlusButton;
    private AppPreferences appPreferences;
    private final String tag = "RegisterFragment";

    private MyFontEdittextView zipCodeField, modelField, taxiNoField,
            brandField;
    private MyFontEdittextView addressNumberField, neighborhoodField,
            complementField, cityField, stateField, countryField;
    private CheckBox termsCheckBox;
    private MyFontButton emailInfoButton, modelInfoButton, taxiNoInfoButton;
    private TextWatcher phoneWatcher;

    /**
     * Taken from the last known location in onActivityCreated. If none is known these stay null,
     * and because they are joined with an empty string the request then carries the text "null".
     */
    Double latitude;
    Double longitude;
    Location location;
    /**
     * Tree of service types with their categories. It stays null when showVehicleTypes finds no
     * types, which the submit click handles.
     */
    com.unnamed.b.atv.view.AndroidTreeView typePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container,
                false);

        profileImage = (ImageView) rootView.findViewById(R.id.ivRegisterProfile);

        addressField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterAddress);
        addressNumberField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterNumberEnd);
        complementField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterComplement);
        neighborhoodField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterNeighborhood);
        cityField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterCity);
        stateField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterState);
        countryField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterCountry);
        emailField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterEmail);
        firstNameField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterFName);
        lastNameField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterLName);
        phoneField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterNumber);
        passwordField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterPassword);
        zipCodeField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterZipCode);
        modelField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterModel);
        taxiNoField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterTaxiNo);
        brandField = (MyFontEdittextView) rootView.findViewById(R.id.etRegisterBrand);
        passwordLabel = (TextView) rootView.findViewById(R.id.tvRegisterPassword);
        passwordIcon = (ImageView) rootView.findViewById(R.id.ivRegisterPassword);
        countryCodeView = (MyFontTextViewMedium) rootView.findViewById(R.id.tvRegisterCountryCode);
        emailInfoButton = (MyFontButton) rootView.findViewById(R.id.btnRegisterEmailInfo);
        modelInfoButton = (MyFontButton) rootView.findViewById(R.id.btnRegisterModelInfo);
        taxiNoInfoButton = (MyFontButton) rootView.findViewById(R.id.btnRegisterTaxiNoInfo);

        facebookButton = (ImageButton) rootView.findViewById(R.id.btnRegisterFb);
        googlePlusButton = (ImageButton) rootView.findViewById(R.id.btnRegisterGplus);
        ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.btnClickPhoto);
        ImageButton galleryButton = (ImageButton) rootView.findViewById(R.id.btnPhotoFromGalary);
        LinearLayout linterms_es = (LinearLayout) rootView.findViewById(R.id.term_es);
        LinearLayout linterms = (LinearLayout) rootView.findViewById(R.id.term);

        LinearLayout linsocial = (LinearLayout) rootView.findViewById(R.id.llRegisterSocial);

        TextView readAndAcceptTextView, termstextview;

        // The social-login row is hidden when the stored setting is 0. appPreferences is already
        // set here because onCreate runs before onCreateView.
        if (appPreferences.getSocialLogin() == 0){
            linsocial.setVisibility(View.GONE);
        } else{
            linsocial.setVisibility(View.VISIBLE);
        }

        // A Spanish locale gets a second terms row with its own ids. termsCheckBox points at
        // whichever row is visible, so the submit check reads the box the user actually sees.
        if (Locale.getDefault().getLanguage().equals("es")){
            linterms_es.setVisibility(View.VISIBLE);
            linterms.setVisibility(View.GONE);

            readAndAcceptTextView = (TextView) rootView.findViewById(R.id.tvreadandaccept2);
            termstextview = (TextView) rootView.findViewById(R.id.tvterms2);
            termsCheckBox = (CheckBox) rootView.findViewById(R.id.ckbterms2);

        }else{
            linterms_es.setVisibility(View.GONE);
            linterms.setVisibility(View.VISIBLE);

            readAndAcceptTextView = (TextView) rootView.findViewById(R.id.tvreadandaccept);
            termstextview = (TextView) rootView.findViewById(R.id.tvterms);
            termsCheckBox = (CheckBox) rootView.findViewById(R.id.ckbterms);

        }

        // Lets a long address wrap across up to four lines instead of scrolling sideways, with
        // DoneActionListener handling the keyboard action.
        addressField.setHorizontallyScrolling(false);
        addressField.setMaxLines(4);
        addressField.setOnEditorActionListener(new DoneActionListener());

        // The leading space keeps the terms link apart from the "read and accept" text beside it.
        termstextview.setText(String.format(" %s", getString(R.string.terms)));

        countryCodeView.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        emailInfoButton.setOnClickListener(this);
        modelInfoButton.setOnClickListener(this);
        taxiNoInfoButton.setOnClickListener(this);

        readAndAcceptTextView.setOnClickListener(this);
        termstextview.setOnClickListener(this);
        rootView.findViewById(R.id.btnRegisterFb).setOnClickListener(this);
        rootView.findViewById(R.id.btnRegisterGplus).setOnClickListener(this);
        rootView.findViewById(R.id.tvRegisterSubmit).setOnClickListener(this);
        treeTypesLayout = (LinearLayout) rootView.findViewById(R.id.lltreetypes);

        // Formats the zip code in place. Each user edit causes two onTextChanged calls: the first
        // builds the masked text and calls setText, and the second, flagged by zipFormatting, only
        // records the digits and may start the lookup.
        zipCodeField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only digits are kept before the mask is applied. For example, "12.34" becomes
                // "1234".
                String cleanString = s.toString();
                cleanString = cleanString.replaceAll("[^\\d]", "");
                StringBuilder zipCodeStringBuilder = new StringBuilder();
                if (!zipFormatting) {
                    // Apply the zip mask; the change made by setText is skipped on the next call
                    int index = 0;
                    for (char placeholder : zipMask.toCharArray()) {
                        // Separators are added only while the digit count grows. When deleting,
                        // the loop takes the else branch at every separator, so the result is
                        // plain digits; going from "12345678" to "1234567" gives "1234567" with no
                        // dots or dashes.
                        if (placeholder != '#' && cleanString.length() > previousZip.length()) {
                            zipCodeStringBuilder.append(placeholder);
                        } else {
                            // charAt throws once the digits run out, and that ends the loop.
                            // Tracing "123" after "12": '1', '2', '.', '3', then the next '#'
                            // throws, giving "12.3".
                            try {
                                zipCodeStringBuilder.append(cleanString.charAt(index));
                                index++;
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                    // The flag is set before setText because setText calls this watcher again
                    // straight away, and that nested call must take the else branch instead of
                    // masking a second time.
                    zipFormatting = true;
                    zipCodeField.setText(zipCodeStringBuilder.toString());
                    zipCodeField.setSelection(zipCodeStringBuilder.length());
                } else {
                    // Eight digits make a full zip code. For example, "12.345-678" cleans to
                    // "12345678", length 8, which starts fetchAddressByZip. Storing previousZip
                    // lets the next edit tell typing (more digits) from deleting.
                    if (cleanString.length() > 7) {
                        fetchAddressByZip(cleanString);
                    }
                    previousZip = cleanString;
                    zipFormatting = false;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Register a callback to facebook
        LoginManager.getInstance().registerCallback(registerActivity.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        Log.i("FACEBOOK", "Cancel");
                        if (isAdded())
                            Toast.makeText(registerActivity,
                                    getString(R.string.toast_facebook_login_failed),
                                    Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i("FACEBOOK", "Error");
                        if (isAdded())
                            Toast.makeText(registerActivity, e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("FACEBOOK", "Login OK");
                        // The progress dialog opens only while the fragment is attached. The Graph
                        // callback in handleFacebookLogin dismisses it.
                        if (isAdded())
                            AppUtils.showProgressDialog(
                                    registerActivity,
                                    getString(R.string.text_getting_info_facebook),
                                    true);
                        // Runs even when the fragment is detached, so the profile request still
                        // goes out.
                        handleFacebookLogin(loginResult);
                    }
                });
        return rootView;
    }

    /**
     * zipMask drives the zip watcher: each '#' takes one digit, and every other character is a
     * separator. previousZip holds the digits from the last edit, so growth can be detected.
     */
    String zipMask = "##.###-###", previousZip = "";
    /**
     * JSON of the selected tree nodes, set by the submit click. The empty string means nothing was
     * selected, and submitRegistration rejects it.
     */
    String serviceType = "";
    /**
     * True between the watcher's own setText and the nested callback that setText causes.
     */
    boolean zipFormatting;

    @Override
    public void onDestroy() {
        // Frees the gallery bitmap's pixels at once and closes any progress dialog still open from
        // a pending request.
        super.onDestroy();
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        AppUtils.dismissProgressDialog();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The device country named in English, for example "Brazil" on a pt-BR device.
        // onActivityCreated looks for it inside the country-code entries to preselect a dialling
        // code.
        countryName = Locale.getDefault().getDisplayCountry(new Locale("en", "US"));
        requestQueue = Volley.newRequestQueue(registerActivity);
        loginType = "manual";

        // Requests the Plus login scope, so that onConnected can read the account name and the
        // current person.
        Scope googleScope = new Scope("https://www.googleapis.com/auth/plus.login");

        // The client is only built here. It connects when the Google button is tapped, and
        // reconnects after a resolution or a suspension.
        googleApiClient = new GoogleApiClient.Builder(registerActivity)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(googleScope).build();

        // requireNonNull throws if the fragment is not yet attached. This needs onCreate to run
        // after attach, which the lifecycle guarantees.
        appPreferences = new AppPreferences(Objects.requireNonNull(getContext()));
        // Asks for the camera, storage, location and accounts permissions up front, so that the
        // picture buttons and the location read later usually find them granted.
        requestPermissions();

    }


    // Method to handle results logins social networks
    private void handleFacebookLogin(LoginResult loginResult) {
        // Requests the signed-in user's own Graph profile with the fresh access token. The
        // callback fills the form on the main thread.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Closes the dialog opened in onSuccess, whatever the reply holds.
                        AppUtils.dismissProgressDialog();
                        AppLog.log("ResultFacebook", "My profile id = " + object.optString("id"));
                        // Both social buttons are turned off once one profile has filled the form,
                        // so a second provider cannot overwrite it.
                        facebookButton.setEnabled(false);
                        googlePlusButton.setEnabled(false);
                        emailField.setText(object.optString("email"));
                        firstNameField.setText(object.optString("first_name"));
                        lastNameField.setText(object.optString("last_name"));
                        socialId = object.optString("id");
                        loginType = "facebook";
                        // Hiding the password field is what later marks the form as social:
                        // submitRegistration skips the password check and reads the cached picture
                        // when passwordField is GONE.
                        passwordLabel.setVisibility(View.GONE);
                        passwordIcon.setVisibility(View.GONE);
                        passwordField.setVisibility(View.GONE);
                        // The picture address is built from the profile id, with type=large.
                        // Without an id there is no picture, and pictureUrl is cleared so that no
                        // cached file is looked up.
                        if(!TextUtils.isEmpty(object.optString("id"))){
                            pictureUrl = "https://graph.facebook.com/"+object.optString("id")+"/picture?type=large";
                            ((com.androidquery.AQuery) imageLoader
                                    .id(profileImage)).image(
                                    "https://graph.facebook.com/"+object.optString("id")+"/picture?type=large",
                                    imageOptions);
                        } else {
                            pictureUrl = null;
                        }
                    }
                });
        // Only these fields are fetched. The email is present only if the user granted the email
        // permission asked for in onClick.
        Bundle aDefParams = new Bundle();
        aDefParams
                .putString("fields", "id,name,link,email,first_name,last_name");
        request.setParameters(aDefParams);
        request.executeAsync();
    }

    // Method to open the referral screen after registration
    private void openReferral(String id, String token) {
        // Passes the new provider id and the stored token to the referral screen, which replaces
        // this one without keeping it on the back stack.
        ReferralFragment referralFragment = new ReferralFragment();
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("id", id);
        referralFragment.setArguments(args);
        registerActivity.showFragment(referralFragment, false, AppConstants.REFERRAL_FRAGMENT, false);
    }

    /**
     * Toggles the info popup below the given view
     */
    public void showPopup(View anchorView, String title) {

        // Toggles the popup. A second tap on any info button closes it instead of moving it.
        // popupWindow and popupMessage are created in onActivityCreated.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(anchorView);
            popupMessage.setText(title);
        }
    }



    private void updatePhoneMask(){

        // Clears the number and removes the old watcher before adding the new one. Without this,
        // two masks would rewrite the same text, and digits typed under one country's mask would
        // stay under another's.
        phoneField.setText("");
        phoneField.removeTextChangedListener(phoneWatcher);


        // The mask is chosen by the dialling code shown, for example "+55" for the Brazil mask.
        // Any other code gets a plain twelve-digit mask.
        switch (countryCodeView.getText().toString()) {
            case "+55"://brazil
                phoneWatcher = MaskWatcher.create(
                        "(##) ####?-####", phoneField, true, true);
                phoneField.addTextChangedListener(phoneWatcher);
                break;
            case "+54":
                phoneWatcher = MaskWatcher.create(
                        "(###) ####-####", phoneField, false, true);
                phoneField.addTextChangedListener(phoneWatcher);
                break;
            case "+1":
                phoneWatcher = MaskWatcher.create("(###) ###-####",
                        phoneField, false, true);
                phoneField.addTextChangedListener(phoneWatcher);
                break;
            default:
                phoneWatcher = MaskWatcher.create("############",
                        phoneField, false, false);
                phoneField.addTextChangedListener(phoneWatcher);
                break;
        }


    }

    // Method to do user registration
    private void submitRegistration() {

        // Keeps only the digits of the masked phone. For example, "(11) 9876-5432" gives
        // "1198765432", ten digits, which passes the nine-digit minimum below.
        String phoneMask = phoneField.getText().toString().replaceAll("\\D+","");


        // Only a manual sign-up requires a chosen picture. A social sign-up may pass with no
        // picture at all.
        if (photoPath == null && loginType.equalsIgnoreCase("manual")) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_empty_image),
                    registerActivity);
            return;
        }
        // For a social sign-up, the remote picture already downloaded by the image loader is used
        // as the local file to upload.
        if (passwordField.getVisibility() == View.GONE) {
            if (!TextUtils.isEmpty(pictureUrl)) {
                photoPath = null;
                photoPath = imageLoader.getCachedFile(
                        pictureUrl).getPath();
            }
        }
        // Checks run in a fixed order, and only the first failure is shown as a toast. Nothing is
        // sent until every check passes.
        if (firstNameField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_empty_fname),
                    registerActivity);
        } else if (lastNameField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_empty_lname),
                    registerActivity);

        } else if (emailField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_empty_email),
                    registerActivity);

        } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_valid_email),
                    registerActivity);
        } else if (passwordField.getVisibility() == View.VISIBLE
                && passwordField.getText().length() < 6) {
            if (passwordField.getText().length() == 0)
                AppUtils.showToast(
                        getResources().getString(
                                R.string.error_empty_reg_password),
                        registerActivity);
            else if (passwordField.getText().length() < 6)
                AppUtils.showToast(
                        getResources().getString(
                                R.string.error_valid_password),
                        registerActivity);

        } else if (phoneMask.length() == 0) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_empty_number),
                    registerActivity);

        } else if (phoneMask.length() < 9) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.text_enter_number_limit),
                    registerActivity);

        } else if (serviceType.equals("")) {
            AppUtils.showToast(
                    getResources().getString(
                            R.string.error_empty_type),
                    registerActivity);

        } else if (taxiNoField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_taxi_no),
                    registerActivity);

        } else if (brandField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_brand),
                    registerActivity);

        } else if (modelField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_model),
                    registerActivity);

        } else if (zipCodeField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_zipcode),
                    registerActivity);

        } else if (addressField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_address),
                    registerActivity);

        } else if (addressNumberField.getText().length() == 0) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_address_number),
                    registerActivity);

        } else if (!termsCheckBox.isChecked()) {
            AppUtils.showToast(
                    getResources().getString(R.string.error_empty_terms),
                    registerActivity);

        } else {
           // Only reached when every check has passed. The stored loginType and socialId choose
           // between the manual and the social request.
           sendRegistration(loginType, socialId);
        }
    }

    /**
     * Resolve google connection
     */
    private void resolveGoogleConnection() {
        // Does nothing if the failure has no resolution. Otherwise it opens the resolution screen
        // with request code 0, which onActivityResult handles by reconnecting.
        if (connectionResult.hasResolution()) {
            try {
                googleResolving = true;
                if(connectionResult.getResolution() != null){
                    registerActivity
                            .startIntentSenderForResultWithTag(connectionResult
                                            .getResolution().getIntentSender(), 0, null, 0, 0,
                                    0,"registerFragment");
                }
            } catch (IntentSender.SendIntentException e) {
                googleResolving = false;
                googleApiClient.connect();
            }
        }
    }

    /*
     * To pick photo from gallery
     *
     */
    private void pickPhotoFromGallery() {

        // Does nothing when the fragment is detached. The gallery opens only if the camera and
        // both storage permissions are granted.
        if(getContext() != null){
            if ((ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                if (!registerActivity.isFinishing()) {
                    // Picks from the shared external image collection. The chosen content address
                    // comes back in branch 112 of onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    registerActivity.startActivityForResultWithTag(intent, 112, "registerFragment");
                }
            }else{
                // Asks again for all permissions and explains why, leaving the user to tap the
                // button once more after granting them.
                requestPermissions();
                AppUtils.showToast(
                        getResources()
                                .getString(
                                        R.string.please_permission_photo),
                        registerActivity);
                return;
            }
        }


    }

    /**
     *To take photo
     */
    private void takePhoto() {

        if(getContext() != null){
            if ((ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                // The current time in milliseconds names the file, so every capture gets a new
                // name.
                final Calendar c = Calendar.getInstance();
                File file = null;
                // On API 24 and up, the picture goes under the external_files folder, which the
                // FileProvider entry named by app_name_file_provider is expected to expose. The
                // folder is created before the file below.
                if (Build.VERSION.SDK_INT >= 24){
                    file = new File(Environment.getExternalStorageDirectory() + "/external_files/", c.getTimeInMillis() + ".jpg");
                } else {
                    file = new File(Environment.getExternalStorageDirectory(), c.getTimeInMillis() + ".jpg");
                }
                File direct = new File(Environment.getExternalStorageDirectory(), "external_files");
                if(!direct.exists()){
                    direct.mkdirs();
                }
                // An existing file with the same name is deleted and created again, so the camera
                // always writes into an empty file.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    file.delete();
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Intent intentPicture = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // From API 24 on, the camera app receives a FileProvider content address with read
                // permission, because plain file addresses cannot be shared there.
                if (Build.VERSION.SDK_INT >= 24) {
                    photoUri = FileProvider.getUriForFile(
                            Objects.requireNonNull(getContext()),
                            getString(R.string.app_name_file_provider), file);
                    intentPicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    photoUri = Uri.fromFile(file);
                }

                // EXTRA_OUTPUT makes the camera write the full picture to photoUri. Result 113
                // then reads it from there instead of from the returned intent.
                intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                registerActivity
                        .startActivityForResultWithTag(intentPicture,
                                113, "registerFragment");
            } else {

                requestPermissions();
                AppUtils.showToast(
                        getResources()
                                .getString(
                                        R.string.please_permission_photo),
                        registerActivity);
                return;
            }
        }

    }

    private void showRegisterSuccess() {
        AlertDialog.Builder dialog;

        // The Material light alert theme is used on Lollipop and later. Older versions fall back
        // to the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(getContext());
        }

        dialog.setTitle(getString(R.string.register_success));
        dialog.setMessage(getString(R.string.toast_register_success_pifou));
        dialog.setPositiveButton(
                getString(R.string.text_exit_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });

        // The dialog is shown only while the host activity is alive and not finishing, because
        // showing it on a finishing window would fail.
        if (getActivity() != null && !getActivity().isFinishing()) dialog.show();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap;
        // Code 0 is the Google resolution started in resolveGoogleConnection. A cancelled
        // resolution clears googleRequested so that later failures are not resolved automatically.
        // Either way, the client connects again unless it is already connecting.
        if (requestCode == 0) {

            if (resultCode != RegisterActivity.RESULT_OK) {
                googleRequested = false;
                AppUtils.dismissProgressDialog();
            }

            googleResolving = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }


        } else if (requestCode == 113) {// when taking photo from camera

            // Camera branch. It decodes the captured picture, rewrites the file, inserts a rotated
            // copy into MediaStore, and crops that copy.
            if (photoUri != null) {

                String picturePath = photoUri.getPath();
                if (picturePath != null && picturePath.length() > 0) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // outWidth is still 0 here, because nothing has been decoded yet. So dpi
                        // is 0/480 + 0.5 = 0.5, the cast gives 0, and scale becomes 1: the picture
                        // is decoded at full size.
                        float dpi = (float) options.outWidth / 480 + 0.5f;

                        int scale = (int) dpi;
                        if (scale == 0) {
                            scale = 1;
                        }

                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;

                        File f;

                        // From API N on, photoUri is a content address, so the pixels are read
                        // through the content resolver. The EXIF file is found again under
                        // external_files using the name getPathFromUri returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            InputStream is = Objects.requireNonNull(getActivity()).getContentResolver().openInputStream(photoUri);
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            if (is != null) is.close();
                            // The picture takePhoto had the camera write: <external storage>/external_files/<name>.
                            final String path = Environment.getExternalStorageDirectory() + "/external_files/" + getPathFromUri(photoUri);
                            f = new File(path);
                        } else {
                            bitmap = BitmapFactory.decodeFile(picturePath, options);
                            f = new File(picturePath);
                        }

                        // Stays 0 when the file is missing or has no orientation tag. rotateBitmap
                        // handles 0 in its default branch.
                        int rotation = 0;

                        // Read the EXIF orientation so the picture can be rotated upright
                        try {
                            if (f.exists()) {
                                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                                rotation = exif.getAttributeInt("Orientation", 0);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // The file is written before rotateBitmap because rotateBitmap recycles
                        // its source whenever it builds a new bitmap. Compressing afterwards would
                        // touch freed pixels.
                        if (bitmap != null) {
                            // Opened only now: opening truncates the file whose EXIF is read above.
                            FileOutputStream out = new FileOutputStream(f);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                out.flush();
                            } finally {
                                out.close();
                            }
                            Bitmap rotatedBitmap = rotateBitmap(bitmap, rotation);
                            final Calendar c = Calendar.getInstance();
                            // insertImage returns the new image's content address as text, or null
                            // if MediaStore refused it. Only a non-null address goes on to
                            // cropping.
                            String fileUri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), rotatedBitmap, c.getTimeInMillis() + ".jpg", null);

                            // Tags the host so that the crop result is routed to this screen.
                            registerActivity.setFragmentTag("registerFragment");

                            if (fileUri != null) {
                                startCrop(Uri.parse(fileUri));
                            } else {
                                AppUtils.showToast(getResources().getString(
                                        R.string.toast_unable_to_selct_image), getActivity());
                            }
                        }
                    } catch (OutOfMemoryError | IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(registerActivity, registerActivity.getResources().getString(
                        R.string.toast_unable_to_selct_image), Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 6709){
            AppLog.log("RegisterFragment", "Crop photo on activity result");
            handleCropResult(resultCode, data);

        } else if(requestCode == 203){

                // Reads the crop screen's result. When the result is OK, the cropped picture's
                // path becomes photoPath and is previewed at once.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == RegisterActivity.RESULT_OK) {
                    Uri base = result.getUri();
                    photoPath = getPathFromUri(base);
                    profileImage.setImageURI(base);
                } else if (resultCode == 404) {
                    // resultCode 404 marks a crop error, and the error's text is shown.
                    Toast.makeText(registerActivity, (CharSequence) result.getError(), Toast.LENGTH_SHORT).show();
                }

        } else if (requestCode == 112) { // when taking
            // picture from Gallery
            if (data != null) {

                Uri imageUri = data.getData();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                    // pixels are allocated.
                    options.inJustDecodeBounds = true;

                    String stringPath = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri selectedImage = imageUri;
                        final String path = Objects.requireNonNull(getContext()).getFilesDir().getPath() + getPathFromUri(selectedImage);
                        BitmapFactory.decodeFile(path, options);

                    } else {
                        stringPath = getPathFromUri(imageUri);
                        BitmapFactory.decodeFile(stringPath, options);
                    }


                    // The sample size is width/480, rounded to the nearest whole number, with a
                    // minimum of 1. For example, 1920 px gives 4.5, which casts to 4 and decodes
                    // at a quarter size. 600 px gives 1.75, which casts to 1. 200 px gives 0.92,
                    // which casts to 0 and is raised to 1.
                    float dpi = (float) options.outWidth / 480 + 0.5f;
                    int scale = (int) dpi;
                    if (scale == 0) {
                        scale = 1;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (imageUri != null) {
                            InputStream is = Objects.requireNonNull(getActivity()).getContentResolver().openInputStream(imageUri);
                            photoBitmap = BitmapFactory.decodeStream(is,
                                    null, options);
                            if (is != null) is.close();
                        }
                    } else {

                        photoBitmap = BitmapFactory.decodeFile(stringPath,
                                options);
                    }


                    if (photoBitmap != null) {
                        // Copies the decoded bitmap at the same size with no transform, before
                        // handing it to MediaStore.
                        photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), null, true);

                        final Calendar c = Calendar.getInstance();
                        // The gallery picture is re-inserted under a new timestamp name, and that
                        // new entry is what the crop screen edits.
                        String fileUri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photoBitmap, c.getTimeInMillis() + ".jpg", null);
                        if (fileUri != null) {
                            startCrop(Uri.parse(fileUri));
                        } else {
                            AppUtils.showToast(getResources().getString(
                                    R.string.toast_unable_to_selct_image), getActivity());

                        }

                    }
                } catch (OutOfMemoryError | IOException e) {
                    e.printStackTrace();

                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(
                        R.string.toast_unable_to_selct_image), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void handleCropResult(int resultCode, Intent result) {
        // -1 is Activity.RESULT_OK. On API 24 and up, the cropped output is passed to
        // savePhotoToGallery. Below that, its file path becomes photoPath. The preview is updated
        // in both cases.
        if (resultCode == -1) {
            if (Build.VERSION.SDK_INT >= 24){
                savePhotoToGallery(Crop.getOutput(result));

            } else {
                String stringPath;
                stringPath = getPathFromUri(Crop.getOutput(result));
                photoPath = stringPath;
            }

            profileImage.setImageURI(Crop.getOutput(result));

        } else if (resultCode == 404) {
            Toast.makeText(this.registerActivity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the crop screen from the host activity, so its result reaches the host first.
     * setFragmentTag and the host's routing bring it back here.
     */
    private void startCrop(Uri uri){
        CropImage.activity(uri).start(registerActivity);
    }

    /**
     * Save photo to gallery in API 24 or higher
     */
    private void savePhotoToGallery(Uri uri) {

        Bitmap bitmap;

        String picturePath = uri.getPath();
        if (picturePath != null && picturePath.length() > 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // As in the camera branch, nothing has been decoded yet, so outWidth is 0. dpi
                // becomes 0.5, and scale ends as 1.
                float dpi = (float) options.outWidth / 480 + 0.5f;

                int scale = (int) dpi;
                if (scale == 0) {
                    scale = 1;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;

                InputStream is = registerActivity.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is, null, options);
                if (is != null) is.close();

                // The file is placed by joining the app's private files folder with the path
                // getPathFromUri returns for the cropped address. EXIF is read only if that file
                // exists.
                final String path = registerActivity.getBaseContext().getFilesDir().getPath() + getPathFromUri(uri);
                File f = new File(path);
                int rotation = 0;

                // Read the EXIF orientation so the picture can be rotated upright
                try {
                    if (f.exists()) {
                        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                        rotation = exif.getAttributeInt("Orientation", 0);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Compressing comes before rotateBitmap for the same reason as in the camera
                // branch: a new rotated bitmap recycles the source.
                if (bitmap != null) {
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        out.flush();
                    } finally {
                        out.close();
                    }
                    Bitmap rotatedBitmap = rotateBitmap(bitmap, rotation);
                    final Calendar c = Calendar.getInstance();
                    MediaStore.Images.Media.insertImage(registerActivity.getContentResolver(), rotatedBitmap, c.getTimeInMillis() + ".jpg", null);

                }
            } catch (OutOfMemoryError | IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, getActivity());
        AppUtils.dismissProgressDialog();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!googleResolving) {
            connectionResult = result;
            if (googleRequested)
                resolveGoogleConnection();

        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResult(String response, int requestCode) {
        // Registration reply, from MultipartUploader with code 1. The progress dialog is closed
        // first, whatever the outcome.
        if (requestCode == 1) {
            AppUtils.dismissProgressDialog();
            AppLog.log("RegisterFragment", "response :" + response);
            if (registerService.isSuccessful(response)) {

                // Stores the returned user before the referral id and the token are read, because
                // openReferral takes the token from preferences.
                registerService.parseUserAndStore(response);
                String providerId = registerService.parseReferralId(response);

                // A stored referral setting of 0 sends the user to the login screen. Any other
                // value opens the referral screen with the new id.
                int referral = new AppPreferences(Objects.requireNonNull(getActivity()))
                        .getProviderReferral();
                Log.i("referral", "RegisterFragment getProviderReferral = " + referral);
                // Saves the typed password. For a social sign-up the field is hidden, so this
                // stores whatever text the field still holds.
                new AppPreferences(getActivity()).putPassword(passwordField.getText().toString());

                if (referral == 0) {
                    showRegisterSuccess();
                    registerActivity.showFragment(new LoginFragment(), false, "loginFragment", false);

                } else {
                    showRegisterSuccess();
                    openReferral(providerId, new AppPreferences(registerActivity).getToken());
                }

                // Clears the temporary sign-up data in preferences once registration has
                // succeeded.
                new AppPreferences(getActivity()).putTempData(null);

            } else {
                // The phone errors are recognised by matching the server text in Portuguese and in
                // English, and then shown in the app's own language.
                if (new ResponseParser(getActivity()).parseErrorMessage(response).contains("Número de Telefone já utilizado.")
                        || new ResponseParser(getActivity()).parseErrorMessage(response).contains("Phone number already used.")) {

                    if(getContext() == null) return;

                    String error = getContext().getResources().getString(R.string.number_already_registered);
                    AppUtils.showToast(error, getActivity());
                }else if(new ResponseParser(getActivity()).parseErrorMessage(response).contains("Número de Telefone Inválido")
                || new ResponseParser(getActivity()).parseErrorMessage(response).contains("Invalid Phone Number")){

                    if(getContext() == null) return;

                    String error = getContext().getResources().getString(R.string.number_invalid);
                    AppUtils.showToast(error, getActivity());
                } else if (new ResponseParser(getActivity()).parseErrorCode(response) == 401) {
                    AppUtils.showToast(new ResponseParser(getActivity())
                            .parseErrorMessage(response), getActivity());
                } else {

                    // Any other non-zero code goes to the generic HTTP error toast. A code of 0
                    // shows nothing.
                    if (new ResponseParser(getActivity()).parseErrorCode(response) != 0) {
                        AppUtils.showHttpError(new ResponseParser(getActivity())
                                .parseErrorCode(response), getActivity());
                    }

                }

            }

        } else if (requestCode == 69) {

            try {
                Address address = registerService.parseAddress(response);
                // Only a non-empty reply fills the fields. The country is always set to "Brasil",
                // and focus moves to the house number field, which the lookup cannot supply.
                if (!response.equals("")) {
                    addressField.setText(address.getAddress());
                    neighborhoodField.setText(address.getNeighborhood());
                    cityField.setText(address.getCity());
                    stateField.setText(address.getState());
                    countryField.setText("Brasil");
                    addressNumberField.requestFocus();

                    if(getContext() == null) return;
                    AppUtils.showToast(getContext().getString(R.string.text_zip_ok), getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 16) {
            AppLog.log("RegisterFragment", "Vehicle types " + " " + response);

            if (registerService.parseVehicleTypes(response))
                showVehicleTypes();

            AppUtils.dismissProgressDialog();

        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AppUtils.dismissProgressDialog();
        String accountName = Plus.AccountApi.getAccountName(googleApiClient);
        Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
        String personName = currentUser.getDisplayName();
        String imageUrlFinal = currentUser.getImage().getUrl();

        googlePlusButton.setEnabled(false);
        facebookButton.setEnabled(false);

        emailField.setText(accountName);

        // Only the first two space-separated words are used. For example, "Ana Maria Silva" gives
        // first name "Ana" and last name "Maria". A single-word name leaves the last name empty.
        if (personName.contains(" ")) {
            String[] container = personName.split(" ");

            firstNameField.setText(container[0]);
            lastNameField.setText(container[1]);
        } else {
            firstNameField.setText(personName);
        }
        passwordField.setVisibility(View.GONE);
        passwordLabel.setVisibility(View.GONE);
        passwordIcon.setVisibility(View.GONE);
        // Profiles without a picture may return an empty address or the text "null". Both clear
        // pictureUrl so that no cached file is looked up.
        if (TextUtils.isEmpty(imageUrlFinal) || imageUrlFinal.equalsIgnoreCase("null")) {
            pictureUrl = null;
        } else {
            pictureUrl = imageUrlFinal;
            ((com.androidquery.AQuery) imageLoader.id(profileImage)).image(imageUrlFinal,
                    imageOptions);
        }

        // These two values are what sendRegistration later reads to send a google social request.
        socialId = currentUser.getId();
        loginType = "google";
    }



    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects right away after a suspension, so that onConnected fills the form again.
        googleApiClient.connect();
    }

    /**
     * Looks up a zip code. With no network it warns and sends nothing. Otherwise the reply reaches
     * onResult with code 69, and a failure reaches onErrorResponse.
     */
    public void fetchAddressByZip(String zipCode) {
        if (!AppUtils.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_internet), getActivity());
            return;
        }

        params = new HashMap<>();
        // The full address is carried in params under "url". For example, zip 12345678 becomes the
        // zip_host_url resource followed by "v1/cep/12345678".
        params.put("url", getString(R.string.zip_host_url) + "v1/cep/" + zipCode);


        requestQueue.add(new MapRequest(Request.Method.GET, params, 69, this, this));


    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void showVehicleTypes() {

        com.unnamed.b.atv.model.TreeNode root = com.unnamed.b.atv.model.TreeNode.root();

        // The type list is filled elsewhere. When it is missing, the splash screen is opened and
        // no tree is built.
        if ( RegisterActivity.formFields == null) {
            Intent i = new Intent(getActivity(),
                    SplashActivity.class);
            Objects.requireNonNull(getActivity()).startActivity(i);

            return;
        }


        if ( RegisterActivity.formFields.size() > 0) {
            for (int j = 0; j < RegisterActivity.formFields.size(); j++) {

                // Each type node keeps only the icon's file name. For example, "a/b/car.png" gives
                // "car.png", and an icon with no slash keeps its full text, because lastIndexOf
                // gives -1 and adding 1 starts at 0.
                com.unnamed.b.atv.model.TreeNode type = new com.unnamed.b.atv.model.TreeNode(
                        new SelectableItemBinder.SelectableNode(RegisterActivity.formFields.get(j).getId(),
                                RegisterActivity.formFields.get(j).getIcon().substring(RegisterActivity.formFields.get(j).getIcon().lastIndexOf("/")+1),
                                RegisterActivity.formFields.get(j).getName(), "type",0))
                        .setViewHolder(new SelectableHeaderBinder(getActivity()));

                type.setSelectable(true);

                // Each category node carries its parent type's id as its last value, so the JSON
                // sent at submit links every category to its type.
                for(int k =0; k<RegisterActivity.formFields.get(j).getCategories().size(); k++){
                    type.addChildren(new com.unnamed.b.atv.model.TreeNode[]{new com.unnamed.b.atv.model.TreeNode(
                            new SelectableItemBinder.SelectableNode(((ServiceCategory) RegisterActivity.formFields.get(j).getCategories().get(k)).getId(),
                                    "",
                                    ((ServiceCategory) RegisterActivity.formFields.get(j).getCategories().get(k)).getName(),"category",RegisterActivity.formFields.get(j).getId()))
                            .setViewHolder(new SelectableItemBinder(getActivity()))});
                }
                // No parent node is added when the type list is empty. In that case typePicker
                // stays null.
                root.addChild(type);

            }

            // Selection mode lets the submit click collect every ticked node with
            // getSelectedValues. expandAll below shows the categories without extra taps.
            typePicker = new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), root);
            typePicker.setDefaultAnimation(true);
            typePicker.setUse2dScroll(false);
            typePicker.setSelectionModeEnabled(true);
            typePicker.setUseAutoToggle(true);
            if (treeTypesLayout != null) {
                treeTypesLayout.addView(typePicker.getView());
            }

            typePicker.expandAll();
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.registerActivity.supportActionBar.show();
        this.registerActivity.showTitle(getResources().getString(R.string.text_register));
        this.registerActivity.setMenuImageRes(R.drawable.close_payment);
        this.registerActivity.menuButton.setOnClickListener(this);
        this.registerActivity.infoButton.setVisibility(View.VISIBLE);
        this.registerActivity.infoButton.setOnClickListener(this);
        this.registerActivity.notificationButton.setVisibility(View.GONE);
        // The parser is created only here. onResult and the country-code list both depend on it.
        this.registerService = new ResponseParser(this.registerActivity);

        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this.registerActivity).inflate(R.layout.popup_notification_window, null);
        this.popupMessage = (MyFontTextView) relativeLayout.findViewById(R.id.tvPopupMsg);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both sides. A background drawable together
        // with outside touches lets a tap outside close the popup.
        this.popupWindow = new PopupWindow(relativeLayout, -2, -2);
        relativeLayout.setOnClickListener(this);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.imageLoader =  new com.androidquery.AQuery(this.registerActivity);
        this.imageOptions = new com.androidquery.callback.ImageOptions();
        // Caching, a 200 px target width and the user placeholder as fallback apply to every
        // remote profile picture this screen loads.
        this.imageOptions.fileCache = true;
        this.imageOptions.memCache = true;
        this.imageOptions.targetWidth = 200;
        this.imageOptions.fallback = R.drawable.user;

        // Entries start with a dialling code followed by a space. For example, "+55 Brazil"
        // matches countryName "Brazil" and shows "+55". If several entries match, the last one
        // wins.
        this.countryCodes = this.registerService.loadCountryCodes();
        for (int i = 0; i < this.countryCodes.size(); i++) {
            if (this.countryCodes.get(i).contains(this.countryName)) {
                this.countryCodeView.setText(this.countryCodes.get(i).substring(0, this.countryCodes.get(i).indexOf(" ")));
            }
        }
        // When the device country matches no entry, the first entry's code is used, so the phone
        // mask always has a code to work from.
        if (TextUtils.isEmpty(this.countryCodeView.getText())) {
            this.countryCodeView.setText(this.countryCodes.get(0).substring(0, this.countryCodes.get(0).indexOf(" ")));
        }

        // The mask must be chosen after the code is set, because updatePhoneMask reads
        // countryCodeView.
        updatePhoneMask();
        showVehicleTypes();

        if (this.getActivity() == null || !AppUtils.hasPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions();
        }

        // latitude and longitude stay null when no last location is known.
        location = LocationHelper.getLastKnownLocation(getContext());
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        if (getArguments() != null) {
            // Arguments without a type make requireNonNull throw. The google and facebook cases
            // fill the same fields and lock social mode as the live social callbacks do.
            if (Objects.requireNonNull(getArguments().getString("type")).equalsIgnoreCase("google")) {
                facebookButton.setEnabled(false);
                googlePlusButton.setEnabled(false);

                firstNameField.setText(getArguments().getString("first_name"));
                lastNameField.setText(getArguments().getString("last_name"));
                emailField.setText(getArguments().getString("email"));
                passwordField.setVisibility(View.GONE);
                passwordLabel.setVisibility(View.GONE);
                passwordIcon.setVisibility(View.GONE);
                socialId = getArguments().getString("social_unique_id");
                loginType = "google";


                // The picture is loaded only when the argument is neither empty nor the text
                // "null".
                if (TextUtils.isEmpty(getArguments().getString("picture")) || Objects.requireNonNull(getArguments().getString("picture")).equalsIgnoreCase("null")) {
                    pictureUrl = null;
                } else {
                    pictureUrl = getArguments().getString("picture");

                    ((com.androidquery.AQuery) imageLoader.id(profileImage)).image(pictureUrl, imageOptions);

                }

            } else if (Objects.requireNonNull(getArguments().getString("type")).equalsIgnoreCase("facebook")) {
                facebookButton.setEnabled(false);
                googlePlusButton.setEnabled(false);

                firstNameField.setText(getArguments().getString("first_name"));
                lastNameField.setText(getArguments().getString("last_name"));
                emailField.setText(getArguments().getString("email"));
                passwordField.setVisibility(View.GONE);
                passwordLabel.setVisibility(View.GONE);
                passwordIcon.setVisibility(View.GONE);
                pictureUrl = getArguments().getString("picture");
                loginType = "facebook";


                socialId = getArguments().getString("social_unique_id");
                // For facebook arguments, the picture is kept only when a social id is present,
                // matching the live Graph flow.
                if (TextUtils.isEmpty(socialId)) {
                    pictureUrl = null;
                } else {
                    pictureUrl = getArguments().getString("picture");

                    ((com.androidquery.AQuery) imageLoader.id(profileImage)).image(pictureUrl, imageOptions);

                }

            }
        }
    }

    @Override
    public void onStop() {
        // Disconnects so the client does not stay connected in the background. A later tap on the
        // Google button connects it again.
        super.onStop();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onClick(View view) {
        // Every clickable view on this screen, plus the host's info and menu buttons, is routed
        // through this single switch by id.
        switch (view.getId()) {

            case R.id.tvreadandaccept:
            case R.id.tvreadandaccept2:
                //terms and conditions
                termsCheckBox.performClick();

                break;
            case R.id.tvterms:
            case R.id.tvterms2:
                //view terms and conditions
                new TermsDialog(getContext(), 1).show();

                break;

            case R.id.tvRegisterCountryCode:

                // Opens a searchable list of country codes. Picking one updates the shown code and
                // resets the phone mask.
                final String arr[] = new String[countryCodes.size()];
                countryCodes.toArray(arr);
                final Dialog dialog = new Dialog(registerActivity);
                dialog.setContentView(R.layout.countrycode_layout);
                final EditText editText = (EditText) dialog
                        .findViewById(R.id.country_name);
                ListView listView = (ListView) dialog
                        .findViewById(R.id.country_list);
                dialog.setTitle(
                        getResources().getString(
                                R.string.dialog_title_country_codes));
                countryAdapter = new ArrayAdapter<>(
                        registerActivity,
                        android.R.layout.simple_list_item_1,
                        countryCodes);

                listView.setAdapter(countryAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Reads the item from the adapter, not from countryCodes, because the
                        // filter below can change which item sits at a given position.
                        String selectedFromList = parent.getAdapter()
                                .getItem(position).toString();
                        countryCodeView.setText(selectedFromList
                                .substring(0, selectedFromList.indexOf(" ")));
                        editText.setText(selectedFromList);

                        // Changing the country code clears the typed number, because
                        // updatePhoneMask empties the field.
                        updatePhoneMask();

                        dialog.dismiss();
                    }
                });

                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String text = editText.getText().toString();
                        // Filters the list with each keystroke in the search field.
                        countryAdapter.getFilter().filter(text);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                dialog.show();

                break;

            case R.id.btnClickPhoto:

                // To click a photo from camera
                takePhoto();
                break;

            case R.id.btnPhotoFromGalary:

                // To select a photo from Gallery
                pickPhotoFromGallery();
                break;

            case R.id.btnRegisterEmailInfo:

                showPopup(emailInfoButton, getString(R.string.text_regemail_popup));
                break;

            case R.id.btnRegisterModelInfo:
                showPopup(modelInfoButton, getString(R.string.text_regmodelno_popup));

                break;

            case R.id.btnRegisterTaxiNoInfo:
                showPopup(taxiNoInfoButton, getString(R.string.text_regtaxino_popup));

                break;

            case R.id.btnRegisterFb:
                // Clears the previous picture before a new login, so a failed login leaves no old
                // picture to upload.
                pictureUrl = null;
                // Logs out any existing session first, so that the login dialog always runs and
                // onSuccess delivers a fresh token.
                if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(registerActivity,
                        Arrays.asList("public_profile", "email"));

                break;

            case R.id.btnRegisterGplus:
                // Marks the request before connecting. This lets onConnectionFailed start a
                // resolution, for example an account picker, instead of only storing the failure.
                googleRequested = true;
                if (registerActivity != null) {
                    if(googleApiClient != null){
                        if (!googleApiClient.isConnecting()) {
                            if (isAdded())
                                AppUtils.showProgressDialog(registerActivity,
                                        getString(R.string.progress_getting_info),
                                        false);

                            googleApiClient.connect();
                        }
                    }
                }
                break;

            case R.id.tvRegisterSubmit:

                // Without service types the picker was never built, so nothing is selected.
                List<SelectableItemBinder.SelectableNode> ids = typePicker == null ? new ArrayList<SelectableItemBinder.SelectableNode>()
                        : typePicker.getSelectedValues(SelectableItemBinder.SelectableNode.class);
                // serviceType is reset on every submit and set to the JSON of the ticked nodes, so
                // unticking everything makes submitRegistration refuse the form.
                serviceType = "";
                if (ids.size() > 0) {
                    serviceType = new com.google.gson.Gson()
                            .toJson(ids);
                }
                submitRegistration();
                break;

            case R.id.btnActionInfo:

                showPopup(registerActivity.infoButton,
                        getString(R.string.text_regaction_popup));
                break;

            case R.id.btnActionMenu:
                // The menu button closes this screen by popping the back stack, when a fragment
                // manager is available.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }





    /**
     * Turns a bitmap upright for an EXIF orientation value. It returns the same bitmap when
     * nothing changes, or returns a new one and recycles the source. On OutOfMemoryError it
     * returns null and the source is kept.
     */
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        Bitmap dst = null;
        Matrix matrix = new Matrix();
        // EXIF orientation values
        switch (orientation) {
            case 1: // normal
                return src;
            case 2: // flip horizontal
                matrix.setScale(-1, 1);
                break;
            case 3: // rotate 180
                matrix.setRotate(180);
                break;
            case 4: // flip vertical
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5: // transpose
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6: // rotate 90
                matrix.setRotate(90);
                break;
            case 7: // transverse
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8: // rotate 270
                matrix.setRotate(-90);
                break;
            // Reached for 0, which means no orientation tag. A landscape bitmap is turned 90°. A
            // portrait one is turned 270° on API 23 and 90° on API 26, and is returned unchanged
            // on other versions.
            default:
                if (src.getWidth() > src.getHeight()) {
                    matrix.setRotate(90);
                    break;
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    matrix.setRotate(270);
                    break;
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    matrix.setRotate(90);
                    break;
                } else {
                    return src;
                }
        }
        // Once a transform has been chosen, a new filtered bitmap is built and the source
        // recycled. Callers must not use the source after this call unless it was returned.
        try {
            dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            dst = null;
        }

        return dst;
    }


    /**
     * Turns a content address into a file path through the content resolver. With no cursor it
     * returns the address's own path; otherwise it returns the DATA column of the first row.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = registerActivity.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // When the DATA column is absent, the first column is read instead.
            String stringPath = cursor.getString(idx == -1 ? 0 : idx);
            cursor.close();
            return stringPath;
        }
    }


    @Override
    public void onTrimMemory(int amount) {
        switch (amount){
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                if (photoBitmap != null) {
                    photoBitmap.recycle();
                    photoBitmap = null;
                }
                if (params != null) {
                    params.clear();
                    params = null;
                }
                break;

            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;

        }
    }

    @Override
    public void onResume() {
        // Records this screen as the current one in the host's text field and marks the app as in
        // the foreground. onPause marks it as in the background.
        super.onResume();
        registerActivity.text = "registerFragment";
        MainActivity.markForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.markBackground();
    }


    /**
     * Sends the registration once the form has passed its checks. With no network it warns and
     * sends nothing. Otherwise a progress dialog is shown, and onResult with code 1 closes it.
     */
    private void sendRegistration(String loginByType, String socialID){

        if (!AppUtils.isNetworkAvailable(registerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), registerActivity);
            return;
        }

        if(isAdded()) AppUtils.showProgressDialog(this.registerActivity, getResources().getString(R.string.progress_dialog_register), false);

        // Only "manual" takes the full path with password and login_by manual. Any other loginType
        // goes to registerSocial.
        if (loginByType.equals("manual")) {
            AppLog.log(tag, "Simple Register method");
            params = new HashMap<>();
            params.put("url", new ApiEndpoints(registerActivity).registerUrl);
            // The picture part is added only when a path is known, so a form with no picture sends
            // no picture field.
            if (!TextUtils.isEmpty(photoPath) ) {
                params.put("picture", photoPath);
            }
            params.put("first_name", firstNameField.getText().toString());
            params.put("last_name", lastNameField.getText().toString());
            params.put("email", emailField.getText().toString());
            params.put("password", passwordField.getText().toString());
            // The code and digits are joined with no separator. For example, "+55" and "(11)
            // 98765-4321" give "+5511987654321".
            params.put("phone", countryCodeView.getText().toString().trim() + phoneField.getText().toString().replaceAll("\\D+",""));
            params.put("jsontypeservice", serviceType);
            params.put("car_number", taxiNoField.getText().toString().trim());
            params.put("car_brand", brandField.getText().toString().trim());
            params.put("car_model", modelField.getText().toString().trim());
            // The zip code goes out as digits only. For example, "12.345-678" becomes "12345678".
            params.put("zipcode", zipCodeField.getText().toString().replaceAll("\\D+",""));
            params.put("address", addressField.getText().toString());
            params.put("address_number", addressNumberField.getText().toString());
            params.put("address_complements", complementField.getText().toString());
            params.put("address_neighbour", neighborhoodField.getText().toString());
            params.put("address_city", cityField.getText().toString());
            params.put("state", stateField.getText().toString().trim());
            params.put("country", countryField.getText().toString().trim());
            // With no known location these become the text "null", because a null Double joined
            // with a string prints as null.
            params.put("latitude", latitude+"");
            params.put("longitude", longitude+"");
            params.put("device_type", "android");
            params.put("device_token", new AppPreferences(registerActivity).getDeviceToken());
            params.put("login_by", "manual");

            // Building the uploader sends the request. Its reply comes back through onResult with
            // code 1.
            new MultipartUploader(registerActivity, params, 1, this);

        } else {
            // Strips carriage returns and line feeds from the social id before it is sent.
            // socialId must be set by a social flow here, or calling replace would throw.
            registerSocial(socialID.replace("\n", "")
                                   .replace("\r", ""), loginByType);
        }

    }


    /**
     * Builds the same form as the manual path, but without a password, and adds social_unique_id
     * and the provider name in login_by.
     */
    private void registerSocial(String socialUniqueId,String loginBy) {

        AppLog.log(tag, "Register social method");

        params = new HashMap<>();
        params.put("url", new ApiEndpoints(registerActivity).registerUrl);
        params.put("first_name", firstNameField.getText().toString());
        params.put("last_name", lastNameField.getText().toString());
        params.put("email", emailField.getText().toString());
        params.put("phone", countryCodeView.getText().toString().trim() + phoneField.getText().toString().replaceAll("\\D+",""));

        if (!TextUtils.isEmpty(photoPath)) {
            params.put("picture", photoPath);
        }
        params.put("zipcode", zipCodeField.getText().toString().replaceAll("\\D+",""));
        params.put("address", addressField.getText().toString());
        params.put("address_number", addressNumberField.getText().toString());
        params.put("address_complements", complementField.getText().toString());
        params.put("address_neighbour", neighborhoodField.getText().toString());
        params.put("address_city", cityField.getText().toString());
        params.put("state", stateField.getText().toString().trim());
        params.put("country", countryField.getText().toString().trim());
        params.put("car_number", taxiNoField.getText().toString().trim());
        params.put("car_brand", brandField.getText().toString().trim());
        params.put("car_model", modelField.getText().toString().trim());
        params.put("social_unique_id", socialUniqueId);
        params.put("login_by", loginBy);
        params.put("jsontypeservice", serviceType);
        params.put("device_type", "android");
        params.put("device_token", new AppPreferences(registerActivity).getDeviceToken());
        params.put("latitude", latitude+"");
        params.put("longitude", longitude+"");

        new MultipartUploader(registerActivity, params, 1, this);
    }


    /**
     * If any one of the six permissions is missing, all six are requested together with code 79.
     * When all are already granted, nothing is asked.
     */
    public void requestPermissions(){
        if((ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)){
            ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.GET_ACCOUNTS
            }, 79);
        }
    }
}

/*
 * Login screen shown inside the register activity. It signs a user in by email and password, or
 * through Facebook or Google+ by reading the social profile and posting its id to the same login
 * endpoint, and it also sends forgot-password requests. Every request goes through one Volley
 * queue as a MapRequest whose integer tag (2 for login, 17 for password reset) comes back to
 * onResult, which routes the reply. Social profile values are kept in member fields so that, when
 * the server rejects an unknown social id, they can be passed to the register screen. The Google
 * client is built in onCreate, connected only on demand, and disconnected in onStop.
 */
package library.feedback;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;
import java.util.HashMap;

import library.MainActivity;
import library.MapActivity;
import library.RegisterActivity;
import library.base.BaseRegisterActivity;
import library.net.MapRequest;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.widget.MyFontEdittextView;

import org.json.JSONObject;

/**
 * Used as a fragment: registerActivity comes from the base class and provides the Facebook
 * callback manager, the action bar and fragment switching. The class listens for its own clicks,
 * Google connection events and network results.
 */
public class LoginFragment
        extends BaseRegisterActivity
        implements ComponentCallbacks2, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

    //CONSTANTS
    private static final int CANCEL = 0;
    /**
     * Request code for the overlay-permission settings screen; when that screen returns,
     * onActivityResult opens RegisterActivity. CANCEL above is the request code for the Google
     * sign-in resolution.
     */
    private static final int RC_RESOLVE = 78;
    //UI REFERENCES
    private MyFontEdittextView emailField, passwordField, forgetEmailField;
    private ImageButton facebookButton, googlePlusButton;
    //TOOL
    private ResponseParser loginHelper;
    private AppPreferences sessionManager;
    private RequestQueue requestQueue;
    /**
     * Body of the most recent request. Each request builds a new map here, and onTrimMemory drops
     * it when the UI is hidden.
     */
    private HashMap<String, String> params;
    /**
     * Last failed Google connection, kept so startGoogleSignIn can launch its resolution; it is
     * only replaced while no resolution is showing.
     */
    private ConnectionResult connectionResult;
    /**
     * googleResolving stops a second resolution from starting while one is on screen.
     * googleSignInRequested records that the user pressed the Google button, so a failure before
     * that press is only stored and not acted on.
     */
    private GoogleApiClient googleApiClient;
    //FLAG
    private boolean googleResolving, googleSignInRequested;
    //SOCIAL PROFILE INFO
    private String loginType, socialId, firstName, lastName, pictureUrl, email;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The queue is created with the view, so no request can be sent before onCreateView has
        // run.
        requestQueue = Volley.newRequestQueue(registerActivity);
        emailField = (MyFontEdittextView) rootView.findViewById(R.id.etLoginEmail);
        passwordField = (MyFontEdittextView) rootView.findViewById(R.id.etLoginPassword);
        facebookButton = (ImageButton) rootView.findViewById(R.id.btnLoginFb);
        googlePlusButton = (ImageButton) rootView.findViewById(R.id.btnLoginGplus);
        LinearLayout ll_auth = (LinearLayout) rootView.findViewById(R.id.llLoginSocial);

        TextView notRegisteredTextView = (TextView) rootView.findViewById(R.id.btnLoginNotRegistered);
        notRegisteredTextView.setOnClickListener(this);

        // Social fields are reset to empty strings, so a register hand-off made before any profile
        // was read carries empty values.
        loginType = "";
        pictureUrl = "";
        firstName = "";
        lastName = "";
        email = "";
        socialId = "";

        // sessionManager is set in onCreate, which runs before this method. A value of 0 hides the
        // social row but keeps its space (INVISIBLE); any other value shows it.
        int socialLoginEnable = sessionManager.getSocialLoginEnabled();
        if (socialLoginEnable == 0) {
            ll_auth.setVisibility(View.INVISIBLE);
        } else {
            ll_auth.setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.tvLoginForgetPassword).setOnClickListener(this);
        rootView.findViewById(R.id.tvLoginSignin).setOnClickListener(this);
        rootView.findViewById(R.id.btnLoginFb).setOnClickListener(this);
        rootView.findViewById(R.id.btnLoginGplus).setOnClickListener(this);


        // The permission check and overlay prompt run every time the view is built, not only on
        // first launch.
        checkPermissions();


        // The Facebook SDK delivers the login result through the host's callbackManager. Success
        // continues in loginWithFacebook, which fetches the profile.
        LoginManager.getInstance().registerCallback(registerActivity.callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                Log.i("FACEBOOK", "Login OK");
                // getString needs the fragment attached, so the progress text is shown only when
                // isAdded; the profile fetch below starts either way.
                if (isAdded()) {
                    AppUtils.showProgressDialog(registerActivity, LoginFragment.this.getString(R.string.text_getting_info_facebook), true);
                }
                loginWithFacebook(loginResult);
            }

            @Override
            public void onCancel() {
                Log.i("FACEBOOK", "Cancel");
                if (isAdded()) {
                    Toast.makeText(getActivity(), LoginFragment.this.getString(R.string.toast_facebook_login_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(com.facebook.FacebookException error) {
                Log.i("FACEBOOK", "Error");
                if (isAdded()) {
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerActivity.supportActionBar.hide();
        registerActivity.infoButton.setVisibility(View.INVISIBLE);
        // loginHelper is created once the activity exists and is used by onResult to check and
        // parse login replies.
        loginHelper = new ResponseParser(registerActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Scope plusScope = new Scope("https://www.googleapis.com/auth/plus.login");
        // sessionManager has to exist before onCreateView reads the social-login setting.
        this.sessionManager = new AppPreferences(registerActivity);

        // The fragment is its own listener: onConnected reads the Google profile and logs in,
        // while onConnectionFailed stores the result so a resolution can be shown.
        googleApiClient = new GoogleApiClient.Builder(registerActivity)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(plusScope).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still open, so it does not outlive the fragment.
        AppUtils.dismissProgressDialog();
    }

    @Override
    public void onTrimMemory(int level) {
        // At TRIM_MEMORY_UI_HIDDEN only the last request body is released; every other level asks
        // the runtime for a garbage collection.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN: {
                if (params != null) {
                    params.clear();
                    params = null;
                }
                break;
            }
            default: {
                Runtime.getRuntime().gc();
                System.gc();
                break;
            }
        }
    }

    private void loginWithFacebook(final com.facebook.login.LoginResult loginResult) {
        // Graph "me" request made with the new access token. Its callback stores the profile and
        // posts the id to the login endpoint.
        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject fbObject, GraphResponse fbResponse) {
                AppLog.log("ResultFacebook", "My profile id = " + fbObject.optString("id"));
                // Both social buttons stay disabled until the server answers; onResult enables
                // them again when the login fails.
                facebookButton.setEnabled(false);
                googlePlusButton.setEnabled(false);
                loginType = "facebook";
                socialId = fbObject.optString("id");
                firstName = fbObject.optString("first_name");
                lastName = fbObject.optString("last_name");
                // The profile picture URL is built from the Facebook id, not read from the
                // response.
                pictureUrl = "https://graph.facebook.com/" + fbObject.optString("id") + "/picture?type=large";
                email = fbObject.optString("email");
                // optString returns an empty string when a field is missing, so email is "" if the
                // user did not share it.
                socialLogin(fbObject.optString("id"), "facebook", email);
            }
        });

        Bundle parameters = new Bundle();
        // Lists the profile fields to return. id, email, first_name and last_name are read in
        // onCompleted.
        parameters.putString("fields", "id,email,name,link,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shared by Facebook and Google. It posts the social id with login_by set to the provider, and
     * the reply comes back to onResult under tag 2, the same path as manual login.
     */
    private void socialLogin(String id, String loginType, String email) {
        if (!AppUtils.isNetworkAvailable(registerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), registerActivity);
            return;
        }
        // Line breaks are removed from the id before it is sent.
        id = id.replace("\n", "").replace("\r", "");
        AppUtils.showProgressDialog(registerActivity, getResources().getString(R.string.progress_dialog_sign_in), false);
        params = new HashMap<>();
        params.put("url", new ApiEndpoints(registerActivity).loginUrl);
        params.put("social_unique_id", id);
        params.put("device_type", "android");
        params.put("email", email);
        params.put("device_token", new AppPreferences(registerActivity).getDeviceToken());
        params.put("login_by", loginType);

        // Tag 2 is what onResult switches on. The fragment serves as both the result and the error
        // listener.
        requestQueue.add(new MapRequest(Request.Method.POST, params,
                2,
                this, this));
    }

    /**
     * Opens the register screen with no social data; openRegisterWithSocial is the variant that
     * fills in the profile.
     */
    private void openRegister() {
        RegisterFragment nextFragment = new RegisterFragment();
        registerActivity.showFragment(nextFragment, true, "registerFragment", false);
    }

    private void loginManually() {
        if (!AppUtils.isNetworkAvailable(registerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), registerActivity);
            return;
        }

        // The network is checked first, so no dialog is left open when the request is never sent.
        AppUtils.showProgressDialog(registerActivity, getResources().getString(R.string.progress_dialog_sign_in), false);
        params = new HashMap<>();
        params.put("url", new ApiEndpoints(registerActivity).loginUrl);
        params.put("email", emailField.getText().toString());
        params.put("password", passwordField.getText().toString());
        params.put("device_type", "android");
        params.put("device_token", new AppPreferences(registerActivity).getDeviceToken());
        params.put("login_by", "manual");
        // The logged copy drops the password, while params still sends it to the server.
        HashMap<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("password");
        Log.i("signinParameters", new JSONObject(loggedParams).toString());
        requestQueue.add(new MapRequest(Request.Method.POST, params, 2, this, this));
    }

    @Override
    public void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // CANCEL (0) marks the return from the Google resolution. A non-OK result clears the
        // sign-in request so later connection failures do not reopen the resolution. In both cases
        // the flag is cleared and the client connects again.
        if (requestCode == CANCEL) {
            if (responseCode != Activity.RESULT_OK) {
                googleSignInRequested = false;
            }
            googleResolving = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }

        // Return from the overlay settings screen opened by showOverlayPermissionDialog.
        if (requestCode == RC_RESOLVE) {
            startActivity(new Intent(registerActivity, RegisterActivity.class));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While a resolution is showing, new failures are ignored. Otherwise the result is stored,
        // and the resolution starts only if the user has already pressed the Google button.
        if (!googleResolving) {
            connectionResult = result;
            if (googleSignInRequested) {
                startGoogleSignIn();
            }
        }
    }

    /**
     * Does nothing when the stored result has no resolution. The resolution is launched through
     * the host with request code CANCEL and this fragment's tag. If sending fails, the flag is
     * cleared and the client connects again, which can lead back to onConnectionFailed.
     */
    private void startGoogleSignIn() {
        if (connectionResult.hasResolution()) {
            try {
                if (connectionResult.getResolution() != null) {
                    googleResolving = true;
                    registerActivity.startIntentSenderForResultWithTag(connectionResult.getResolution().getIntentSender(), CANCEL, null, 0, 0, 0, "loginFragment");
                }
            } catch (IntentSender.SendIntentException e) {
                googleResolving = false;
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onResult(String responseString, int flag) {
        // The dialog is closed before routing, so every tag closes the dialog its request opened.
        AppUtils.dismissProgressDialog();
        AppLog.log("LoginFragment", responseString);

        switch (flag) {
            case 2:
                Log.i("referrals", "login");
                // On success the map screen starts and the host finishes, which removes the login
                // screen from the back stack.
                if (loginHelper.isSuccessful(responseString)) {
                    Log.i("referrals", "login success");
                    loginHelper.parseLogin(responseString);
                    if (getActivity() != null) {
                        // The password field's text is stored only while the fragment is attached
                        // to an activity.
                        new AppPreferences(getActivity()).putPassword(passwordField.getText().toString());
                    }
                    startActivity(new Intent(registerActivity, MapActivity.class));
                    registerActivity.finish();
                } else {
                    ResponseParser responseParser = new ResponseParser(getActivity());
                    String errorString = responseParser.parseErrorMessage(responseString);
                    // A server error that contains this text is treated as an unknown social id:
                    // an alert is shown and the register screen opens, pre-filled from the stored
                    // social profile.
                    if (errorString.contains("O social unique id selecionado")) {
                        showSocialLoginError();
                        openRegisterWithSocial();
                    } else {
                        AppUtils.showToast(errorString, registerActivity);
                    }

                    // Any failed login enables the social buttons again after they were disabled
                    // during the attempt.
                    facebookButton.setEnabled(true);
                    googlePlusButton.setEnabled(true);
                }
                break;
            case 17:
                AppLog.log("TAG", "forget res:" + responseString);
                // Tag 17 is the forgot-password reply. Both outcomes are reported only as a toast.
                if (new ResponseParser(registerActivity).isPasswordResetSent(responseString)) {
                    AppUtils.showToast(getResources().getString(R.string.toast_forget_password_success), registerActivity);
                } else {
                    AppUtils.showToast(getResources().getString(R.string.toast_forget_password_email_nonexistent), registerActivity);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        AppUtils.showVolleyError(volleyError, getActivity());
        AppUtils.dismissProgressDialog();
    }

    /**
     * onClick has already checked the email and the network before calling this, so no check is
     * repeated here.
     */
    private void sendForgetPasswordRequest() {
        AppUtils.showProgressDialog(registerActivity, getString(R.string.progress_loading), false);
        params = new HashMap<>();
        params.put("url", new ApiEndpoints(registerActivity).forgotPasswordUrl);
        params.put("type", "1");
        params.put("email", forgetEmailField.getText().toString());
        Log.i("forgetPasswordParam", new JSONObject(params).toString());
        requestQueue.add(new MapRequest(Request.Method.POST, params, 17, this, this));
    }

    /**
     * Runs after a Google connect succeeds, started from the button or after a resolution. The
     * profile is stored for a possible register hand-off, and the account name is used as the
     * email.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);

        googlePlusButton.setEnabled(false);
        facebookButton.setEnabled(false);

        // Closes any progress dialog left open before socialLogin opens its own.
        AppUtils.dismissProgressDialog();
        loginType = "google";
        socialId = currentPerson.getId();
        firstName = currentPerson.getName().getGivenName();
        lastName = currentPerson.getName().getFamilyName();
        pictureUrl = currentPerson.getImage().getUrl();
        email = Plus.AccountApi.getAccountName(googleApiClient);
        socialLogin(currentPerson.getId(), "google", email);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Branches that act return at once. Validation branches only set msg and fall through to the
     * single toast at the end; unknown ids return without a toast.
     */
    @Override
    public void onClick(View view) {
        String msg = null;

        switch (view.getId()) {
            case R.id.btnLoginNotRegistered: {
                openRegister();
                return;
            }
            case R.id.tvLoginForgetPassword: {
                showForgetPasswordDialog();
                return;
            }
            case R.id.btnLoginFb: {
                // An existing Facebook session is logged out first, so the login starts a new
                // session instead of reusing the old token.
                if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(registerActivity, Arrays.asList("public_profile", "email"));
                return;
            }
            case R.id.btnLoginGplus: {
                // The flag is set before connecting, so a connection failure starts the resolution
                // straight away in onConnectionFailed.
                googleSignInRequested = true;
                if (!googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
                return;
            }
            case R.id.tvLoginSignin: {
                // Checks run in order: empty email, invalid email, empty password. For example,
                // "abc" with any password gets the invalid-email message.
                if (emailField.getText().length() == 0) {
                    msg = getResources().getString(R.string.error_empty_email);
                } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                    msg = getResources().getString(R.string.error_valid_email);
                } else if (passwordField.getText().length() == 0) {
                    msg = getResources().getString(R.string.error_empty_password);
                } else {
                    loginManually();
                    return;
                }
                break;
            }
            // This button is in the forgot-password dialog, whose listener is set in
            // showForgetPasswordDialog; forgetEmailField is assigned only once that dialog has
            // been opened.
            case R.id.tvForgetSubmit: {
                if (forgetEmailField.getText().length() == 0) {
                    msg = getResources().getString(R.string.error_empty_email);
                } else if (!AppUtils.isValidEmail(forgetEmailField.getText().toString())) {
                    msg = getResources().getString(R.string.error_valid_email);
                } else if (!AppUtils.isNetworkAvailable(registerActivity)) {
                    msg = getResources().getString(R.string.toast_no_internet);
                } else {
                    sendForgetPasswordRequest();
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        AppUtils.showToast(msg, registerActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host's text field records which fragment is showing.
        registerActivity.text = "loginFragment";
        // Paired with markBackground in onPause.
        MainActivity.markForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.markBackground();
    }


    /**
     * A non-cancellable alert whose OK button only closes it. It is shown just before the register
     * screen replaces this one.
     */
    private void showSocialLoginError() {
        if (getActivity() != null) {
            android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            alertDialog
                    .setMessage(getResources().getString(R.string.error_social_login))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.text_exit_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.create().show();
        }
    }

    /**
     * Passes the stored social profile as arguments, under the keys type, social_unique_id,
     * first_name, last_name, picture and email.
     */
    private void openRegisterWithSocial() {
        RegisterFragment nextFragment = new RegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", loginType);
        bundle.putString("social_unique_id", socialId);
        bundle.putString("first_name", firstName);
        bundle.putString("last_name", lastName);
        bundle.putString("picture", pictureUrl);
        bundle.putString("email", email);
        nextFragment.setArguments(bundle);
        registerActivity.showFragment(nextFragment, true, "registerFragment", false);
    }

    /**
     * Each call builds a new dialog and points forgetEmailField at its field. The submit click is
     * handled by this fragment's onClick under tvForgetSubmit.
     */
    private void showForgetPasswordDialog() {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setContentView(R.layout.fragment_forgetpassword);
            dialog.setCancelable(true);
            forgetEmailField = (MyFontEdittextView) dialog.findViewById(R.id.etForgetEmail);
            dialog.findViewById(R.id.tvForgetSubmit).setOnClickListener(this);
            forgetEmailField.requestFocus();
            showKeyboard(forgetEmailField);
            dialog.show();
        }
    }

    /**
     * SHOW_FORCED opens the soft keyboard even though the dialog has not been shown yet.
     */
    public void showKeyboard(View v) {
        if (getActivity() != null) {
            final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only an open client; the next Google button press connects again.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    public void checkPermissions() {
        // If any one of the five permissions is missing, all five are requested together with code
        // 79.
        if (getContext() != null && getActivity() != null && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS}, 79);
        }
        // On API 23 and above the overlay setting is checked on its own and, when it is not
        // allowed, the prompt dialog is shown.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getContext())) {
            showOverlayPermissionDialog();
        }
    }

    /**
     * Yes opens the system overlay settings for this package under RC_RESOLVE; No only closes the
     * dialog.
     */
    public void showOverlayPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder;
        // The Material light alert theme is used on API 21 and above, and the default theme below
        // that.
        if (Build.VERSION.SDK_INT >= 21) {
            alertDialogBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }
        alertDialogBuilder.setTitle(getString(R.string.over_other_apps_title));
        alertDialogBuilder.setMessage(getString(R.string.over_other_apps_message));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(intent, RC_RESOLVE);
                }
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }
}

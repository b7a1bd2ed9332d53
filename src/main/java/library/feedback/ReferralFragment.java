/*
 * Referral-code step of registration: the user enters a code or skips, and either way the screen
 * posts to the apply-referral endpoint with the user id from the fragment arguments and the stored
 * token. skipFlag records which button was used, and it is sent as is_skip and also read back when
 * the reply arrives. A reply tagged 73 that the parser accepts sets the referral status and
 * replaces this screen with the login fragment; a rejected reply shows the error row.
 */
package library.feedback;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;

import java.util.HashMap;

import library.MainActivity;
import library.base.BaseRegisterActivity;
import library.net.MapRequest;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppConstants;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.widget.MyFontEdittextView;

import org.json.JSONObject;

public class ReferralFragment extends BaseRegisterActivity implements ResultCallback {
    //UI References
    private LinearLayout errorLayout;
    private MyFontEdittextView refCodeField;

    //Tool
    private RequestQueue requestQueue;
    private HashMap<String, String> params;

    //Info
    private String token, userId;
    /**
     * 1 after Skip and 0 after Submit. It is set before each request and read both when the
     * request is built and in onResult.
     */
    private int skipFlag = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("referral", "Referral onCreateView");
        registerActivity.setTitle(getString(R.string.text_referral_code));
        registerActivity.notificationButton.setVisibility(View.INVISIBLE);

        View rootView = inflater.inflate(R.layout.ref_code_fragment, container, false);
        refCodeField = (MyFontEdittextView) rootView.findViewById(R.id.etRefCode);
        refCodeField.setEnabled(true);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.llErrorMsg);

        rootView.findViewById(R.id.btnRefSubmit).setOnClickListener(this);
        rootView.findViewById(R.id.btnSkip).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences app = new AppPreferences(registerActivity);
        token = app.getToken();
        // Arguments are required: the user id comes from the "id" key and is sent with every
        // request.
        userId = getArguments().getString("id");

        Log.i("referral", "Referral onCreate " + registerActivity);
        requestQueue = Volley.newRequestQueue(registerActivity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refCodeField is assigned in onCreateView, which runs before this method.
        refCodeField.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRefSubmit: {
                Log.i("onClick", "Submit" + ", id: " + userId);
                // Submit checks for an empty code, then for a network connection, and only then
                // sends.
                if (refCodeField.getText().length() == 0) {
                    AppUtils.showToast(getResources().getString(R.string.text_blank_ref_code), registerActivity);
                } else if (!AppUtils.isNetworkAvailable(registerActivity)) {
                    AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), registerActivity);
                } else {
                    skipFlag = 0;
                    sendReferralCode(true);
                }
                break;
            }
            case R.id.btnSkip: {
                // Skip does no validation or network check. Whatever is in the code field, even
                // empty, is still sent along with is_skip 1.
                skipFlag = 1;
                sendReferralCode(true);
                break;
            }
        }
    }

    @Override
    public void onResult(String responseString, int flag) {
        AppUtils.dismissProgressDialog();
        AppLog.log(AppConstants.LOG_TAG_REFERRAL, "Apply-Referral Response ::: " + responseString);
        switch (flag) {
            case 73:
                // An accepted reply, for either submit or skip, stores referral status 1 and moves
                // on to the login screen.
                if (new ResponseParser(registerActivity).isReferralApplied(responseString)) {
                    new AppPreferences(registerActivity).putReferralStatus(1);
                    // The success toast appears only after a real submit, not after a skip.
                    if (skipFlag != 1)
                        Toast.makeText(registerActivity, getString(R.string.text_referral_valid), Toast.LENGTH_LONG).show();
                    LoginFragment fragment = new LoginFragment();
                    registerActivity.showFragment(fragment, false, "loginFragment", false);
                } else {
                    // The error row is shown on rejection; nothing in this class hides it again.
                    errorLayout.setVisibility(View.VISIBLE);
                    refCodeField.requestFocus();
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

    private void sendReferralCode(boolean showProgressDialog) {
        if (showProgressDialog)
            AppUtils.showProgressDialog(registerActivity, getString(R.string.progress_loading), false);

        params = new HashMap<>();
        params.put("url", new ApiEndpoints(registerActivity).applyReferralUrl);
        params.put("referral_code", refCodeField.getText().toString());
        params.put("id", userId);
        params.put("is_skip", Integer.toString(this.skipFlag));
        // A token that was null in onCreate is read from preferences once more before sending.
        if (token == null) {
            AppPreferences app = new AppPreferences(registerActivity);
            token = app.getToken();
        }
        params.put("token", token);
        // The logged copy leaves out the token, which is still sent in params.
        HashMap<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("token");
        Log.i("referral parameters", new JSONObject(loggedParams).toString());
        // Tag 73 is the case onResult handles; this fragment is both the result and the error
        // listener.
        requestQueue.add(new MapRequest(Request.Method.POST, params, 73, this, this));
    }

    @Override
    public void onResume() {
        // The host's text field is set to the referral tag before super.onResume runs.
        registerActivity.text = AppConstants.REFERRAL_FRAGMENT_TAG;
        super.onResume();
        MainActivity.markForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.markBackground();
    }
}

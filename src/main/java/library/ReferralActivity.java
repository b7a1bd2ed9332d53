/*
 * Fetches the user's referral code and earnings from the server and lets the user share the code.
 * onCreate builds the preferences, the response parser and a Volley queue, then
 * requestReferralCode sends a GET carrying the stored user id and session token, tagged with
 * request type 75. onResult matches that tag, parses the response and fills the code and earnings
 * views. Two share buttons send plain-text intents holding a link built from a package name and
 * the code. A failed request is reported through onErrorResponse, which also closes the progress
 * dialog.
 */
package library;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;

import java.util.HashMap;

import library.base.BaseLocationActivity;
import library.model.ReferralInfo;
import library.net.MapRequest;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppPreferences;
import library.util.AppUtils;

public class ReferralActivity extends BaseLocationActivity implements ComponentCallbacks2, View.OnClickListener,
        ResultCallback {

    private TextView codeView, earnView, extraView;
    private Button shareClientButton, shareProviderButton;
    private RequestQueue requestQueue;
    private HashMap<String, String> requestParams;
    public ResponseParser referralParser;
    public AppPreferences preferences;
    private ReferralInfo referralInfo;

    private void requestReferralCode() {
        // The progress dialog is not cancelable (last argument false) and stays until onResult or
        // onErrorResponse dismisses it.
        AppUtils.showProgressDialog(ReferralActivity.this, getString(R.string.text_getting_ref_code), false);
        getSharedPreferences("userData", 0);
        String authToken = preferences.getUserId();
        String token = preferences.getSessionToken();
        requestParams = new HashMap<>();
        // The id and token are appended as query text; for example, user id 12 and token abc make
        // the URL end in "id=12&token=abc".
        requestParams.put("url", new ApiEndpoints(ReferralActivity.this)
                .referralUrl + "id=" + authToken + "&token=" + token);
        Log.i("referralCode", " request sent");
        // MapRequest takes the URL from the "url" entry of the map and gets this activity as both
        // result and error listener, with 75 as the type echoed back to onResult.
        requestQueue.add(new MapRequest(Request.Method.GET,
                requestParams, 75, ReferralActivity.this, ReferralActivity.this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, ReferralActivity.this);
        AppUtils.dismissProgressDialog();
    }

    @Override
    public void onResult(String response, int requestType) {
        // Dismissed before the switch so the dialog closes even for an unknown request type or a
        // response that fails isSuccessful.
        AppUtils.dismissProgressDialog();
        switch (requestType) {
            case 75:
                Log.i("Refferal response:::::", response);
                // When the server reports failure, nothing is parsed and the views keep their
                // previous text.
                if (referralParser.isSuccessful(response)) {
                    referralInfo = referralParser.parseReferralInfo(response);
                    // onTrimMemory may have dropped the views while the request was pending.
                    if (codeView == null) codeView = (TextView) findViewById(R.id.tvReferralCode);
                    if (earnView == null) earnView = (TextView) findViewById(R.id.tvReferralEarn);
                    codeView.setText(referralInfo.getReferralCode());
                    // The earnings text is the payment_unit string followed directly by the value,
                    // so a unit "X" and earnings 5 show "X5".
                    earnView.setText(getString(R.string.payment_unit) + referralInfo.getEarnings());
                }
                AppUtils.dismissProgressDialog();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActionMenu:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only while an input is accepting text, before going back.
                if (imm.isAcceptingText())
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ref_code_layout);
        showTitle(getString(R.string.text_referral));
        setMenuImage(R.drawable.back);
        hideNotificationButton();
        preferences = new AppPreferences(this);
        referralParser = new ResponseParser(ReferralActivity.this);
        requestQueue = Volley.newRequestQueue(ReferralActivity.this);
        // The request is sent before the views are looked up. Volley delivers the response later
        // on the main thread, after onCreate has assigned codeView and earnView.
        requestReferralCode();

        codeView = (TextView) findViewById(R.id.tvReferralCode);
        earnView = (TextView) findViewById(R.id.tvReferralEarn);
        shareClientButton = (Button) findViewById(R.id.btnShareClient);
        shareProviderButton = (Button) findViewById(R.id.btnShareProvider);

        shareProviderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share until a referral response has arrived.
                if (referralInfo == null) return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The provider share text adds the app name and links to this activity's own
                // package.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_take_look) + " " + getString(R.string.app_name)
                        + " https://play.google.com/store/apps/details?id=" + getPackageName() + getString(R.string.text_take_look_code) + " " + referralInfo.getReferralCode());
                startActivity(Intent.createChooser(intent, getString(R.string.text_share_discount_code)));
            }
        });

        shareClientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share until a referral response has arrived.
                if (referralInfo == null) return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The client share text links to the package name with ".provider" removed, so
                // "a.b.provider" becomes "a.b".
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_take_look) + " https://play.google.com/store/apps/details?id=" + getPackageName().replace(".provider", "") + getString(R.string.text_take_look_code) + " " + referralInfo.getReferralCode());
                startActivity(Intent.createChooser(intent, getString(R.string.text_share_discount_code)));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.markBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.markForeground();
    }

    @Override
    public void onTrimMemory(int level) {
        // Every level except TRIM_MEMORY_UI_HIDDEN only requests garbage collection.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;

            // All of these references are assigned only in onCreate; onResult looks the code and
            // earnings views up again.
            case TRIM_MEMORY_UI_HIDDEN:
                if (codeView != null) {
                    codeView = null;
                }
                if (earnView != null) {
                    earnView = null;
                }
                if (extraView != null) {
                    extraView = null;
                }
                if (shareClientButton != null) {
                    shareClientButton = null;
                }
                if (shareProviderButton != null) {
                    shareProviderButton = null;
                }

                // requestParams is rebuilt on each requestReferralCode call, so clearing it here
                // does not block later requests.
                if (requestParams != null) {
                    requestParams.clear();
                    requestParams = null;
                }
                break;

        }
    }
}

/*
 * Shows the signed-in provider's main screen and routes its server calls. On a fresh start it
 * either opens the request fragment or asks the server for the stored request's status and opens
 * the job or feedback fragment from the answer. A hidden ListView drawer is toggled by the
 * action-menu button and closed by Back; a tapped entry opens another activity or starts a server
 * call whose answer opens MenuDescActivity. Every server call goes through sendRequest with a
 * numeric code (5 status, 14 page, 22 profile), and onResult dispatches on that code after
 * dismissing the progress dialog. Static flags record whether an instance exists and whether it is
 * in the foreground, and can be read without a reference to the activity.
 */
package library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;

import java.util.HashMap;

import library.adapter.DrawerAdapter;
import library.base.BaseLocationActivity;
import library.feedback.ClientRequestFragment;
import library.feedback.FeedbackFragment;
import library.feedback.JobFragment;
import library.gcm.RegistrationIntentService;
import library.model.DrawerMenuItem;
import library.model.ProviderProfile;
import library.model.RequestDetails;
import library.net.MapRequest;
import library.net.ResponseParser;
import library.util.ApiEndpoints;
import library.util.AppPreferences;
import library.util.AppUtils;

/**
 * The screen after sign-in. It hosts the request, job and feedback fragments in content_frame and
 * the drawer that opens the history, referral, profile and information pages.
 */
public class MapActivity extends BaseLocationActivity {
    /**
     * Static, so the value belongs to the process rather than to one instance; in this class only
     * onDriverAction sets it.
     */
    public static boolean pushHandled;
    public static boolean jobScreenVisible;
    public static boolean isRequestRunning;
    public static boolean recreatePending;
    /**
     * Set in onCreate and cleared in onDestroy; read through isActivityRunning.
     */
    private static boolean activityRunning;
    /**
     * Starts true, so the screen counts as background before its first onResume; onResume and
     * onPause flip it together with MainActivity's own marker.
     */
    private static boolean inBackground = true;

    /**
     * Holds the last state dialog so showStateDialog can dismiss it before showing another.
     */
    public Dialog stateDialog;
    private AppPreferences preferences;
    private ResponseParser parser;
    private RequestQueue requestQueue;
    private ListView drawerList;

    public static boolean isActivityRunning() {
        return activityRunning;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        activityRunning = true;
        preferences = new AppPreferences(this);
        parser = new ResponseParser(this);
        // One Volley queue per activity instance; every sendRequest call adds to it.
        requestQueue = Volley.newRequestQueue(this);
        drawerList = (ListView) findViewById(R.id.lvDrawer);
        // The drawer gets entries only when RegisterActivity.formItems is already loaded; without
        // an adapter the list has no rows, so no row can be tapped.
        if (RegisterActivity.formItems != null) {
            drawerList.setAdapter(new DrawerAdapter(this, RegisterActivity.formItems));
        }
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is hidden before the entry opens, so it is closed when the user comes
                // back.
                drawerList.setVisibility(View.GONE);
                openMenuItem(RegisterActivity.formItems.get(position));
            }
        });
        // The extra defaults to false, so the registration service runs only when a caller sets it
        // explicitly.
        if (getIntent().getBooleanExtra("updatePushToken", false)) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
        // A recreated screen keeps its restored fragment. On a fresh one, a stored request id means
        // a job was running: its status picks the screen.
        if (savedInstanceState == null) {
            // -1 means no stored request, and the request screen opens directly. Any other id is
            // looked up with request code 5, and onResult picks the fragment from the answer.
            if (preferences.getRequestId() == -1) {
                showFragment(new ClientRequestFragment(), false, "userRequestFragment", false);
            } else {
                sendRequest(new ApiEndpoints(this).getRequestUrl + "id=" + preferences.getUserId() + "&token="
                        + preferences.getSessionToken() + "&request_id=" + preferences.getRequestId(), 5);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one's extras; the
        // updatePushToken check in onCreate does not run again for it.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
        MainActivity.markForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        MainActivity.markBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityRunning = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnActionMenu) {
            drawerList.setVisibility(drawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // hidden.
        if (drawerList.getVisibility() == View.VISIBLE) {
            drawerList.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void openMenuItem(DrawerMenuItem item) {
        // Negative ids are the fixed entries: -1 fetches the profile (code 22), and -2 and -3 open
        // local activities without a server call. Any other id, including 0, is a server page
        // fetched with code 14. The '?' is added here for pageUrl but not for the profile and
        // status endpoints.
        if (item.getId() == -1) {
            sendRequest(new ApiEndpoints(this).getProviderProfileUrl + "id=" + preferences.getUserId()
                    + "&token=" + preferences.getSessionToken(), 22);
        } else if (item.getId() == -2) {
            startActivity(new Intent(this, HistoryActivity.class));
        } else if (item.getId() == -3) {
            startActivity(new Intent(this, ReferralActivity.class));
        } else {
            sendRequest(new ApiEndpoints(this).pageUrl + "?id=" + item.getId(), 14);
        }
    }

    private void sendRequest(String url, int requestCode) {
        // Opened for every request and dismissed in onResult or onErrorResponse, whichever Volley
        // calls.
        AppUtils.showProgressDialog(this, getString(R.string.progress_loading_bar), false);
        HashMap<String, String> params = new HashMap<>();
        // The URL travels in the params map under "url"; the request code goes with the request so
        // onResult can tell the answers apart.
        params.put("url", url);
        requestQueue.add(new MapRequest(Request.Method.GET, params, requestCode, this, this));
    }

    private void showPage(String title, String content) {
        startActivity(new Intent(this, MenuDescActivity.class).putExtra("title", title).putExtra("content", content));
    }

    @Override
    public void onResult(String response, int requestCode) {
        AppUtils.dismissProgressDialog();
        switch (requestCode) {
            case 5:
                RequestDetails details = parser.parseRequestStatus(response);
                // A null parse counts as status 0. E.g. status 3 opens JobFragment with jobstatus
                // 3, status 5 opens FeedbackFragment, and 0 or 6 clears the stored request and
                // shows the request screen again.
                int status = details == null ? 0 : details.getJobStatus();
                if (status >= 1 && status <= 4) {
                    Bundle args = new Bundle();
                    args.putInt("jobstatus", status);
                    args.putSerializable("requestDetails", details);
                    JobFragment jobFragment = new JobFragment();
                    jobFragment.setArguments(args);
                    showFragment(jobFragment, false, "jobDoneFragment", false);
                } else if (status == 5) {
                    Bundle args = new Bundle();
                    args.putSerializable("requestDetails", details);
                    FeedbackFragment feedbackFragment = new FeedbackFragment();
                    feedbackFragment.setArguments(args);
                    showFragment(feedbackFragment, false, "feedbackFragment", false);
                } else {
                    preferences.clearRequest();
                    showFragment(new ClientRequestFragment(), false, "userRequestFragment", false);
                }
                break;
            case 14:
                // Nothing is shown when the server reports failure; the progress dialog is already
                // gone at this point.
                if (parser.isSuccessful(response)) {
                    DrawerMenuItem page = parser.parseInformation(response);
                    showPage(page.getTitle(), page.getContent());
                }
                break;
            case 22:
                ProviderProfile profile = parser.parseProviderProfile(response);
                if (profile != null) {
                    // The profile page is HTML built by plain concatenation, so a null field
                    // appears as the text "null".
                    showPage(getString(R.string.text_profile), "<img src=\"" + profile.getPicture() + "\" width=\"96\"/>"
                            + "<h3>" + profile.getFirstName() + " " + profile.getLastName() + "</h3><p>"
                            + profile.getEmail() + "<br/>" + profile.getPhone() + "<br/>" + profile.getAddress()
                            + " " + profile.getZipcode() + "<br/>" + profile.getCarModel() + " " + profile.getCarNumber()
                            + "</p><p>" + profile.getBio() + "</p>");
                }
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissProgressDialog();
    }

    /**
     * On error 406: the session-expired dialog, whose button logs out.
     */
    public void onInvalidSession() {
        AppUtils.showSessionExpiredDialog(this);
    }

    public void showState2Dialog() {
        showStateDialog(R.string.text_state_rejected);
    }

    public void showState3Dialog() {
        showStateDialog(R.string.text_state_under_review);
    }

    public void showState4Dialog() {
        showStateDialog(R.string.text_state_suspended);
    }

    private void showStateDialog(int message) {
        // Dismissing a dialog that is still showing keeps at most one state dialog on screen. The
        // new one cannot be cancelled with Back; only its OK button closes it, and that button has
        // no listener.
        if (stateDialog != null && stateDialog.isShowing()) {
            stateDialog.dismiss();
        }
        stateDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(getString(R.string.app_name)).setMessage(getString(message)).setCancelable(false)
                .setPositiveButton(getString(R.string.Ok), null).show();
    }

    /**
     * The provider answered the request or toggled the state: the push is handled and its
     * notification goes.
     */
    public void onDriverAction() {
        pushHandled = true;
        cancelNotifications();
    }

    /**
     * Before a job status is sent: the drawer closes and the request notifications go.
     */
    public void prepareStatusChange() {
        drawerList.setVisibility(View.GONE);
        cancelNotifications();
    }
}

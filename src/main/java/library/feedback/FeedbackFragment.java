/*
 * Shows the summary of a finished request and sends the user's rating and comment for it.
 * onCreateView binds the views and the submit button. onActivityCreated then reads the
 * "requestDetails" argument, loads the client picture, opens the bill dialog, fills in time,
 * distance and name, and keeps the request id. Submitting needs a nonzero rating, then posts the
 * rating through Volley, with this class receiving the reply in onResult or onErrorResponse. Only
 * a successful reply clears the stored request details and swaps in ClientRequestFragment.
 */
package library.feedback;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;

import java.text.DecimalFormat;
import java.util.HashMap;

import library.MainActivity;
import library.MapActivity;
import library.base.BaseMapActivity;
import library.model.RequestDetails;
import library.net.MapRequest;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppLog;
import library.util.AppUtils;
import library.util.DoneActionListener;
import library.widget.MyFontEdittextView;
import library.widget.MyFontTextView;

import org.json.JSONObject;

/**
 * Implements ComponentCallbacks2 for onTrimMemory and ResultCallback for the reply. This instance
 * is passed to MapRequest twice, so both the result and the Volley error come back here.
 */
@SuppressWarnings("ResourceType")
public class FeedbackFragment extends BaseMapActivity implements
        ComponentCallbacks2, ResultCallback {
    private MyFontTextView distanceText, timeText, clientName;
    private ImageView providerImage;
    private RatingBar ratingBar;
    private MyFontEdittextView commentInput;
    /**
     * Set in onActivityCreated from the request argument and sent as "request_id" when the rating
     * is submitted.
     */
    private int requestId;
    private RequestQueue requestQueue;
    /**
     * True when assertions are off for this class, which makes the null check on the request
     * argument a no-op.
     */
    private static final boolean assertionsDisabled = !FeedbackFragment.class
            .desiredAssertionStatus();
    /**
     * Rebuilt on every submit and dropped in onTrimMemory when the UI is hidden.
     */
    private HashMap<String, String> requestParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback,
                container, false);
        requestQueue = Volley.newRequestQueue(mapActivity);
        commentInput = (MyFontEdittextView) rootView
                .findViewById(R.id.etFeedbackComment);
        // Turning off horizontal scrolling lets the comment wrap onto up to four lines instead of
        // staying on one scrolling line.
        commentInput.setHorizontallyScrolling(false);
        commentInput.setMaxLines(4);
        commentInput.setOnEditorActionListener(new DoneActionListener());
        timeText = (MyFontTextView) rootView.findViewById(R.id.tvFeedBackTime);
        distanceText = (MyFontTextView) rootView
                .findViewById(R.id.tvFeedbackDistance);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingFeedback);
        providerImage = (ImageView) rootView
                .findViewById(R.id.ivFeedbackproviderImage);
        clientName = (MyFontTextView) rootView.findViewById(R.id.tvClientName);
        mapActivity.showTitle(getResources()
                .getString(R.string.text_feedback));
        MapActivity.isRequestRunning = false;
        // Routes the tap to onClick below, which checks the rating before anything is sent.
        rootView.findViewById(R.id.tvFeedbackSubmit).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        com.androidquery.AQuery imageManager = new com.androidquery.AQuery(mapActivity);
        RequestDetails request = null;
        // Without arguments the request stays null and the default user drawable is shown.
        if (getArguments() != null) {
            request = (RequestDetails) getArguments().getSerializable(
                    "requestDetails");
        }
        if (request != null && !TextUtils.isEmpty(request.getClientPicture())) {
            ((com.androidquery.AQuery) imageManager.id(providerImage))
                    .image(request.getClientPicture());
        } else {
            ((com.androidquery.AQuery) imageManager.id(providerImage)).image(
                    R.drawable.user);
        }
        // Throws only when assertions are enabled and no request was passed.
        if (!assertionsDisabled && request == null) {
            throw new AssertionError();
        }
        requestId = request.getRequestId();
        mapActivity.showBillDialog(request.getPaymentMode(), request.getBaseFare(), request.getTotalFare(), request.getDistanceFare(),
                request.getTimeFare(), request.getDistance(), request.getTime(), request.getReferralBonus(), request.getPromoBonus(),
                request.getDistanceUnitPrice(), request.getTimeUnitPrice(), request.getActualTotal(), request.getMinPriceAdditionalCost());
        // The time string is parsed and rounded to whole units, e.g. "12.6" becomes 13, shown as
        // "13" followed by the text_mins string.
        long roundTime = Math.round(Double.parseDouble((request.getTime())));
        timeText.setText(String.format("%d %s", new Object[]{
                Long.valueOf(roundTime), getString(R.string.text_mins)}));
        // Both branches format with two decimals, e.g. "1.5" is shown as "1.50" plus the km
        // string.
        if (Double.valueOf(request.getDistance()).doubleValue() <= 1) {
            distanceText.setText(String.format("%s %s", new Object[]{
                    new DecimalFormat("0.00").format(Double
                            .parseDouble(request.getDistance())),
                    getString(R.string.text_distance_km)}));
        } else {
            distanceText.setText(String.format("%s %s", new Object[]{
                    new DecimalFormat("0.00").format(Double
                            .parseDouble(request.getDistance())),
                    getString(R.string.text_distance_km)}));
        }
        // Strips CRLF and LF line breaks so the name stays on one line, e.g. "Ann\nLee" becomes
        // "AnnLee".
        clientName.setText((request.getClientName()).replaceAll("(\\r\\n|\\n)", ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with markBackground in onPause so MainActivity tracks whether this screen is
        // visible.
        MainActivity.markForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.markBackground();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvFeedbackSubmit:
                // A rating of 0 means no star was chosen, so a toast is shown and no request is
                // made.
                if (ratingBar.getRating() == 0) {
                    AppUtils.showToast(
                            mapActivity.getResources().getString(
                                    R.string.text_empty_rating), mapActivity);
                } else {
                    submitFeedback();
                }
        }
    }

    @Override
    public void onResult(String result, int code) {
        AppUtils.dismissProgressDialog();
        switch (code) {
            // 11 is the request code given to MapRequest in submitFeedback, so this case handles
            // the rating reply.
            case 11:
                AppLog.log("FeedbackFrament", "rating response" + result);
                // On an unsuccessful reply, only the progress dialog is dismissed and the user
                // stays on this screen.
                if (helper.isSuccessful(result)) {
                    settings.clearRequestDetails();
                    AppUtils
                            .showToast(
                                    mapActivity
                                            .getResources()
                                            .getString(
                                                    R.string.toast_feedback_success),
                                    mapActivity);
                    mapActivity.showFragment(new ClientRequestFragment(), false,
                            "userRequestFragment", true);
                }
        }

    }

    private void submitFeedback() {
        // Checked before the progress dialog is shown, so no dialog is left open when offline.
        if (!AppUtils.isNetworkAvailable(mapActivity)) {
            AppUtils.showToast(
                    getResources()
                            .getString(R.string.toast_no_internet),
                    mapActivity);
            return;
        }
        // Not cancelable, and dismissed in onResult or onErrorResponse.
        AppUtils.showProgressDialog(
                mapActivity,
                getResources()
                        .getString(R.string.progress_rating),
                false);
        requestParams = new HashMap<>();
        requestParams.put("url",
                new ApiEndpoints(mapActivity).ratingUrl);
        requestParams.put("id", settings.getUserId());
        requestParams.put("token",
                settings.getSessionToken());
        requestParams.put("request_id",
                String.valueOf(requestId));
        requestParams.put("rating",
                String.valueOf(ratingBar.getRating()));
        requestParams.put("comment", commentInput
                .getText().toString().trim());
        // the session token is kept out of the log
        HashMap<String, String> loggedParams = new HashMap<>(requestParams);
        // The token is removed only from the copy, so requestParams still carries it in the POST.
        loggedParams.remove("token");
        Log.i("rateParam", new JSONObject(loggedParams).toString());
        requestQueue.add(new MapRequest(Request.Method.POST,
                requestParams, 11, this,
                this));

    }

    public void onTrimMemory(int level) {
        switch (level) {
            // Levels not listed, including the background ones, fall through to the
            // garbage-collection hints.
            default:
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_RUNNING_LOW:
                Runtime.getRuntime().gc();
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                // Null when no submit has happened yet or a previous UI_HIDDEN already cleared it.
                if (requestParams != null) {
                    requestParams.clear();
                    requestParams = null;
                }
                break;
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error,
                getActivity());
        // Dismisses the dialog opened in submitFeedback, since onResult is not called on a Volley
        // error.
        AppUtils.dismissProgressDialog();
    }
}

/*
 * Runs the screen where the provider waits for and answers incoming requests. It shows a map with
 * the device's own position, an online/offline button whose state comes from the server, and an
 * accept/reject panel with a countdown, an alert sound and the client's details. The lifecycle
 * sets things up in order: onCreate builds the Volley queue, registers the broadcast receivers and
 * starts a one-second camera loop; onCreateView binds the views; onActivityCreated starts the map
 * and location updates and asks for the current state. Every server reply comes back through
 * onResult, keyed by request code: 3 is the three-second poll, 4 the accept/reject answer, 5 a
 * status check, 19 and 20 state replies, 26 a trip duration and 74 a receipt. The request fields
 * are shared across these callbacks, and so are the static countdownTimer and MainActivity's
 * static retryCount, statusCode and mediaPlayer.
 */
package library.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import library.MainActivity;
import library.MapActivity;
import library.RegisterActivity;
import library.SplashActivity;
import library.base.BaseLocationActivity;
import library.base.BaseMapActivity;
import library.locationupdate.LocationHelper;
import library.model.RegisterItem;
import library.model.RequestDetails;
import library.net.MapRequest;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppConstants;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.util.Bubble;
import library.widget.MyFontButton;
import library.widget.MyFontTextView;
import library.widget.MyFontTextViewMedium;

import org.json.JSONObject;

/**
 * Serves as its own map, network-result and location callback. Each request an instance sends
 * passes this as both the result and the error listener, so replies reach onResult or
 * onErrorResponse. The static sendOnlineToggle is the exception.
 */
public class ClientRequestFragment extends BaseMapActivity implements OnMapReadyCallback,
        ResultCallback, LocationHelper.LocationCallback {

    private final String TAG = "ClientRequestFragment";
    /**
     * Set to true only by the online branch of updateOnlineUi, and set to false by its offline
     * branch when the fragment is added.
     */
    public boolean isOnline;
    /**
     * Copied from RegisterActivity.formFields in onCreate. showRequest uses the first entry as the
     * default type and then looks for one whose id matches the request.
     */
    public ArrayList<RegisterItem> estimateTypes;
    /**
     * Chosen in showRequest; updateEstimatedPrice reads its categories to decide where the fare
     * rates come from.
     */
    public RegisterItem selectedEstimateType;
    Handler handler;
    MainActivity mainActivity;
    /**
     * Stops showOfflineDialog from stacking dialogs while one is open. Only dismissOfflineDialog
     * clears it.
     */
    Boolean isOfflineDialogShowing = false;
    /**
     * Set to 1 by releaseMediaPlayer and back to 0 just before a sound starts. While it is 1,
     * playBeep's completion listener does not schedule another replay.
     */
    int audioState =0;
    View rootView;
    MapView mapView;
    /**
     * Kept from onCreate because mapView.onCreate needs it in onActivityCreated, once the view
     * exists.
     */
    Bundle savedState;
    /**
     * The request on screen. showRequest, the status check reply (code 5) and the cancel broadcast
     * replace it. completeJob, respondToRequest and checkRequestStatus2 read its id.
     */
    private RequestDetails requestDetail;
    private RequestQueue requestQueue;
    private ClientRequestFragment.NewRequestReceiver newRequestReceiver;
    private ClientRequestFragment.CancelRequestReceiver cancelRequestReceiver;
    private GoogleMap googleMap;
    private Marker myLocationMarker,
            clientLocationMarker;
    /**
     * Shared by several senders, each of which puts a fresh map here before queueing its request.
     * fetchUpcomingRequests uses a local map instead.
     */
    private HashMap<String, String> requestParams;
    private LinearLayout acceptRejectLayout, offlineLayout;
    private RelativeLayout mapLayout;
    private View clientDetailView;
    private ImageView clientImage, paymentIcon;
    private MyFontButton acceptButton, rejectButton, remainTimeButton;
    private Button offlineButton, optionsButton;
    private AlertDialog offlineDialog;
    private MyFontTextView estTimeView, estDistanceView, destinationView,
            paymentDescriptionView;
    private MyFontTextViewMedium clientNameView, clientRatingView, categoryTitleView;
    private TextView serviceTypeView, serviceCategoryView, priceView;
    private com.androidquery.AQuery imageLoader;
    private Activity hostActivity;
    /**
     * isAcceptPending decides whether a successful answer (code 4) opens the job screen or ends
     * the request. isCheckingRequests gates the poll task. hasIncomingRequest keeps onResume from
     * restarting the poll while a request is shown.
     */
    private boolean isAcceptPending = false, isCheckingRequests, hasIncomingRequest = false;
    private Timer upcomingTimer, pushTimer;
    private Handler delayHandler;
    private LocationHelper locationUpdater;
    private Location currentLocation, lastCameraLocation;
    /**
     * Makes the not-approved status dialog appear once. It is reset only when an approved reply
     * dismisses an open state dialog, so a later loss of approval shows the dialog again.
     */
    private boolean isFirstStateCheck = true;
    /**
     * Static, so it survives fragment instances. startCountdown creates a timer only while this is
     * null, which is why showRequest clears it first.
     */
    private static RequestCountdownTimer countdownTimer;
    /**
     * elapsedSeconds counts the camera loop's one-second ticks. requestState is 1 from the moment
     * a request is shown until the first visible countdown tick starts the alert sound.
     */
    private int elapsedSeconds, requestState = 0;

    /**
     * Builds a PendingIntent for the given activity and sends it at once. Nothing happens when getActivity()
     * returns null.
     */
    private void launchActivity(Class activity) {
        if (getActivity() != null) {
            Intent fallbackIntent = new Intent(getActivity(), activity);
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same
            // PendingIntent slot for this target, with its extras updated.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getActivity(), 0, fallbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            fallbackIntent.setAction(Intent.ACTION_MAIN);
            fallbackIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Computes base + distance × distance rate + time × time rate. If the selected type has no
     * categories, the rates come from the RegisterItem; otherwise they come from the request's
     * service type. Example: base 5.00, 3.2 km at 1.50 and 10 min at 0.30 give 5 + 4.8 + 3 =
     * 12.80. The branch tests the field, while the rates come from the parameter; the only caller
     * passes that same field. A non-numeric rate throws, and the caller's catch absorbs it.
     */
    private void updateEstimatedPrice(Double estDistance, Double EstTime,
                                      RegisterItem selectedEstimateType) {

        double price = 0.0;

        if (this.selectedEstimateType.getCategories().size() == 0) {
            price = Double.parseDouble(selectedEstimateType.getBasePrice()) + price
                    + estDistance
                    * Double.parseDouble(selectedEstimateType.getDistanceRate()) + EstTime
                    * Double.parseDouble(selectedEstimateType.getTimeRate());
        } else {

            price = Double.parseDouble(requestDetail.getServiceType().getBaseFare())
                    + price
                    + estDistance
                    * Double.parseDouble(requestDetail.getServiceType().getUnitFare())
                    + EstTime * Double.parseDouble(requestDetail.getServiceType().getTimeUnitPrice());

        }

        // Formats the price to two decimals in the default locale, prefixed with the payment_unit
        // string and a space, for example "<unit> 12.80".
        priceView
                .setText(String.format("%s %s", getResources()
                        .getString(R.string.payment_unit), String.format("%.2f", price)));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ON_DESTROY", "on_destroy");
        // Teardown runs whenever mapActivity exists: receivers, poll, countdown, player and
        // location updates go.
        if (mapActivity != null) {
            Log.i("ON_DESTROY", "is finishing");
            if (mapView !=null) {
                mapView.onDestroy();
            }
            if (locationUpdater != null) {
                locationUpdater.stopLocationUpdates();
            }
            // Cancels the three-second poll timer. The push fallback timer and the camera loop's
            // pending callbacks are the other background schedules cleared here.
            stopUpcomingCheck();
            if (pushTimer != null) {
                pushTimer.cancel();
            }
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }
            // releaseMediaPlayer returns null after releasing a player, so assigning its result
            // clears the shared static and the alert sound stops with the screen.
            MainActivity.mediaPlayer = releaseMediaPlayer(MainActivity.mediaPlayer);
            cancelCountdown();
            AppUtils.dismissProgressDialog();
            // Unregisters from the LocalBroadcastManager that onCreate registered with.
            // requireNonNull throws if the fragment is already detached at this point.
            LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).unregisterReceiver(newRequestReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    cancelRequestReceiver);
        } else {
            Log.i("ON_DESTROY", "its not finishing");
        }
    }


    /**
     * Stops and releases the player and hands back null, so callers assign the result to
     * MainActivity.mediaPlayer. A null argument is returned unchanged. Setting audioState to 1
     * stops playBeep's completion listener from starting the sound again.
     */
    public MediaPlayer releaseMediaPlayer(MediaPlayer mp) {
        if (mp != null) {
            audioState = 1;
            mp.stop();
            mp.release();
            mp = null;
        }
        return mp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in a field because showAcceptRejectView and hideAcceptRejectView
        // look views up again from it later.
        rootView = inflater.inflate(R.layout.fragment_client_requests,
                container, false);
        // Initialises the Maps API so BitmapDescriptorFactory can build marker icons. A failure is
        // only printed, and view setup goes on.
        try{
            MapsInitializer.initialize(Objects.requireNonNull(getActivity()));
        }catch (Exception w){

            w.printStackTrace();
        }

        // Marks the request screen as open in preferences; PushFallbackTask clears it once the
        // pending-push wait ends.
        settings.setRequestScreenOpen(true);
        MapActivity.recreatePending = false;
        acceptRejectLayout = (LinearLayout) rootView
                .findViewById(R.id.llAcceptReject);
        clientDetailView = rootView.findViewById(R.id.clientDetailView);
        offlineLayout = (LinearLayout) rootView.findViewById(R.id.linearOffline);
        remainTimeButton = (MyFontButton) rootView
                .findViewById(R.id.btnClientReqRemainTime);
        clientNameView = (MyFontTextViewMedium) rootView
                .findViewById(R.id.tvClientNameAcceptReject);
        clientRatingView = (MyFontTextViewMedium) rootView
                .findViewById(R.id.tvClientRatingAcceptReject);
        clientImage = (ImageView) rootView
                .findViewById(R.id.ivClientImageAcceptReject);
        acceptButton = (MyFontButton) rootView
                .findViewById(R.id.btnClientAccept);
        rejectButton = (MyFontButton) rootView
                .findViewById(R.id.btnClientReject);
        optionsButton = (Button) rootView.findViewById(R.id.btnRequestOptions);
        serviceTypeView = (TextView) rootView
                .findViewById(R.id.tv_type_service);
        serviceCategoryView = (TextView) rootView
                .findViewById(R.id.tv_category_service);
        categoryTitleView = (MyFontTextViewMedium) rootView.findViewById(R.id.tv_category_title);

        priceView = (TextView) rootView.findViewById(R.id.tv_est_price);
        paymentDescriptionView = (MyFontTextView) rootView.findViewById(R.id.paymentDescription);

        paymentIcon = (ImageView) rootView.findViewById(R.id.imgPaymentDescription);

        // The accept, reject, my-location and offline buttons all go to this fragment's onClick,
        // which dispatches on the view id.
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        rootView.findViewById(R.id.btnMyLocation).setOnClickListener(this);

        offlineButton = (Button) rootView.findViewById(R.id.btnOffline);
        mapLayout = (RelativeLayout) rootView.findViewById(R.id.relMap);

        // Starts in the map layout. updateOnlineUi swaps offlineLayout and mapLayout once the
        // state reply arrives.
        offlineLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);

        offlineButton.setOnClickListener(this);

        estTimeView = (MyFontTextView) rootView.findViewById(R.id.tvEstTime);
        estDistanceView = (MyFontTextView) rootView
                .findViewById(R.id.tvEstDistance);

        destinationView = (MyFontTextView) rootView
                .findViewById(R.id.tvDestinationAddressAcceptReject);

        // Somente pra checar se ele tem que ficar offline, na criação da Classe
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.i("goOffline", "goOffline");
            // Sends a state toggle at once. The code 20 reply, not this call, decides which layout
            // ends up shown.
            if (bundle.getBoolean("goOffline")) {
                Log.i("goOffline", "yes");
                toggleOnlineState();
            }
        }

        return rootView;
    }

    /**
     * Kept as a fallback for updateOnlineUi, which casts it to BaseLocationActivity when
     * getActivity() returns null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    /**
     * Only records the fix and ignores null, unlike onRawLocation, which also moves the marker and
     * camera. updateCameraFollow and completeJob read currentLocation.
     */
    @Override
    public void onAccurateLocation(Location location) {
        if (location != null) {
            currentLocation = location;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Polling, status checks and responses reuse this queue. Later calls rebuild it from getActivity()
        // if it is null.
        requestQueue = Volley.newRequestQueue(mapActivity);
        // Resets the camera-loop counter, so follow mode waits five ticks again after every
        // creation.
        elapsedSeconds = 0; //purge elapsed seconds.
        requestState = 0;
        audioState = 0;
        // Both receivers are registered on the local broadcast bus under the actions "new_request"
        // and "CANCEL_REQUEST", and onDestroy removes them.
        newRequestReceiver = new NewRequestReceiver();
        IntentFilter intentFilter = new IntentFilter("new_request");
        LocalBroadcastManager.getInstance(
                Objects.requireNonNull(getActivity())).registerReceiver(newRequestReceiver,
                intentFilter);
        cancelRequestReceiver = new CancelRequestReceiver();
        IntentFilter canceledIntentFilter = new IntentFilter("CANCEL_REQUEST");
        LocalBroadcastManager.getInstance(
                Objects.requireNonNull(getActivity())).registerReceiver(
                cancelRequestReceiver, canceledIntentFilter);
        mainActivity = new MainActivity();
        try {
            // If RegisterActivity.formFields is null, the ArrayList constructor throws. The host
            // activity is then finished and the splash screen started, and the method returns
            // before the camera loop is scheduled.
            estimateTypes = new ArrayList<>(RegisterActivity.formFields);
        } catch (Exception e) {
            e.printStackTrace();
            mapActivity.finish();
            Intent mainIntent = new Intent(getActivity(), SplashActivity.class);
            getActivity().startActivity(mainIntent);
            return;
        }

        // One-second loop that drives updateCameraFollow. It reschedules itself only while
        // offlineButton is enabled; once a tick finds it disabled, or onDestroy() removes it, the loop
        // ends for good.
        delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                elapsedSeconds++;
                if (offlineButton.isEnabled()) {
                    updateCameraFollow(elapsedSeconds);
                    delayHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
        // Records the creation time as the last state check; the code 19/20 reply updates it
        // again.
        settings.setLastStateCheckTime(new Date().getTime());
    }

    /**
     * A failed call only hides the progress dialog; nothing is retried here, and the poll timer
     * keeps its own schedule.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.dismissProgressDialog();
    }

    /**
     * Only stores the map. The configured map comes from initMap's own callback, which also sets
     * the UI options and camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        Log.i("onMapReady", "map = " + googleMap);
    }

    /**
     * Creates the own-position marker on the first call and moves it on later ones, without
     * touching the camera. The call does nothing until the map exists.
     */
    @Override
    public void onLatLngChanged(LatLng latlng) {
        if (latlng == null || googleMap == null) {
            return;
        }

        if (myLocationMarker == null) {
            myLocationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latlng.latitude,
                            latlng.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(
                            R.drawable.pin_provider))
                    .title(mapActivity.getResources().getString(
                            R.string.my_location)));
        } else {

            myLocationMarker.setPosition(new LatLng(latlng.latitude,
                    latlng.longitude));
        }
    }

    @Override
    public void onResult(String response, int requestCode) {

        // Dispatches on the request code each sender passed to MapRequest. Codes without a case
        // are ignored.
        switch (requestCode) {

            case 3:
                AppUtils.dismissProgressDialog();
                AppLog.log(TAG, "getAllRequests Response :" + response);

                // An error code of 406 hands off to onInvalidSession and stops here. Any other
                // failure stops the poll but still goes on to the approval check below.
                if (!helper.isSuccessful(response)) {
                    if (helper.parseErrorCode(response) == 406) {
                        if (isAdded()) {
                            mapActivity.onInvalidSession();
                        }
                        return;
                    } else {
                        stopUpcomingCheck();
                    }
                }

                Log.i("GET_ALL_REQUEST: ", String.valueOf(response));

                // If the provider is not approved, the first check shows the dialog for status 2,
                // 3 or 4 and returns, even for other statuses. Later polls find the flag false and
                // continue.
                if (!helper.isApproved(response)) {
                    if (isFirstStateCheck && isAdded()) {
                        isFirstStateCheck = false;
                        int statusCode = helper.parseProviderStatus(response);
                        if (statusCode == 2) {
                            mapActivity.showState2Dialog();
                        } else if (statusCode == 3) {
                            mapActivity.showState3Dialog();
                        } else if (statusCode == 4) {
                            mapActivity.showState4Dialog();
                        }
                        return;
                    }
                } else {
                    // An approved reply closes a state dialog left open and re-arms
                    // isFirstStateCheck.
                    if (mapActivity.stateDialog != null) {
                        if (mapActivity.stateDialog.isShowing()) {
                            mapActivity.stateDialog.dismiss();
                            isFirstStateCheck = true;
                        }
                    }
                }

                // Failed replies stop here, after the approval handling.
                if (!helper.isSuccessful(response))
                    return;

                // The active-request flag is stored before parsing, so preferences follow the
                // server even when no request is shown.
                settings.setHasActiveRequest(helper.hasActiveRequest(response));
                RequestDetails request = helper
                        .parseIncomingRequest(response);

                // showRequest skips a request whose id matches the one already held, so repeated
                // polls returning the same request do not restart the countdown.
                if (request != null) {
                    showRequest(request, "API Call");
                }

                // The server reporting the provider unavailable brings up the offline dialog;
                // isOfflineDialogShowing stops duplicates.
                if (!helper
                        .isAvailable(response)) {
                    showOfflineDialog();
                }
                break;
            case 5:
                Log.i("CHECK_REQ_STATUS", "check");
                // Code 5 answers checkRequestStatus2, which is sent after a failed accept or
                // reject.
                settings.setCheckingRequestStatus(true);
                if (helper.isSuccessful(response)) {
                    Log.i(TAG, "timing isSuccess: " + response);
                    requestDetail = helper
                            .parseRequestStatus(response);
                    Log.i(TAG, "timing requestDetail" + requestDetail);
                    if (requestDetail == null) {
                        Log.i(TAG, "timing requestDetail = null");
                        return;
                    }
                    int status = requestDetail.getStatus();

                    // For status -1 or 9, the status check ends here: the host activity is
                    // recreated, polling restarts and the bubble is restored at once. No other
                    // status is handled, so the screen is left as it is.
                    switch (status) {
                        case -1:
                        case 9:

                            settings.setCheckingRequestStatus(false);
                            Log.i(TAG, "timing" + "no_request");
                            try {

                                mapActivity.recreate();

                                startUpcomingCheck();
                                Bubble.restore(getActivity(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                    }
                }

                break;
            // Code 19 is the reply to checkDriverState and code 20 the reply to a toggle; both are
            // handled the same way below.
            case 19:
                Log.i("StateResponse", "CheckState");
                // falls through
            case 20:
                AppLog.log("StateResponse", "toggle/Check state:" + response);

                settings.setLastStateCheckTime(new Date().getTime());
                settings.setStateChanging(false);

                if (!helper.isSuccessful(response)) {
                    return;
                }

                // If available, the flag is stored, the online UI is shown and polling starts, but
                // only if the stored request id is -1. If unavailable, polling stops and the
                // offline UI is shown.
                if (helper.isAvailable(response)) {
                    settings.setAvailable(true);

                    updateOnlineUi(true);

                    if (settings.getRequestId() == -1) {
                        startUpcomingCheck();
                    }

                } else {
                    settings.setAvailable(false);

                    stopUpcomingCheck();
                    updateOnlineUi(false);
                }

                AppUtils.dismissProgressDialog();
                // Re-enables the button that onClick made unclickable before the toggle.
                offlineButton.setClickable(true);
                break;
            // Code 4 answers respondToRequest. The countdown, notification, progress dialog and
            // saved remaining seconds are cleared whatever the outcome.
            case 4:
                cancelCountdown();
                AppLog.log(TAG, "respond Request Response :" + response);
                cancelNotification();
                AppUtils.dismissProgressDialog();
                MainActivity.retryCount = 0;
                // On success, a pending accept with a request in hand opens the job screen;
                // otherwise the request ends normally. A failure asks the server for the request's
                // status (code 5).
                if (helper.isSuccessful(response)) {
                    if (isAcceptPending && requestDetail != null) {
                        completeJob();
                    } else {
                        endRequest(false);
                    }
                } else {
                    checkRequestStatus2();
                }
                // Brings MapActivity to the front after any answer, in case the app was in the
                // background.
                launchActivity(MapActivity.class);
                break;
            // Code 26 carries a trip duration. Each parse sits in the try, so a malformed reply
            // leaves the earlier time, distance and price text on screen.
            case 26:
                Log.i("GET_DURATION", "Duration Response : " + response);
                if (TextUtils.isEmpty(response)) {
                    break;
                }
                try {
                    String estTime = helper
                            .parseTripDuration(response);
                    Log.i("TEMPO_ESTIMADO", estTime);

                    String estDistance = helper
                            .parseDistanceText(response);

                    Double distance = helper
                            .parseDistanceKm(response);

                    Double time = helper
                            .parseDurationMinutes(response);

                    estTimeView.setText(estTime);
                    estDistanceView.setText(estDistance);

                    // Recomputes the price from the parsed kilometres and minutes; this replaces
                    // the estimated price that showAcceptRejectView wrote.
                    updateEstimatedPrice(distance, time, selectedEstimateType);

                } catch (Exception j) {

                    j.printStackTrace();
                }
                break;
            // Code 74 is the server's answer to sendRequestReceived; it is only logged.
            case 74:
                Log.i("REQUEST_RECEIVED", "Response : " + response);
                break;
        }

    }

    /**
     * Shows a request and starts its countdown, unless the request is null or has the same id as
     * the current one. The origin string is only logged. Any exception inside stops the rest of
     * the steps, leaving whatever was already shown.
     */
    public void showRequest(RequestDetails request, String origin) {
        if (request != null) {
            // A different id replaces the request, so a second request arriving during a countdown
            // takes over the panel.
            if (this.requestDetail == null
                    || request.getRequestId() != this.requestDetail.getRequestId()) {
                Log.i("REQUEST_ORIGIN", origin);
                Log.i("REQUEST_ORIGIN", this.requestDetail == null ?
                        "request detail is null" :
                        "NEW: " + String.valueOf(request.getRequestId()) + "OLD:" + String.valueOf(this.requestDetail.getRequestId()));
                hasIncomingRequest = true;
                try {
                    requestState = 1;
                    MainActivity.statusCode = 1;
                    this.requestDetail = request;

                    stopUpcomingCheck();
                    showAcceptRejectView();

                    // retryCount holds the seconds left from an earlier countdown, saved by onTick
                    // or onPause. A value of 0 or 1, or one at least the full response time,
                    // starts a full countdown; otherwise the countdown resumes. Example: response
                    // time 30 and retryCount 12 count down from 12; retryCount 0 counts from 30.
                    if (MainActivity.retryCount <= 1 || MainActivity.retryCount >= requestDetail.getResponseTime()) {
                        remainTimeButton.setText(String.format("%d", this.requestDetail.getResponseTime()));
                        // startCountdown creates a timer only while the field is null, so it is
                        // cleared first.
                        countdownTimer = null;

                        startCountdown(this.requestDetail.getResponseTime());
                    } else {
                        remainTimeButton.setText(String.format("%d", MainActivity.retryCount));
                        countdownTimer = null;

                        startCountdown(MainActivity.retryCount);
                    }

                    Log.i("estimatetypeId",
                            String.valueOf(requestDetail.getServiceType().getTypeId()));
                    // get(0) throws on an empty list; the outer catch then ends the method after
                    // the panel is shown but before the client details are filled in.
                    selectedEstimateType = estimateTypes
                            .get(0);

                    // The last type whose id matches the request's service type wins; with no
                    // match, the first entry stays selected.
                    for (RegisterItem estimateType : estimateTypes) {
                        if (estimateType.getId() == requestDetail.getServiceType()
                                .getTypeId()) {
                            selectedEstimateType = estimateType;
                        }
                    }

                    String name = requestDetail.getClientName();
                    // Removes line breaks so the name stays on one line in the panel.
                    name = name.replaceAll("(\\r\\n|\\n)", "");
                    clientNameView.setText(name);

                    // A rating of exactly 0.0 leaves the previous text in place.
                    if (requestDetail.getClientRating() != 0.0f) {
                        clientRatingView.setText(String.format("%s", requestDetail.getClientRating()));
                        Log.i("Rating", String.valueOf(requestDetail.getClientRating()));
                    }
                    // Loads the client's picture into the image view with the pBar progress view,
                    // using the default user drawable when the URL is empty.
                    if (TextUtils.isEmpty(requestDetail.getClientPicture())) {
                        ((com.androidquery.AQuery) imageLoader.id(clientImage).progress(R.id.pBar))
                                .image(R.drawable.user);
                    } else {
                        ((com.androidquery.AQuery) imageLoader.id(clientImage).progress(R.id.pBar))
                                .image(requestDetail.getClientPicture());
                    }

                    // Needs googleMap to be set. If the map is not ready, the exception goes to
                    // the outer catch and the service-type, options and bubble steps are skipped.
                    // Coordinates must parse as doubles.
                    if (clientLocationMarker == null) {
                        clientLocationMarker = googleMap
                                .addMarker(new MarkerOptions()
                                        .position(new LatLng(
                                                Double.parseDouble(requestDetail
                                                        .getLatitude()),
                                                Double.parseDouble(requestDetail
                                                        .getLongitude())))
                                        .icon(BitmapDescriptorFactory.fromResource(
                                                R.drawable.pin_client_org))
                                        .title(mapActivity.getResources().getString(
                                                R.string.client_location)));

                    } else {
                        clientLocationMarker
                                .setPosition(new LatLng(Double.parseDouble(requestDetail
                                        .getLatitude()),
                                        Double.parseDouble(requestDetail.getLongitude())));
                    }

                    Log.i("startSeekBarTimer", String.valueOf(requestDetail.getResponseTime()));

                    // An empty category name hides both the category value and its title.
                    if (requestDetail.getServiceType() != null) {
                        serviceTypeView.setText(requestDetail.getServiceType().getTypeName());
                        serviceCategoryView.setText(requestDetail.getServiceType().getCategoryName());
                        if (serviceCategoryView.getText().toString().length() <= 0) {
                            serviceCategoryView.setVisibility(View.GONE);
                            categoryTitleView.setVisibility(View.GONE);
                        } else {
                            serviceCategoryView.setVisibility(View.VISIBLE);
                            categoryTitleView.setVisibility(View.VISIBLE);
                        }
                        // The options button opens a dialog listing only the non-empty
                        // service-type fields. Prices are reformatted to two decimals, for example
                        // a base price of "7.5" becomes "<unit>7.50".
                        optionsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("btnCheckDetails", "checkDetails");
                                String features = "\n";
                                String paymentUnit = getResources().getString(R.string.payment_unit);
                                String textBasePrice = getResources().getString(R.string.text_base_price);
                                String textBaseDistance = getResources().getString(R.string.text_base_distance);
                                String textDistanceUnitPrice = getResources().getString(R.string.text_distance_unit_price);
                                String textCarBrand = getResources().getString(R.string.text_car_brand);
                                String textCarPlate = getResources().getString(R.string.text_car_plate);
                                String textCarModel = getResources().getString(R.string.label_vehicle_model);

                                // DecimalFormat "0.00" rounds half-even in the default locale, so
                                // both prices show two decimals.
                                String basePrice = new DecimalFormat("0.00").format(Double.parseDouble(requestDetail.getServiceType().getBasePrice()));
                                String priceFee = new DecimalFormat("0.00").format(Double.parseDouble(requestDetail.getServiceType().getDistanceUnitPrice()));

                                if (!requestDetail.getServiceType().getBasePrice().equals("")) {
                                    features += textBasePrice + ": " + paymentUnit + basePrice + "\n";
                                }
                                if (!requestDetail.getServiceType().getBaseDistance().equals("")) {
                                    features += textBaseDistance + ": " + requestDetail.getServiceType().getBaseDistance() + "km\n";
                                }
                                if (!requestDetail.getServiceType().getDistanceUnitPrice().equals("")) {
                                    features += textDistanceUnitPrice + ": " + paymentUnit + priceFee + "\n";
                                }
                                if (!requestDetail.getServiceType().getCarBrand().equals("")) {
                                    features += textCarBrand + ": " + requestDetail.getServiceType().getCarBrand() + "\n";
                                }
                                if (!requestDetail.getServiceType().getCarPlate().equals("")) {
                                    features += textCarPlate + ": " + requestDetail.getServiceType().getCarPlate() + "\n";
                                }
                                if (!requestDetail.getServiceType().getCarModel().equals("")) {
                                    features += textCarModel + ": " + requestDetail.getServiceType().getCarModel() + "\n";
                                }

                                AppUtils.showAlertDialog("Detalhes da Solicita\u00e7\u00e3o", features, getActivity());

                            }
                        });
                    }

                    // If MapActivity is in the background it is brought forward; the bubble then
                    // shows the full response time as its countdown.
                    try {
                        if (MapActivity.isInBackground()) {
                            launchActivity(MapActivity.class);
                        }
                        Bubble.showCountdown(getActivity(), this.requestDetail.getResponseTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception l) {
                    l.printStackTrace();
                }
            }

        }

    }

    /**
     * Shows a non-cancelable dialog whose only button dismisses it. It is shown only when no
     * dialog is open and the activity is not finishing.
     */
    private void showOfflineDialog() {
        AppUtils.dismissProgressDialog();
        FragmentActivity activity = (FragmentActivity) getActivity();

        if (activity != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    activity);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder
                    .setTitle(getString(R.string.text_offline))
                    .setMessage(getString(R.string.dialog_offline_message))
                    .setPositiveButton(getString(R.string.text_exit_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    ClientRequestFragment.this
                                            .dismissOfflineDialog();
                                }
                            });

            // The flag is set before show(), so a second call made while the dialog is up changes
            // nothing.
            if (!isOfflineDialogShowing && !getActivity().isFinishing()){
                isOfflineDialogShowing = true;
                offlineDialog = alertDialogBuilder.create();
                offlineDialog.show();
            }

        }

    }

    /**
     * Called from the dialog's button. The flag and field are reset only when the dialog is
     * showing.
     */
    private void dismissOfflineDialog() {
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.dismiss();
            isOfflineDialogShowing = false;
            offlineDialog = null;
        }
    }

    /**
     * Tells the server, with a POST (method 1) and code 74, that this request reached the device.
     * It is skipped without network or without a request, and any exception is printed.
     */
    private void sendRequestReceived() {

        try {
            if (!AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
                return;
            }
            if (requestDetail != null) {

                requestParams = new HashMap<>();
                ApiEndpoints urls = new ApiEndpoints(
                        mapActivity);
                String url = urls.requestReceivedUrl;
                requestParams.put("url", url);
                requestParams.put("id",
                        settings.getUserId());
                requestParams.put("request_id",
                        String.valueOf(requestDetail.getRequestId()));

                requestParams.put("token",
                        settings.getSessionToken());

                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(getActivity());
                }

                // startCountdown calls this once per new timer, so a resumed countdown that reuses
                // a timer does not send it again.
                requestQueue.add(new MapRequest(
                        1, requestParams, 74, this,
                        this));
            }
        } catch (Exception h) {
            h.printStackTrace();
        }

    }

    /**
     * Clears the flag before cancelling, so a task that fires meanwhile skips its fetch. Repeat
     * calls are harmless because the timer is nulled.
     */
    private void stopUpcomingCheck() {
        AppLog.log(TAG, "stop checking upcomingRequests");
        isCheckingRequests = false;
        if (upcomingTimer != null) {
            upcomingTimer.cancel();
            upcomingTimer = null;
        }
    }

    /**
     * Shown when onRawLocation gets a null fix. One button opens the system location settings; the
     * other finishes the host activity.
     */
    public void showLocationServiceDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mapActivity);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setTitle(getString(R.string.dialog_no_location_service_title))
                .setMessage(getString(R.string.dialog_no_location_service))
                .setPositiveButton(
                        getString(R.string.dialog_enable_location_service),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_exit),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                mapActivity.finish();
                            }
                        });

        alertDialogBuilder.create();
        // Skips showing while the host is finishing, since a dialog cannot attach to a finishing
        // window.
        if (!mapActivity.isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Asks the server for the current request's status with a GET (code 5). requestDetail must not
     * be null, because its id goes into the query.
     */
    public void checkRequestStatus2() {
        Log.i("timing", "Job checkRequestStatus()");

        if (mapActivity != null) {
            if (!AppUtils.isNetworkAvailable(mapActivity)) {
                // The toast is posted to the main looper, so it runs on the UI thread whichever
                // thread calls this.
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(getResources().getString(R.string.toast_no_internet),
                                mapActivity);
                    }
                });

                return;
            }

            // The query carries the user id, session token and request id, appended to
            // getRequestUrl.
            requestParams = new HashMap<>();
            ApiEndpoints urls = new ApiEndpoints(mapActivity);
            String url = urls.getRequestUrl + "id="
                    + settings.getUserId() + "&token="
                    + settings.getSessionToken() + "&request_id="
                    + requestDetail.getRequestId();
            requestParams.put("url", url);

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(Objects.requireNonNull(getActivity()));
            }

            requestQueue.add(new MapRequest(Request.Method.GET, requestParams, 5, this,
                    this));
        }
    }

    /**
     * Runs on the poll Timer's background thread, and only queues a GET (code 3). Volley delivers
     * the reply on the main thread, so onResult's view changes happen there. It returns quietly
     * when the network, preferences, user id or token is missing.
     */
    public void fetchUpcomingRequests() {

        if (!AppUtils.isNetworkAvailable(mapActivity)) {

            return;
        }

        // Preferences are rebuilt from getContext() when the field was lost.
        if (settings == null && getContext() != null) {
            settings = new AppPreferences(getContext());

        }

        if (settings == null || settings.getUserId() == null
                || settings.getSessionToken() == null) {

            return;
        }

        // A local map, so the poll does not overwrite the shared requestParams that other senders
        // fill.
        HashMap<String, String> requestParams = new HashMap<String, String>();

        ApiEndpoints urls = new ApiEndpoints(mapActivity);
        String url = urls.getRequestsUrl + "id="
                + settings.getUserId() + "&token="
                + settings.getSessionToken();
        requestParams.put("url", url);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Objects.requireNonNull(getActivity()));
        }

        MapRequest mapRequest = new MapRequest(Request.Method.GET,
                requestParams, 3, this, this);
        requestQueue.add(mapRequest);

    }

    /**
     * Restarts polling: any existing timer is stopped first, so at most one poll timer runs.
     */
    public void startUpcomingCheck() {
        AppLog.log(TAG, "start checking upcomingRequests");
        stopUpcomingCheck();
        isCheckingRequests = true;
        MapActivity.recreatePending = false;
        upcomingTimer = new Timer();
        // The first run has no delay, then a fetch is queued every 3000 ms until
        // stopUpcomingCheck.
        upcomingTimer.scheduleAtFixedRate(new UpcomingRequestTask(), 00, 3000);

    }

    /**
     * Runs on the Timer thread; the flag check lets stopUpcomingCheck silence a run that is
     * already scheduled.
     */
    private class UpcomingRequestTask extends TimerTask {

        @Override
        public void run() {
            if (isCheckingRequests) {
                fetchUpcomingRequests();
            }

        }

    }

    /**
     * Swaps the offline button for the accept/reject panel and fills it from requestDetail. Views
     * whose fields are null are looked up again from rootView, and requestDetail must already be
     * set.
     */
    public void showAcceptRejectView() {
        if (offlineButton == null) {
            offlineButton = (Button) rootView.findViewById(R.id.btnOffline);
        }

        offlineButton.setVisibility(View.GONE);

        if (acceptRejectLayout == null) {
            acceptRejectLayout = (LinearLayout) rootView
                    .findViewById(R.id.llAcceptReject);
        }
        acceptRejectLayout.setVisibility(View.VISIBLE);
        // Show client layout
        acceptRejectLayout.setVisibility(View.VISIBLE);

        acceptButton.setVisibility(View.VISIBLE);
        rejectButton.setVisibility(View.VISIBLE);

        if (remainTimeButton == null) {
            remainTimeButton = (MyFontButton) rootView
                    .findViewById(R.id.btnClientReqRemainTime);
        }

        remainTimeButton.setVisibility(View.VISIBLE);

        if (clientDetailView == null) {
            clientDetailView = rootView.findViewById(R.id.clientDetailView);
        }

        clientDetailView.setVisibility(View.VISIBLE);

        // Payment modes 0, 1 and 2 get the card, cash and voucher labels; any other value keeps
        // the previous text and icon.
        if (settings.isPaymentModeEnabled()) {
            paymentDescriptionView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llPaymentMethod).setVisibility(View.VISIBLE);
            paymentIcon.setVisibility(View.VISIBLE);
            switch (requestDetail.getPaymentMode()) {
                case 0:
                    paymentDescriptionView.setText(getString(R.string.text_type_card));
                    if (getActivity() != null) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.card_payment));
                    }
                    break;
                case 1:
                    paymentDescriptionView.setText(getString(R.string.text_type_cash));
                    if (getActivity() != null) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.cash_payment));
                    }
                    break;
                case 2:
                    paymentDescriptionView.setText(getString(R.string.text_type_voucher));
                    //Still need image here
                    if (getActivity() != null) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.card_payment));
                    }
                    break;
                default:
                    break;
                //no payment set
            }
            paymentIcon.setPadding(5, 5, 5, 10);
        }else{
            paymentDescriptionView.setVisibility(View.GONE);
            paymentIcon.setVisibility(View.GONE);
            rootView.findViewById(R.id.llPaymentMethod).setVisibility(View.GONE);
        }

        if (estTimeView == null) {
            //Set EstimateTime
            estTimeView = (MyFontTextView) rootView.findViewById(R.id.tvEstTime);
        }

        // The estimates are strings that must parse as doubles, or the exception reaches
        // showRequest's catch. Example: "12.345" is shown as "12.35 min" in the default locale.
        estTimeView.setText(String.format("%.2f min", Double.parseDouble(requestDetail.getEstimatedTime())));
            //Set EstimateDistance
        if (estDistanceView == null) {

            estDistanceView = (MyFontTextView) rootView.findViewById(R.id.tvEstDistance);
        }

        estDistanceView.setText(String.format("%.2f km", Double.parseDouble(requestDetail.getEstimatedDistance())));

            //set priceEstimated
        if (priceView == null) {
            priceView = (TextView) rootView.findViewById(R.id.tv_est_price);
        }

        // This price uses a fixed currency prefix; a later duration reply (code 26) replaces it
        // with updateEstimatedPrice's payment_unit format.
        priceView.setText(String.format("R$ %.2f", Double.parseDouble(requestDetail.getEstimatedPrice())));



        if (destinationView == null) {
            destinationView = (MyFontTextView) rootView
                    .findViewById(R.id.tvDestinationAddressAcceptReject);

        }

        destinationView.setText(requestDetail.getDestinationAddress());
    }

    /**
     * Reverses showAcceptRejectView. The accept and reject buttons are left visible inside the
     * hidden panel, ready for the next request.
     */
    public void hideAcceptRejectView() {
        offlineButton.setVisibility(View.VISIBLE);
        acceptRejectLayout.setVisibility(View.GONE);

        rootView.findViewById(R.id.btnClientAccept)
                .setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btnClientReject)
                .setVisibility(View.VISIBLE);

        remainTimeButton.setVisibility(View.GONE);
        clientDetailView.setVisibility(View.GONE);
        // Clearing the saved seconds makes the next request start a full countdown.
        MainActivity.retryCount = 0;

        if (settings.isPaymentModeEnabled()) {
            paymentDescriptionView.setVisibility(View.GONE);
            paymentIcon.setVisibility(View.GONE);
            rootView.findViewById(R.id.llPaymentMethod).setVisibility(View.GONE);
        }
        if (clientLocationMarker != null) {
            // The client marker is removed and dropped only when isVisible() returns true; otherwise the
            // reference is kept.
            if (clientLocationMarker.isVisible()) {
                clientLocationMarker.remove();
                clientLocationMarker = null;
            }
        }
    }

    /**
     * Cancels and drops the static timer, clears the saved seconds and releases the shared player.
     * Calling it again does nothing harmful.
     */
    public void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        MainActivity.retryCount = 0;

        MainActivity.mediaPlayer = releaseMediaPlayer(MainActivity.mediaPlayer);
    }

    /**
     * Loads audioPush.wav from the app's files directory into a fresh looping player on the alarm
     * stream, without starting it; the countdown tick starts it. If the file is missing or loading
     * throws IOException, it falls back to the bundled beep.
     */
    @SuppressLint("SetWorldReadable")
    public void playPushSound() {

        if (MainActivity.mediaPlayer != null) {
            MainActivity.mediaPlayer = releaseMediaPlayer(MainActivity.mediaPlayer);
        }

        MainActivity.mediaPlayer = new MediaPlayer();
        // The file is made readable by all apps before it is handed to MediaPlayer.
        File audioFile = new File(Objects.requireNonNull(getActivity()).getFilesDir().getPath() + "/audioPush.wav");
        audioFile.setReadable(true, false);
        if (audioFile.exists()) {
            try {


                MainActivity.mediaPlayer.setDataSource(FacebookSdk.getApplicationContext(), Uri.parse(getActivity().getFilesDir().getPath() + "/audioPush.wav"));

                MainActivity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                MainActivity.mediaPlayer.prepare();
                MainActivity.mediaPlayer.setLooping(true);
                MainActivity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        MainActivity.mediaPlayer.seekTo(0);
                    }
                });
                // Returns once the custom sound is prepared, so the beep below plays only on the
                // fallback paths.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        playBeep();
    }

    /**
     * Unlike onAccurateLocation, a null fix is stored too and opens the location-service dialog.
     * With a map, each fix moves the own marker and snaps the camera to zoom 18.
     */
    @Override
    public void onRawLocation(Location location) {
        currentLocation = location;
        if (location != null) {
            if (googleMap != null) {
                if (myLocationMarker == null) {

                    myLocationMarker = googleMap
                            .addMarker(new MarkerOptions()
                                    .position(new LatLng(location.getLatitude(),
                                            location.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_provider))
                                    .title(getResources().getString(
                                            R.string.my_location)));

                    // The camera is moved without animation on every raw fix; updateCameraFollow
                    // animates instead.
                    googleMap
                            .moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));
                } else {
                    myLocationMarker.setPosition(new LatLng(location.getLatitude(
                    ), location.getLongitude()));
                    googleMap
                            .moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));
                }
            }
        } else {
            showLocationServiceDialog();
        }
    }

    /**
     * Creates the beep from a raw resource, already prepared. Its completion listener replays it
     * after 500 ms until releaseMediaPlayer sets audioState to 1.
     */
    public void playBeep() {

        MainActivity.mediaPlayer = MediaPlayer.create(mapActivity, R.raw.beep);

        MainActivity.mediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // Setting audioState to 0 here keeps the replay chain going after each
                        // completion.
                        if(audioState != 1){
                            audioState = 0;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed replay checks again, since the player may have
                                    // been released or the fragment detached during the 500 ms.
                                    if (MainActivity.mediaPlayer == null || getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    try {

                                        MainActivity.mediaPlayer.start();
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            }, 500);

                        }
                    }

                });
        // Returning true marks the error handled, so MediaPlayer does not call the completion
        // listener and no replay is scheduled.
        MainActivity.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                return true;
            }
        });
    }

    /**
     * Runs after a successful accept. It stores the request id, so polling stays off when the
     * online state is next applied, saves the provider's position and opens the job screen.
     */
    private void completeJob() {
        AppUtils.dismissProgressDialog();
        cancelCountdown();
        settings.setRequestId(requestDetail
                .getRequestId());
        // The marker position is preferred, then the last fix; with neither, the stored
        // coordinates keep their earlier values.
        if (myLocationMarker != null && myLocationMarker.getPosition() != null) {

            settings.setLatitude(String.valueOf(myLocationMarker
                    .getPosition().latitude));

            settings.setLongitude(String.valueOf(myLocationMarker
                    .getPosition().longitude));

        } else if (currentLocation != null) {

            settings
                    .setLatitude(String.valueOf(currentLocation.getLatitude()));

            settings
                    .setLongitude(String.valueOf(currentLocation.getLongitude()));
        }


        // The job screen gets jobstatus 1 and the whole request, serialized, under the tag
        // "jobDoneFragment".
        JobFragment jobFragment = new JobFragment();
        Bundle args = new Bundle();
        args.putInt("jobstatus", 1);
        args.putSerializable("requestDetails", requestDetail);
        jobFragment.setArguments(args);
        mapActivity.showFragment(jobFragment, false, "jobDoneFragment", true);
    }

    /**
     * Asks the server for the provider's current availability with a GET (code 19).
     * onActivityCreated calls it once, and its reply drives updateOnlineUi.
     */
    private void checkDriverState() {
        if (!AppUtils.isNetworkAvailable(mapActivity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet),
                    mapActivity);
            return;
        }

        requestParams = new HashMap<String, String>();
        final ApiEndpoints urls1 = new ApiEndpoints(mapActivity);
        String url1 = urls1.checkStateUrl + "id="
                + settings.getUserId() + "&token="
                + settings.getSessionToken();
        requestParams.put("url", url1);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Objects.requireNonNull(getActivity()));
        }

        // Code 19 shares its handling with the toggle reply (code 20) in onResult.
        requestQueue.add(new MapRequest(Request.Method.GET,
                requestParams, 19, this, this));
    }

    /**
     * Sends a state toggle (code 20). The progress dialog is shown only when isAdded() is true; the
     * response handler dismisses it.
     */
    private void toggleOnlineState() {
        if (!AppUtils.isNetworkAvailable(mapActivity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet),
                    mapActivity);
            return;
        }
        if (isAdded()) {
            AppUtils.showProgressDialog(
                    mapActivity,
                    getResources().getString(
                            R.string.progress_changing_avaibilty), false);
        }

        // The toggle is a POST carrying only the user id and token; the code 20 reply reports the
        // resulting availability.
        requestParams = new HashMap<String, String>();
        final ApiEndpoints urls = new ApiEndpoints(mapActivity);
        String url = urls.toggleStateUrl;
        requestParams.put("url", url);
        requestParams.put("id", settings.getUserId());
        requestParams.put("token", settings.getSessionToken());

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Objects.requireNonNull(getActivity()));
        }

        MapRequest mapRequest = new MapRequest(Request.Method.POST,
                requestParams, 20, this, this);
        requestQueue.add(mapRequest);
    }

    private void updateOnlineUi(boolean isOnline) {
        // Returns unless isAdded() is true and the activity is alive.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The button's selected state holds the online flag; onResume reads it to decide whether
        // to restart polling.
        offlineButton.setSelected(isOnline);
        if (offlineButton.isSelected()) {
            if (isAdded()) {
                mapActivity.title.setText(mapActivity
                        .getResources().getString(R.string.app_name));
                offlineButton
                        .setText(mapActivity.getResources()
                                .getString(R.string.text_go_offline));

                offlineLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
                offlineButton.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.bg_btn_chf_03, null));

                offlineButton.setTextColor(ContextCompat
                        .getColor(Objects.requireNonNull(getContext()),
                                R.color.white));
            } else {
                Log.e("ERROR", "FRAGGMENT ");
                launchActivity(MapActivity.class);
            }

            // Location updates run on the host activity; hostActivity from onAttach stands in when
            // getActivity() returns null.
            BaseLocationActivity activity = (BaseLocationActivity) getActivity();

            activity = activity != null ? activity
                    : (BaseLocationActivity) hostActivity;
            activity.startLocationUpdates();

            if (isOnline & offlineButton != null) {
                this.isOnline = true;

                try {
                    Bubble.show(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (isAdded()) {
                this.isOnline = false;
                mapActivity.title
                        .setText(getString(R.string.text_offline));

                offlineButton.setText(getString(R.string.text_go_online));
                offlineButton.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.bg_btn_chf_02, null));

                offlineButton.setTextColor(ContextCompat
                        .getColor(Objects.requireNonNull(getContext()),
                                R.color.white));

                offlineLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.GONE);

                try {
                    Bubble.hide(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "ERROR FRAGGMENT ");
                launchActivity(MapActivity.class);
            }

            BaseLocationActivity activity = (BaseLocationActivity) getActivity();
            if (activity != null) {
                activity.stopLocationUpdates();
            }
        }
    }

    /**
     * Sends a toggle with only a Context, using its own preferences and a new Volley queue, so it
     * works without a fragment instance.
     */
    public static void sendOnlineToggle(Context context) {
        AppPreferences appPrefs = new AppPreferences(context);
        HashMap<String, String> requestMap = new HashMap<>();
        ApiEndpoints apiEndpoints = new ApiEndpoints(context);

        String urlLogin = apiEndpoints.toggleStateUrl;
        requestMap.put("url", urlLogin);
        requestMap.put("id", appPrefs.getUserId());
        requestMap.put("token", appPrefs.getSessionToken());

        // The result listener is null, so the reply is dropped; only errors are logged.
        Volley.newRequestQueue(context).add(new MapRequest(Request.Method.POST, requestMap, 20, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.log(AppConstants.TAG, error.getMessage());
            }
        }));
    }

    /**
     * Answers the current request with a POST (code 4). A value of 1 means accept and 0 means
     * reject, as onClick passes them. Without network it only shows a toast.
     */
    private void respondToRequest(int value) {
        if (!AppUtils.isNetworkAvailable(mapActivity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet),
                    mapActivity);
            return;
        }

        try {
            AppUtils.showProgressDialog(
                    mapActivity,
                    getResources().getString(R.string.progress_respond_request),
                    false);
        } catch (Exception j) {

            j.printStackTrace();
        }

        requestParams = new HashMap<>();

        if (requestDetail != null) {

            ApiEndpoints urls = new ApiEndpoints(
                    mapActivity);
            String url = urls.respondRequestUrl;
            requestParams.put("url", url);
            requestParams.put("id",
                    settings.getUserId());
            requestParams.put("request_id",
                    String.valueOf(requestDetail.getRequestId()));
            requestParams.put("token",
                    settings.getSessionToken());
            // The answer goes as the string "1" or "0".
            requestParams.put("accepted",
                    String.valueOf(value));

            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(Objects.requireNonNull(getActivity()));
            }

            requestQueue.add(new MapRequest(
                    1, requestParams, 4, this,
                    this));
        }
    }

    /**
     * Starts a countdown of totalCountdown seconds ticking once per second, but only when no timer
     * is held. Only a new timer sends the received acknowledgement.
     */
    public void startCountdown(int totalCountdown) {
        if (countdownTimer == null) {
            // Seconds are converted to milliseconds; 30 becomes 30000 ms, giving about thirty
            // ticks before onFinish.
            countdownTimer = new RequestCountdownTimer(totalCountdown * 1000,
                    1000);
            countdownTimer.start();

            sendRequestReceived();

            Log.i("seekBarStart", "seekBarStart");
        }
    }

    /**
     * The "new_request" broadcast only produces log lines; requests reach the screen through the
     * poll reply (code 3).
     */
    private class NewRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                AppLog.log(TAG, "FROM BROADCAST - NewRequestReceiver->"
                        + intent.getStringExtra("new_request"));
                Log.i(TAG, "timing Nova Solicitação, push recebido, ONRECEIVE");
            }

        }
    }

    /**
     * Scheduled every 3 s by the accept click when no push has been received yet. After the
     * preferences stop reporting a pending push, it marks the request screen as closed.
     */
    private class PushFallbackTask extends TimerTask {

        @Override
        public void run() {
            if (!settings.isPushReceived()) {
                Log.i(TAG, "timing push not received");
                // Busy-waits while the preferences report a pending push
                while (settings.isWaitingForPush()) {
                    try {
                        if (!settings.isPushReceived() && !settings.isRequestHandled()) {
                            Log.i(TAG, "timing confere");
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Cleared here, after the wait; onCreateView set it to true.
                settings.setRequestScreenOpen(false);
            }
        }
    }

    /**
     * Reads a JSON message from the "CANCEL_REQUEST" extra. When unique_id equals 2, the parsed
     * cancellation replaces requestDetail and the request ends as canceled by the client. A null
     * or malformed message goes to the catch.
     */
    private class CancelRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("CANCEL_REQUEST");
            AppLog.log(TAG,
                    "FROM BROAD CAST - CancelRequestReceiver----->" + message);
            try {
                JSONObject job = new JSONObject(message);

                int uniqueId = job.getInt("unique_id");
                // Other unique_id values are ignored.
                if (uniqueId == 2) {
                    ClientRequestFragment.this.requestDetail = ClientRequestFragment.this.helper
                            .parseCancelRequest(message);

                    if (ClientRequestFragment.this.requestDetail != null) {
                        endRequest(true);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Clears the current request and goes back to waiting. When the client canceled, a toast is
     * shown and MapActivity is not brought forward. In either case polling restarts.
     */
    private void endRequest(boolean clientCanceled) {

        if (clientCanceled && isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.user_canceled_request),
                    Toast.LENGTH_SHORT).show();
        }

        // Both flags are cleared, so the next answer cannot open the job screen and onResume may
        // restart polling.
        isAcceptPending = hasIncomingRequest = false;

        hideAcceptRejectView();

        try {
            Bubble.setIcon(R.drawable.bubble_default, getContext());
            Bubble.restore(getActivity(), 1500);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Preferences drop the active flag and the stored request data.
        settings.setHasActiveRequest(false);

        settings.clearRequestData();

        if (clientLocationMarker != null) {
            if (clientLocationMarker.isVisible()) {
                clientLocationMarker.remove();
                clientLocationMarker = null;
            }
        }

        cancelCountdown();
        cancelNotification();
        // Polling restarts even if the provider is offline; the next state reply or toggle stops
        // it again.
        startUpcomingCheck();

        if (!clientCanceled) {
            launchActivity(MapActivity.class);
        }
    }

    /**
     * Cancels the notification with id 0, the one this screen clears when a request is answered or
     * ends. Errors are only printed.
     */
    private void cancelNotification() {
        try {

            NotificationManager mNotificationManager = (NotificationManager) mapActivity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(0);
            }
        } catch (Exception p) {
            p.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * Fetches the map asynchronously only while none is held. The callback turns off the built-in
     * controls and moves the camera to the last known position at zoom 18.
     */
    private void initMap() {
        if (googleMap == null) {
            ((MapView) rootView.findViewById(R.id.clientReqMap)).getMapAsync(new OnMapReadyCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onMapReady(GoogleMap map) {
                    ClientRequestFragment.this.googleMap = map;
                    Log.i("onMapReady", "map = " + ClientRequestFragment.this.googleMap);
                    ClientRequestFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                    ClientRequestFragment.this.googleMap.setMyLocationEnabled(false);
                    ClientRequestFragment.this.googleMap.getUiSettings().setCompassEnabled(false);
                    ClientRequestFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    ClientRequestFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                    ClientRequestFragment.this.googleMap.setBuildingsEnabled(false);

                    if (locationUpdater != null && locationUpdater.getLastLatLng() != null) {
                        final CameraUpdate cameraMove = CameraUpdateFactory
                                .newLatLngZoom(new LatLng(locationUpdater.getLastLatLng().latitude,
                                        locationUpdater.getLastLatLng().longitude), 18);
                        ClientRequestFragment.this.googleMap.moveCamera(cameraMove);

                    }
                    // Returning true consumes the click, so a marker tap only opens its info
                    // window and the camera does not recenter.
                    ClientRequestFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(
                                Marker arg0) {
                            arg0.showInfoWindow();
                            return true;
                        }
                    });
                    // ensureMap returns at once here, because googleMap was just set.
                    ensureMap();
                }
            });

        }
    }

    /**
     * Requests a map only when none is held.
     */
    private void ensureMap() {
        if (googleMap != null) {
            return;
        }
        initMap();
    }

    /**
     * For the first five ticks it only records a baseline. After that, the camera animates to the
     * current fix whenever its coordinates differ from the last followed fix. Example: at tick 6,
     * a moved fix animates and becomes the baseline; at tick 7, an unchanged fix does nothing.
     */
    public void updateCameraFollow(int seconds) {
        if (seconds <= 5) {
            lastCameraLocation = currentLocation;
        }
        if (seconds > 5 && currentLocation != null) {
            CameraUpdate cameraMove = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 18);

            // Without a map, a fix or a baseline, the tick is skipped and the baseline stays.
            if (googleMap != null && currentLocation != null && lastCameraLocation != null) {
                if (lastCameraLocation.getLongitude() != currentLocation.getLongitude()
                        || lastCameraLocation.getLatitude() != currentLocation.getLatitude()) {
                    lastCameraLocation = currentLocation;
                    googleMap.animateCamera(cameraMove);
                }
            }
        }
    }

    /**
     * The order matters: the map view needs onCreate before initMap asks it for a map. Location
     * updates start next, with this fragment as the listener, and the state check comes last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = new com.androidquery.AQuery(mapActivity);

        mapView = (MapView) rootView.findViewById(R.id.clientReqMap);
        // The state saved in onCreate is passed here, because the map view exists only after
        // onCreateView.
        mapView.onCreate(savedState);
        initMap();

        locationUpdater = new LocationHelper(getActivity(), getActivity());
        locationUpdater.setListener(this);
        locationUpdater.startLocationUpdates();

        checkDriverState();
    }

    // Removes the nested map fragment, if any, before the view goes away
    @Override
    public void onDestroyView() {
        SupportMapFragment mapFragment;
        if (getFragmentManager() != null) {
            mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.clientReqMap);
        } else {
            mapFragment = null;
        }
        if (mapFragment != null) {
            try {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Dropping the map reference makes the next initMap fetch a map for the new view.
        googleMap = null;
        super.onDestroyView();
    }

    /**
     * Counts down the response time. Each tick updates the remaining-seconds button and saves it
     * in retryCount, and the first visible tick starts the alert sound. onFinish ends a request
     * still waiting for an answer.
     */
    private class RequestCountdownTimer extends CountDownTimer {

        public RequestCountdownTimer(long totalTime, long offset) {
            super(totalTime, offset);
        }

        @Override
        public void onFinish() {
            // statusCode is 1 only between showRequest and an accept or reject click, so a
            // finished countdown after an answer shows no timeout.
            if (MainActivity.statusCode == 1) {
                AppUtils.showToast(mapActivity.getResources().getString(
                        R.string.toast_time_over), mapActivity);
                endRequest(false);
                launchActivity(MapActivity.class);
            }
            MainActivity.retryCount = 0;
            cancel();
        }

        @Override
        public void onTick(long timeLeft) {
            // Ticks after the host is gone or finishing, or while the fragment is hidden, change
            // nothing on screen and save nothing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            int remaingTime = (int) (timeLeft / 1000);

            if (!isVisible()) {
                return;
            }

            // With sound enabled, the first visible tick for a request starts the shared player.
            // If there is none, it first loads the custom sound or beep. requestState drops to 0,
            // so later ticks do not restart it.
            if (settings.isSoundEnabled() && requestState == 1) {
                requestState = 0;
                if (MainActivity.mediaPlayer != null && getActivity() != null && !getActivity().isFinishing()) {
                    audioState = 0;
                    try {
                        MainActivity.mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    audioState = 0;
                    playPushSound();
                    if (MainActivity.mediaPlayer != null && getActivity() != null && !getActivity().isFinishing()) {
                        try {
                            MainActivity.mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The button text must stay a plain integer; onPause parses it back.
            remainTimeButton.setText(String.format("%d", remaingTime));
            // One second left is saved as 0, which showRequest treats like an empty value and
            // restarts at the full response time. Example: timeLeft 29400 ms saves 29.
            if (remaingTime == 1) {
                MainActivity.retryCount = 0;
            } else {
                MainActivity.retryCount = remaingTime;
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; the my-location button recenters the camera at zoom 18
     * when both a fix and the map exist.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMyLocation:
                if (currentLocation != null && googleMap != null) {
                    CameraUpdate cameraMove = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 18);
                    googleMap.animateCamera(cameraMove);
                }
                break;
            case R.id.btnClientAccept:

                // Setting statusCode to 0 keeps the countdown's onFinish from reporting a timeout
                // once the provider has answered.
                MainActivity.statusCode = 0;
                MainActivity.retryCount = 0;
                MainActivity.mediaPlayer = releaseMediaPlayer(MainActivity.mediaPlayer);
                cancelCountdown();
                mapActivity.onDriverAction();
                isAcceptPending = true;
                // Without a received push, PushFallbackTask starts after 3 s and repeats every 3 s
                // on a new timer, replacing any earlier one.
                if (!settings.isPushReceived()) {
                    Log.i(TAG,
                            "timing Nova Solicitação, push não recebido");
                    if (pushTimer != null) {
                        pushTimer.cancel();
                    }
                    pushTimer = new Timer();
                    pushTimer.scheduleAtFixedRate(
                            new ClientRequestFragment.PushFallbackTask(), 3000,
                            3000);
                } else {
                    Log.i(TAG, "timing Nova Solicitação, push recebido");
                }
                try {
                    Bubble.showAccepted(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                respondToRequest(1);
                break;

            case R.id.btnOffline:
                // Stays unclickable until the state reply in onResult makes it clickable again.
                offlineButton.setClickable(false);
                mapActivity.onDriverAction();

                toggleOnlineState();
                break;
            case R.id.btnClientReject:
                MainActivity.mediaPlayer = releaseMediaPlayer(MainActivity.mediaPlayer);
                cancelCountdown();
                MainActivity.statusCode = 0;
                MainActivity.retryCount = 0;

                try {
                    mapActivity.onDriverAction();
                } catch (Exception l) {
                    launchActivity(MapActivity.class);
                    l.printStackTrace();
                }

                // A cleared isAcceptPending makes a successful code 4 reply end the request
                // instead of opening the job screen.
                isAcceptPending = false;
                respondToRequest(0);
                try {
                    Bubble.restore(getActivity(), 0);
                } catch (Exception f) {
                    f.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    /**
     * The map view gets the resume event, and polling restarts only when the provider is online,
     * no request id is stored and no request is on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // The -1 request id means no accepted job is stored; completeJob stores a real id, which
        // keeps polling off.
        if (offlineButton.isSelected() && settings.getRequestId() == -1 && !hasIncomingRequest) {
            startUpcomingCheck();
        }

        mapActivity.showTitle(getString(R.string.app_name));
        MainActivity.markForeground();
    }

    /**
     * Forwards the pause to the map view and records, through MainActivity, that the app went to
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Saves the remaining seconds shown on the button while a countdown runs; the text must
        // parse as an integer. Without one, the next request starts a full countdown.
        MainActivity.retryCount = countdownTimer != null ? Integer.valueOf(remainTimeButton.getText().toString()) : 0;

        MainActivity.markBackground();
    }
}

/*
 * Runs the provider's screen for one active ride, from setting out towards the client until the
 * ride is completed or cancelled. A tap on the status label sends the server call that matches
 * jobStatus, and each reply reaches onResult tagged with its service code, which moves jobStatus
 * forward and refreshes the labels, markers and route lines. While the fragment is resumed, a
 * Timer polls the request every three seconds; that reply (code 5) carries destination or payment
 * changes, a client cancellation or a finished ride. Location callbacks keep the provider, pickup
 * and destination markers placed, a one-second handler recentres the camera, and three local
 * broadcasts push cancellation, destination and payment updates.
 */
package library.feedback;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.homodriver.provider.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import library.MainActivity;
import library.MapActivity;
import library.base.BaseMapActivity;
import library.locationupdate.LocationHelper;
import library.model.RequestDetails;
import library.model.Route;
import library.model.RouteLeg;
import library.net.MapRequest;
import library.net.MultipartUploader;
import library.net.ResponseParser;
import library.net.ResultCallback;
import library.util.ApiEndpoints;
import library.util.AppConstants;
import library.util.AppLog;
import library.util.AppPreferences;
import library.util.AppUtils;
import library.util.Bubble;
import library.widget.MyFontTextView;
import library.widget.MyFontTextViewMedium;

import org.json.JSONObject;

/**
 * Serves as its own callback for map readiness, Volley replies (onResult and onErrorResponse),
 * location updates and view clicks, which is why every request it queues passes this twice to
 * MapRequest.
 */
public class JobFragment extends BaseMapActivity implements ComponentCallbacks2, OnMapReadyCallback, ResultCallback, LocationHelper.LocationCallback {
    /**
     * These views are static, so they refer to the views of the most recently created instance.
     * onCreateView() reassigns them each time, and onDestroyView() clears them with its view.
     */
    public static MyFontTextView jobDistanceView;
    public static MyFontTextView jobTimeView;
    public static MyFontTextViewMedium jobDistanceTitleView;
    public static String statusMessage;
    public static MyFontTextViewMedium jobTimeTitleView;
    /**
     * Besides real taps, onResume() clicks it in code, so the camera moves back to the stored
     * position each time the screen returns.
     */
    public FloatingActionButton locationButton;
    /**
     * Shown at statuses 2 and 4 by updateStatusLabel, hidden at status 3, and hidden again each
     * time a view is created.
     */
    public Button navigateButton;
    /**
     * Recreated on each offline check only to post a toast on the main looper, because
     * pollJobStatus runs on the Timer thread.
     */
    Handler mainHandler;
    /**
     * Line towards the destination, drawn by reply 23 once jobStatus is 3 or more; each redraw
     * removes the previous line first, so at most one is on the map.
     */
    private Polyline destinationRoute;
    /**
     * Line from the provider to the pickup point, drawn by reply 25 while jobStatus is below 3 and
     * removed when the provider arrives.
     */
    private Polyline providerRoute;
    /**
     * Step of the ride as this screen tracks it, which decides what a tap on the status label
     * sends: 1 sends provider-started, 2 provider-arrived, 3 starts the ride and 4 asks to
     * complete it. It starts from the arguments and is advanced by replies 7, 8 and 9.
     */
    private int jobStatus = 0;
    private Marker destinationMarker;
    private GoogleMap googleMap;
    private RequestQueue requestQueue;
    /**
     * Buffer between reply 21 and drawRoutePath: the parser appends to it, and drawRoutePath
     * clears it only after drawing.
     */
    private ArrayList<LatLng> routePoints;
    private MyFontTextViewMedium clientNameView;
    private MyFontTextViewMedium clientRatingView;
    private MyFontTextView statusView, destinationAddressView;
    private ImageView clientImageView;
    /**
     * Parses every server reply handled in onResult; it is created in onActivityCreated.
     */
    private ResponseParser jobApi;
    /**
     * Seconds counted by the tick runnable since onCreate; onTick uses it to hold off camera moves
     * for the first few seconds.
     */
    private int elapsedSeconds;
    /**
     * lastLatitude and lastLongitude hold the stored coordinates, as text, that onTick last moved
     * the camera to.
     */
    private String jobAddress, destinationAddress, userId, userToken, lastLatitude, lastLongitude;
    /**
     * destinationPending is 1 after a SET_DESTINATION broadcast until refreshLocation shows the
     * new address with its toast. estimateState is 0 before the estimate directions request, 1
     * while it is pending, and 2 once reply 25 has filled in the estimate. requestId is copied
     * from the request at start-up and goes into every server URL.
     */
    private int destinationPending, estimateState, requestId;
    /**
     * Request as last known; replaced by a poll reply that hasRequestChanged flags or that brings
     * a new payment mode, and by replies 7 and 10.
     */
    private RequestDetails jobRequest;
    private com.androidquery.AQuery imageLoader;
    private View rootView;
    /**
     * Bundle kept from onCreate so that onActivityCreated, which has the view, can hand it to
     * mapView.onCreate.
     */
    private Bundle savedMapState;
    private MapView mapView;
    /**
     * providerMarker follows this device's fixes; clientMarker is the pickup point and is hidden
     * once the ride starts.
     */
    private Marker providerMarker, clientMarker;
    DecimalFormat distanceFormat;
    private LocationHelper locationTracker;
    /**
     * Last fix from onAccurateLocation; followBearing measures its camera bearing from here.
     */
    private Location currentLocation;
    /**
     * Text typed in the cancel dialog; reset to empty each time the dialog opens.
     */
    private String cancelReason;
    /**
     * Destination that refreshLocation last handled; setting it to null makes the next call redraw
     * even when the point has not moved.
     */
    private LatLng lastLocation;
    /**
     * True once this provider's own cancellation succeeded (reply 72), so returnToRequest leaves
     * out the client-cancelled toast.
     */
    private boolean requestCanceled;
    /**
     * Set in onResume and cancelled in onPause, so polling runs only while the screen is in the
     * foreground.
     */
    private Timer pollTimer;
    private BroadcastReceiver cancelRequestReceiver, destinationReceiver, paymentReceiver;
    /**
     * Drives the one-second tick loop from onCreate until onDestroy removes its callbacks.
     */
    private Handler tickHandler;
    /**
     * Turns true on the first camera change after the provider marker exists; it limits
     * followBearing to that single change and lets onResume redraw the approach line.
     */
    private boolean cameraMoved = false;

    /**Fetch directions from Google services
     * @param origin start of the route
     * @param destination end of the route*/
    private void fetchDirections(LatLng origin, LatLng destination){
        // Returns early when isAdded() is false or either point is missing. The reply comes back with
        // service code 25, which draws the provider route.
        if(!isAdded() || origin == null || destination == null)return;
        HashMap<String, String> params = new HashMap<>();
        // The coordinates are filled in through %s, so each double appears in its plain toString
        // form, for example -23.5; the key comes from the string resources.
        params.put("url", String.format(getString(R.string.maps_host_url) + "maps/api/directions/json?origin=%s,%s&destination=%s,%s&sensor=false&key=%s",
                origin.latitude, origin.longitude, destination.latitude, destination.longitude, getString(R.string.direction_api_key)));
        // Every sender repeats this lazy creation so that it does not depend on the queue from
        // onCreate; when mapActivity is also null the request is not sent.
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.GET, params, 25, this,this));
    }

    /**Show the client details (Name, photo, rating, address and destination address)
     * @param requestDetails the details of the request to be shown*/
    private void showClientInfo(RequestDetails requestDetails){
        // Needs an attached fragment and the inflated view tree; a null request shows nothing.
        if(!isAdded() || rootView == null || requestDetails == null) return;
        if(clientNameView == null)
            clientNameView = rootView.findViewById(R.id.tvClientName);
        clientNameView.setText(requestDetails.getClientName());
        //until the provider has arrived, show the pickup address
        if(jobStatus <= 2) {
            if (destinationAddressView == null)
                destinationAddressView = rootView.findViewById(R.id.tvDestinationAddress);
            // At statuses 1 and 2 the address label shows the pickup address; later steps use the
            // same label for the destination.
            destinationAddressView.setText(requestDetails.getAddress());
            destinationAddressView.setVisibility(View.VISIBLE);
        }
        //if the client has any rating, show it
        if(requestDetails.getClientRating() != 0){
            if(clientRatingView == null)
                clientRatingView = rootView.findViewById(R.id.tvClientRating);
            // Formatted through %s, so the rating appears as its plain string form, and a zero
            // rating leaves the label as it was.
            clientRatingView.setText(String.format("%s", requestDetails.getClientRating()));
        }
        // With no image URL the bundled user drawable is loaded instead; either way the pBar
        // progress view shows while loading.
        if (TextUtils.isEmpty(requestDetails.getClientImage()))
            imageLoader.id(clientImageView).progress(R.id.pBar).image(R.drawable.user);
        else
            imageLoader.id(clientImageView).progress(R.id.pBar).image(requestDetails.getClientImage());
    }

    /**set the variables of the screen to update the information
     * @param requestDetails the details of the request
     * @param currentJobStatus the status of the job*/
    private void updateJobDetails(RequestDetails requestDetails, int currentJobStatus) {
        if(!isAdded() || rootView == null)return;
        // The labels are looked up again only if null, because the shared static views may have
        // been cleared by onDestroyView.
        if (jobDistanceTitleView == null)
            jobDistanceTitleView = rootView.findViewById(R.id.tvJobDistanceTitle);
        if (jobTimeTitleView == null)
            jobTimeTitleView = rootView.findViewById(R.id.tvJobTimeTitle);
        if (jobDistanceView == null)
            jobDistanceView = rootView.findViewById(R.id.tvJobDistance);
        if (jobTimeView == null)
            jobTimeView = rootView.findViewById(R.id.tvJobTime);
        if (destinationAddressView == null)
            destinationAddressView = rootView.findViewById(R.id.tvDestinationAddress);
        //from status 4 on, show the total distance and time of the request
        if(currentJobStatus >= 4) {
            // Titles switch from estimated to total values once the ride is under way.
            jobDistanceTitleView.setText(getString(R.string.text_total_distance));
            jobTimeTitleView.setText(getString(R.string.text_total_time));
            if (requestDetails.getDistance() != null) {
                // Distance arrives as text and is rounded by the 0.00 pattern, so "3.456" shows as
                // 3.46 followed by the km label; text that is not a number throws
                // NumberFormatException.
                float distance = Float.parseFloat(requestDetails.getDistance());
                jobDistanceView.setText(String.format("%s %s", distanceFormat.format(distance), getString(R.string.text_distance_km)));
            } else
                jobDistanceView.setText(String.format("0 %s", getString(R.string.text_distance_km)));
            // Time and destination address come from the jobRequest field rather than from the
            // requestDetails argument.
            jobTimeView.setText(String.format("%s %s", jobRequest.getTime(), mapActivity.getResources().getString(R.string.text_mins)));
            destinationAddressView.setText(jobRequest.getDestinationAddress());
            jobDistanceTitleView.setVisibility(View.VISIBLE);
            jobTimeTitleView.setVisibility(View.VISIBLE);
            jobDistanceView.setVisibility(View.VISIBLE);
            jobTimeView.setVisibility(View.VISIBLE);
            destinationAddressView.setVisibility(View.VISIBLE);
            //route from the provider position to the destination
            LatLng joinedStartLatLng = null;
            LatLng joinedDestinationLatLng = null;
            // Both ends are built only when every coordinate is present; the start is the
            // provider's position kept in settings.
            if(jobRequest != null && jobRequest.getDestinationLatitude() != null && jobRequest.getDestinationLongitude() != null)
                joinedDestinationLatLng = new LatLng(Double.parseDouble(jobRequest.getDestinationLatitude()), Double.parseDouble(jobRequest.getDestinationLongitude()));
            if(settings != null && settings.getLatitude() != null && settings.getLongitude() != null)
                joinedStartLatLng = new LatLng(Double.parseDouble(settings.getLatitude()), Double.parseDouble(settings.getLongitude()));
            // updateRoute places the destination pin and asks for the destination line, which
            // reply 23 draws.
            if(joinedStartLatLng != null && joinedDestinationLatLng != null) {
                updateRoute(joinedStartLatLng, joinedDestinationLatLng);
            }

        } else if(currentJobStatus == 3){
            // At pickup both route lines are removed and the estimate block is hidden until the
            // ride starts.
            if(destinationRoute != null)
                destinationRoute.remove();
            if(providerRoute != null)
                providerRoute.remove();
            jobDistanceTitleView.setVisibility(View.INVISIBLE);
            jobTimeTitleView.setVisibility(View.INVISIBLE);
            jobDistanceView.setVisibility(View.INVISIBLE);
            jobTimeView.setVisibility(View.INVISIBLE);
            destinationAddressView.setVisibility(View.GONE);
        } else if(estimateState == 0) {
            // Statuses 1 and 2 run this branch only once: estimateState moves to 1 so later calls
            // do not resend the estimate request, and reply 25 moves it to 2 after writing the
            // numbers.
            estimateState++;
            jobDistanceView.setVisibility(View.VISIBLE);
            jobTimeView.setVisibility(View.VISIBLE);
            destinationAddressView.setVisibility(View.VISIBLE);
            jobDistanceTitleView.setVisibility(View.VISIBLE);
            jobTimeTitleView.setVisibility(View.VISIBLE);
            jobDistanceTitleView.setText(getString(R.string.text_estimated_distance));
            jobTimeTitleView.setText(getString(R.string.text_estimated_time));
            LatLng joinedStartLatLng = null;
            LatLng joinedDestinationLatLng = null;
            // Here the target is the pickup point, so the estimate covers the provider's approach
            // to the client.
            if(jobRequest.getLatitude() != null && jobRequest.getLongitude() != null)
                joinedDestinationLatLng = new LatLng(Double.parseDouble(jobRequest.getLatitude()), Double.parseDouble(jobRequest.getLongitude()));
            if(settings.getLatitude() != null && settings.getLongitude() != null)
                joinedStartLatLng = new LatLng(Double.parseDouble(settings.getLatitude()), Double.parseDouble(settings.getLongitude()));
            if(joinedDestinationLatLng != null && joinedStartLatLng != null)
                fetchDirections( joinedStartLatLng, joinedDestinationLatLng);
            destinationAddressView.setText(jobRequest.getAddress());
        }
    }

    /**Fetch the path of the running request*/
    private void fetchJobDetails(){
        // Asks for the path already driven on this request; reply 21 parses it into routePoints
        // and draws it.
        AppUtils.showProgressDialog(mapActivity, getResources().getString(R.string.progress_loading), false);
        HashMap<String, String> params = new HashMap<>();
        ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
        // The id, token and request id are appended to the URL without encoding.
        String url = apiEndpoints.requestPathUrl + "id=" + userId + "&token=" + userToken + "&request_id=" + requestId;
        params.put("url", url);
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.GET, params, 21, this, this));
    }

    /**Send a complete request*/
    private void sendCompleteRequest() {
        // Completion happens in two stages when trip points were kept offline: the file upload
        // comes first, and the completion call follows from reply 73.
        if(!isAdded()) return;
        if (!AppUtils.isNetworkAvailable(mapActivity)){
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), mapActivity);
            return;
        }
        // Trip points kept offline go to the server before the ride is completed (reply 73).
        File pendingLocations = new File(mapActivity.getFilesDir(), "pending_locations.txt");
        // Sending the file returns at once; reply 73 deletes the file and calls this method again,
        // which then finds no file and sends the completion. If the delete reports failure, the
        // completion is not sent.
        if (pendingLocations.exists()) {
            HashMap<String, String> pendingParams = new HashMap<>();
            pendingParams.put("url", new ApiEndpoints(mapActivity).postPendingLocationsFileUrl);
            pendingParams.put("id", userId);
            pendingParams.put("token", userToken);
            pendingParams.put("request_id", String.valueOf(requestId));
            pendingParams.put("pending_locations_file", pendingLocations.getPath());
            new MultipartUploader(mapActivity, pendingParams, 73, this);
            return;
        } else
            AppUtils.showProgressDialog(mapActivity, getResources().getString(R.string.progress_send_request), false);
        String latitude;
        String longitude;
        String locationAccuracy;
        String distance;

        // The last fix of MapActivity is preferred. If that fix is null, or getActivity() is null or not a
        // MapActivity, the stored coordinates are sent with accuracy "0".
        try{
            // A ClassCastException or a null activity lands in the catch below, which uses the
            // stored coordinates, just like a null fix does.
            Location location = ((MapActivity) Objects.requireNonNull(getActivity())).getLastLocation();
            if(location != null){
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                locationAccuracy = String.valueOf(location.getAccuracy());
            } else {
                latitude = settings.getLatitude();
                longitude = settings.getLongitude();
                locationAccuracy = "0";
            }
        } catch (Exception e){
            locationAccuracy = "0";
            e.printStackTrace();
            latitude = settings.getLatitude();
            longitude = settings.getLongitude();
        }
        // The distance sent is the running total kept in settings, written out as its string form;
        // nothing is measured here.
        distance = String.format("%s", settings.getDistance());

        // POST to the completion endpoint; its reply arrives as code 10.
        HashMap<String, String> params = new HashMap<>();
        ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
        String url = apiEndpoints.requestCompletedUrl;
        params.put("url", url );
        params.put("id", userId);
        params.put("request_id", String.valueOf(requestId));
        params.put("token", userToken);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("location_accuracy", locationAccuracy);
        params.put("distance", distance);

        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.POST, params, 10, this, this));
    }

    /**Send a start ride request*/
    private void sendStartRequest() {
        // Shares the offline check and location fallback of sendCompleteRequest, including
        // accuracy "0" when no live fix is used.
        if(!isAdded()) return;
        if (!AppUtils.isNetworkAvailable(mapActivity)){
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), mapActivity);
            return;
        } else
            AppUtils.showProgressDialog(mapActivity, getResources().getString(R.string.progress_send_request), false);
        String latitude;
        String longitude;
        String locationAccuracy;

        try{
            Location location = ((MapActivity) Objects.requireNonNull(getActivity())).getLastLocation();
            if(location != null){
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                locationAccuracy = String.valueOf(location.getAccuracy());
            } else {
                latitude = settings.getLatitude();
                longitude = settings.getLongitude();
                locationAccuracy = "0";
            }
        } catch (Exception e){
            locationAccuracy = "0";
            e.printStackTrace();
            latitude = settings.getLatitude();
            longitude = settings.getLongitude();
        }
        HashMap<String, String> params = new HashMap<>();
        ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
        String url = apiEndpoints.requestStartedUrl;
        params.put("url", url );
        params.put("id", userId);
        params.put("request_id", String.valueOf(requestId));
        params.put("token", userToken);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("location_accuracy", locationAccuracy);

        // The destination line is requested now, starting from the provider marker if it exists,
        // or else from the pickup marker. A missing destination marker throws inside this try and
        // is only logged, so the start call is sent anyway.
        try {
            LatLng start;
            LatLng end;
            if(providerMarker != null){
                start = providerMarker.getPosition();
                end = destinationMarker.getPosition();
            } else {
                start = clientMarker.getPosition();
                end = destinationMarker.getPosition();
            }
            updateRoute(start, end);
        } catch (Exception e){
            e.printStackTrace();
        }

        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        // POST whose reply, code 9, moves jobStatus to 4.
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.POST, params, 9, this, this));
    }

    /**Send a provider arrived request*/
    private void sendProviderArrived() {
        // Reports arrival with the stored coordinates from settings, not a live fix, unlike the
        // start and complete calls.
        if(!isAdded()) return;
        if (!AppUtils.isNetworkAvailable(mapActivity)){
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), mapActivity);
            return;
        } else
            AppUtils.showProgressDialog(mapActivity, getResources().getString(R.string.progress_send_request), false);
        HashMap<String, String> params = new HashMap<>();
        ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
        String url = apiEndpoints.requestProviderArrivedUrl;
        params.put("url", url );
        params.put("id", userId);
        params.put("request_id", String.valueOf(requestId));
        params.put("token", userToken);
        params.put("latitude", settings.getLatitude());
        params.put("longitude", settings.getLongitude());
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        // Reply code 8 moves jobStatus to 3, and error 430 leaves the screen.
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.POST, params, 8, this, this));
    }

    /**Tell the server that the provider is on the way to the client*/
    private void sendProviderStarted() {
        // Reports that the provider set off; reply code 7 moves jobStatus to 2.
        if(!isAdded()) return;
        if (!AppUtils.isNetworkAvailable(mapActivity)){
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), mapActivity);
            return;
        } else
            AppUtils.showProgressDialog(mapActivity, getResources().getString(R.string.progress_send_request), false);
        HashMap<String, String> params = new HashMap<>();
        ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
        String url = apiEndpoints.requestProviderStartedUrl;
        params.put("url", url );
        params.put("id", userId);
        params.put("request_id", String.valueOf(requestId));
        params.put("token", userToken);
        params.put("latitude", settings.getLatitude());
        params.put("longitude", settings.getLongitude());
        settings.getLongitude();
        // When both markers exist, the provider-to-pickup line is requested together with the
        // status call and comes back as reply 25.
        if(providerMarker != null && clientMarker != null){
            fetchDirections(providerMarker.getPosition(), clientMarker.getPosition());
        }
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.POST, params, 7, this, this));
    }

    /**Initialize google maps*/
    private void initMap() {
        // Runs once: later calls return while googleMap is set. onDestroyView() clears it, so a new view gets
        // a new map.
        if(!isAdded() || googleMap != null)return;
        // Looks the view up again rather than using the mapView field, which points to the same
        // view once onActivityCreated has run.
        MapView mapView = rootView.findViewById(R.id.jobMap);
        // The map arrives asynchronously; until it does, googleMap stays null and the marker and
        // camera methods return early or log a caught exception.
        mapView.getMapAsync(new OnMapReadyCallback(){
            @Override
            public void onMapReady(GoogleMap googleMap) {
                JobFragment.this.googleMap = googleMap;
                JobFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                JobFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                JobFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                JobFragment.this.googleMap.setBuildingsEnabled(false);
                // Zooms to level 18 on the tracker's last point when it has one; otherwise the
                // camera keeps its default start.
                if (locationTracker != null && locationTracker.getLastLatLng() != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationTracker.getLastLatLng().latitude, locationTracker.getLastLatLng().longitude), 18f));
                }
                // Draws any path points that reply 21 buffered before the map was ready.
                drawRoutePath();
                // Returning true consumes the tap, so the map skips its default camera move and
                // only the info window opens.
                JobFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return true;
                    }
                });
                ensureMap();
            }
        });
    }

    private void ensureMap() {
        // Make sure that the map has been initialized
        if (googleMap == null)
            initMap();
    }

    /**Draws the route path and adds it to the map*/
    private void drawRoutePath() {
        try {
            if (googleMap != null) {
                // Width 15, geodesic, in the color_transparent colour resource.
                PolylineOptions routeLine = new PolylineOptions();
                routeLine.addAll(routePoints);
                routeLine.width(15.0F);
                routeLine.geodesic(true);
                routeLine.color(getResources().getColor(R.color.color_transparent));
                googleMap.addPolyline(routeLine);
                // Cleared only after a successful draw, so while the map is null the points stay
                // buffered for the next call.
                routePoints.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Stop the polling timer of the JobFragment*/
    private void stopPolling() {
        // A cancelled Timer cannot be scheduled again, so the field is nulled and onResume creates
        // a fresh one.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**Opens the client request screen and stops polling process*/
    private void returnToRequest() {
        // Shared exit when the client cancels: poll reply 5 with status -1, the CANCEL_REQUEST
        // broadcast, or error 430 on arrival. It clears the stored request and swaps in the
        // request list screen.
        AppLog.log("JobFragment", "CANCEL_REQUEST");
        stopPolling();
        settings.clearRequest();
        Bubble.setIcon(R.drawable.bubble_default, getContext());
        // requestCanceled set by reply 72 means the provider cancelled, so the client-cancelled
        // toast is skipped.
        if (!requestCanceled)
            Toast.makeText(mapActivity, mapActivity.getResources().getString(R.string.user_canceled_request), Toast.LENGTH_SHORT).show();
        mapActivity.paymentStatus.setVisibility(View.GONE);
        MapActivity.jobScreenVisible = false;
        mapActivity.showFragment(new ClientRequestFragment(), false, "userRequestFragment", true);
    }

    /**Show the destination stored in the settings and update the route to it*/
    private void refreshLocation() {
        // Reads the destination from settings, where poll reply 5 and other writers keep it,
        // rather than from jobRequest.
        LatLng destinationLatLng = settings.getDestinationLatLng();
        String destinationAddress = settings.getDestinationAddress();
        boolean hasMoved = false;
        // A null lastLocation marks a forced refresh; hasMoved lets the same point through once.
        if(lastLocation == null){
            lastLocation = destinationLatLng;
            hasMoved = true;
        }
        // Worked case: lastLocation is null and the destination is (1,2), so lastLocation becomes
        // (1,2), hasMoved is true and the branch runs. A second call with (1,2) finds equal points
        // with hasMoved false and only logs. A call with (1,3) runs again.
        if (lastLocation != null && destinationLatLng != null &&
                ((lastLocation.latitude != destinationLatLng.latitude || lastLocation.longitude != destinationLatLng.longitude) || (
                        lastLocation.latitude == destinationLatLng.latitude && lastLocation.longitude == destinationLatLng.longitude && hasMoved))) {
            //if marker is already placed only update it's position
            if(destinationMarker != null){
                // Both paths call placeDestinationMarker; a marker that already exists is also
                // made visible, since onAccurateLocation can hide it at 0,0.
                placeDestinationMarker(destinationLatLng);
                destinationMarker.setVisible(true);
            } else
                placeDestinationMarker(destinationLatLng);

            // A known address is written to the label only after the ride starts and only when the
            // text changed. The field destinationAddress, which openNavigation reads, is updated
            // with it, and the destination-set toast shows once per broadcast because
            // destinationPending is reset.
            if(!destinationAddress.equalsIgnoreCase("")) {
                settings.setDestinationAddress(destinationAddress);
                if(!destinationAddressView.getText().toString().equalsIgnoreCase(destinationAddress) && jobStatus > 3) {
                    destinationAddressView.setText(destinationAddress);
                    this.destinationAddress = destinationAddress;
                    destinationAddressView.setVisibility(View.VISIBLE);
                    if(isAdded() && destinationPending == 1) {
                        destinationPending = 0;
                        Toast.makeText(getActivity(), getString(R.string.destination_set), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(destinationAddress.equalsIgnoreCase("")){
                // With no address text, the geocoding web service is asked, and reply 76 fills the
                // label.
                requestGeocode(String.valueOf(destinationLatLng.latitude), String.valueOf(destinationLatLng.longitude));
            }
            // Start point preference is the provider marker, then the pickup marker, then the
            // request's pickup coordinates; a parse failure is only logged.
            try {
                LatLng startLatLng;
                if(providerMarker != null && providerMarker.getPosition() != null)
                    startLatLng = providerMarker.getPosition();
                else if(clientMarker != null && clientMarker.getPosition() != null)
                    startLatLng = clientMarker.getPosition();
                else
                    startLatLng = new LatLng(Double.parseDouble(jobRequest.getLatitude()), Double.parseDouble(jobRequest.getLongitude()));
                updateRoute(startLatLng, destinationLatLng);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            Log.i("timing", "localização igual");
        }
        // Remembered even when nothing was drawn, so the next call compares against this point.
        lastLocation = destinationLatLng;
    }

    /**
     * Reached from PaymentReceiver and from poll reply 5 when the payment mode changes.
     */
    private void refreshPayment() {
        Log.i("timing", "updateClientPayment");
        // Skipped while the fragment is not visible; showPaymentType runs again when a new view is
        // created.
        if(isVisible())
            showPaymentType();
    }

    /**Show which payment type
     * (Cash, Card or Voucher)*/
    private void showPaymentType() {
        // Mode 1 is cash and 0 is card; any other value is shown as voucher with the card icon.
        if (settings.getPaymentMode() == 1){
            mapActivity.paymentStatus.setText(getString(R.string.text_type_cash));
            mapActivity.paymentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cash, 0, 0, 0);
        } else if(settings.getPaymentMode() == 0){
            mapActivity.paymentStatus.setText(getString(R.string.text_type_card));
            mapActivity.paymentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card, 0, 0, 0);

        } else {
            mapActivity.paymentStatus.setText(getString(R.string.text_type_voucher));
            mapActivity.paymentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.card, 0, 0, 0);

        }
        mapActivity.paymentStatus.setCompoundDrawablePadding(5);
        mapActivity.paymentStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Frames all three markers with 50 px padding, or the provider and pickup with 100 px when
     * there is no destination marker; with fewer markers the camera is left alone.
     */
    private void zoomToFitRoute() {
        try {
            CameraUpdate cameraUpdate;
            if(providerMarker != null && clientMarker != null && destinationMarker != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(providerMarker.getPosition().latitude, providerMarker.getPosition().longitude));
                builder.include(new LatLng(clientMarker.getPosition().latitude, clientMarker.getPosition().longitude));
                builder.include(new LatLng(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude));
                LatLngBounds bounds = builder.build();
                // Also saves the destination marker's position to settings, which openNavigation
                // uses as a fallback.
                settings.setDestinationLatitude(String.valueOf(destinationMarker.getPosition().latitude));
                settings.setDestinationLongitude(String.valueOf(destinationMarker.getPosition().longitude));
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                this.googleMap.animateCamera(cameraUpdate);
            } else if(providerMarker != null && clientMarker != null){ // zoom to fit provider and client
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(providerMarker.getPosition().latitude, providerMarker.getPosition().longitude));
                builder.include(new LatLng(clientMarker.getPosition().latitude, clientMarker.getPosition().longitude));
                LatLngBounds bounds = builder.build();
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                this.googleMap.animateCamera(cameraUpdate);
            }
        } catch (Exception e){
            // A null map, or a map not yet laid out, which newLatLngBounds rejects, throws here
            // and is only logged.
            e.printStackTrace();
        }
    }

    private void moveCameraTo(LatLng latLng){
        // Skips when the map or target is missing, or when getActivity() is null or finishing.
        if (googleMap == null || latLng == null || getActivity() == null || Objects.requireNonNull(getActivity()).isFinishing()) return;
        // Pans without changing the zoom.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
        try{
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e){
            Log.e(AppConstants.TAG, e.getMessage());
        }
    }

    /**Whether the polled request differs from the shown one in its destination*/
    private boolean hasRequestChanged(RequestDetails requestDetails) {
        // A different request id, or a missing request on either side, counts as changed.
        if(this.jobRequest != null && requestDetails != null && requestDetails.getRequestId() == this.jobRequest.getRequestId()) {
            // Same request but with any destination field null, empty or the text "null": treated
            // as unchanged, so an incomplete reply cannot clear a known destination.
            if(requestDetails.getDestinationLongitude() == null || requestDetails.getDestinationLongitude().equals("") || requestDetails.getDestinationLongitude().equals("null")
                    || requestDetails.getDestinationLatitude() == null || requestDetails.getDestinationLatitude().equals("") || requestDetails.getDestinationLatitude().equals("null")
                    || requestDetails.getDestinationAddress() == null|| requestDetails.getDestinationAddress().equals("") || requestDetails.getDestinationAddress().equals("null")){
                return false;
            } else if(requestDetails.getDestinationAddress().equals(this.jobRequest.getDestinationAddress()) && requestDetails.getDestinationLatitude().equals(this.jobRequest.getDestinationLatitude())
                    && !requestDetails.getDestinationLongitude().equals(this.jobRequest.getDestinationLongitude())) {
                // Same address and latitude with a different longitude counts as changed; for
                // example 46.1 against 46.2 returns true.
                return true;
            } else
                return !(requestDetails.getDestinationAddress().equals(this.jobRequest.getDestinationAddress()) && requestDetails.getDestinationLatitude().equals(this.jobRequest.getDestinationLatitude()));
        } else
            return true;
    }

    /**Update route on map
     * @param start a LatLng value as the start position
     * @param end a LatLng value as the end position*/
    private void updateRoute(LatLng start, LatLng end){
        // A zero end latitude is taken as no destination set, and nothing happens.
        if (start == null || end == null || end.latitude == 0) return;
        placeDestinationMarker(end);
        // Once the ride is under way, the address label is refreshed through the device geocoder
        // and the camera is refit before the new line arrives.
        if(jobStatus > 3) {
            reverseGeocode(String.valueOf(end.latitude), String.valueOf(end.longitude));
            zoomToFitRoute();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("url", String.format(getString(R.string.maps_host_url) + "maps/api/directions/json?origin=%s,%s&destination=%s,%s&sensor=false&key=%s",
                start.latitude, start.longitude, end.latitude, end.longitude, getString(R.string.direction_api_key)));
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null) {
            // The reply arrives as code 23, which draws the line only from status 3 on.
            requestQueue.add(new MapRequest(Request.Method.GET, params, 23, this,this));
        }
    }

    /**Tilt the camera and turn it towards the client position
     * @param location the LatLng value of where the camera should point*/
    private void followBearing(LatLng location) {
        // Needs the pickup marker, because the bearing points towards it.
        if(!isAdded() || clientMarker == null || clientMarker.getPosition() == null)return;
        try {
            Location location2 = new Location("dest");
            location2.setLatitude(clientMarker.getPosition().latitude);
            location2.setLongitude(clientMarker.getPosition().longitude);
            // The target stays on the given point, the bearing runs from the last accurate fix to
            // the pickup marker, the zoom is kept and the tilt is 45 degrees. A null fix or map
            // throws and is only logged.
            CameraPosition pos = new CameraPosition.Builder()
                    .target(location)
                    .bearing(currentLocation.bearingTo(location2))
                    .zoom(googleMap.getCameraPosition().zoom)
                    .tilt(45)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**Place destination marker
     * @param destination a LatLng value of where the marker should be*/
    private void placeDestinationMarker(LatLng destination) {
        // No marker is made or moved while the fragment is not visible.
        if (destination == null || googleMap == null || !isVisible()) return;
        // Created once and then moved, so there is never more than one destination pin.
        if (destinationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(destination);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client_destination));
            markerOptions.title(getString(R.string.text_destination));
            destinationMarker = googleMap.addMarker(markerOptions);
        } else
            destinationMarker.setPosition(destination);
    }

    /**
     * Sets the status label text and the navigate button for a step; values outside 1 to 4 change
     * neither.
     */
    private void updateStatusLabel(int jobStatus) {
        switch (jobStatus) {
            case 1:
                Log.i("timing", "setjobStatus providerStarted();");
                statusView.setText(mapActivity.getResources().getString(R.string.text_provider_started));
                break;
            case 2:
                navigateButton.setVisibility(View.VISIBLE);
                statusView.setText(mapActivity.getResources().getString(R.string.text_provider_arrived));
                break;
            case 3:
                navigateButton.setVisibility(View.GONE);
                statusView.setText(mapActivity.getResources().getString(R.string.text_request_started));
                break;
            // Refreshes the destination text, geocoding the pin if it exists or doing a full
            // refresh otherwise, then hides the pickup marker. If that marker does not exist yet,
            // one more try runs a second later.
            case 4:
                navigateButton.setVisibility(View.VISIBLE);
                if(destinationMarker != null)
                    reverseGeocode(String.valueOf(destinationMarker.getPosition().latitude), String.valueOf(destinationMarker.getPosition().longitude));
                else
                    refreshLocation();
                if(clientMarker != null)
                    clientMarker.setVisible(false);
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(clientMarker != null)
                                clientMarker.setVisible(false);
                        }
                    }, 1000);
                statusView.setText(mapActivity.getResources().getString(R.string.text_request_completed));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only stored here, because mapView is looked up later in onActivityCreated.
        this.savedMapState = savedInstanceState;
        requestQueue = Volley.newRequestQueue(mapActivity);
        destinationPending = 0;
        estimateState = 0;

        // Three local broadcasts drive this screen: CANCEL_REQUEST, SET_DESTINATION and
        // SET_PAYMENT. onDestroy() unregisters them.
        cancelRequestReceiver = new CancelRequestReceiver();
        IntentFilter cancelRequestFilter = new IntentFilter("CANCEL_REQUEST");
        // requireNonNull throws if the fragment has no activity at this point.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).registerReceiver(cancelRequestReceiver, cancelRequestFilter);

        destinationReceiver = new DestinationReceiver();
        IntentFilter destinationFilter = new IntentFilter("SET_DESTINATION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(destinationReceiver, destinationFilter);

        paymentReceiver = new PaymentReceiver();
        IntentFilter paymentFilter = new IntentFilter("SET_PAYMENT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentReceiver, paymentFilter);

        elapsedSeconds = 0;
        // The CALL_PHONE prompt appears as soon as the screen is created, before any call is
        // attempted.
        requestCallPermission();
        // This handler reposts itself every second until onDestroy() removes it. elapsedSeconds counts
        // ticks since creation and drives onTick.
        tickHandler = new Handler();
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                elapsedSeconds++;
                onTick(elapsedSeconds);
                tickHandler.postDelayed(this, 1000);
            }
        }, 1000);

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failed requests only close the dialog. The status label, disabled by its tap, is enabled
        // again only in onResult.
        AppUtils.dismissProgressDialog();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map when this fragment is the callback; initMap registers its own callback
        // instead.
        this.googleMap = googleMap;
        Log.i("onMapReady", "map = " + googleMap);
    }

    @Override
    public void onAccurateLocation(Location location) {
        // Fixes that arrive before the map is ready are dropped, not queued.
        if(location == null || googleMap == null) return;
        currentLocation = location;
        // The first fix creates the provider marker, zooms to level 16 and installs a camera
        // listener. Because of cameraMoved, that listener acts on its first firing only, turning
        // the camera towards the pickup when the trip has started.
        if(providerMarker == null){
            providerMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_provider)).title(getResources().getString(R.string.my_location)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),16));
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (!cameraMoved) {
                        cameraMoved = true;
                        if(settings.isTripStarted()) {
                            followBearing(providerMarker.getPosition());
                        }
                    }
                }
            });
        } else
            providerMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        // The pickup marker is created once; its title depends on whether the ride is already
        // under way at creation.
        if(clientMarker == null){
            clientMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(jobRequest.getLatitude()), Double.parseDouble(jobRequest.getLongitude()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client_org)));
            if(jobStatus == 4)
                clientMarker.setTitle(mapActivity.getResources().getString(R.string.job_start_location));
            else
                clientMarker.setTitle(mapActivity.getResources().getString(R.string.client_location));
        }
        // A destination pin is added only when the request has coordinates and neither is the text
        // "0".
        if(destinationMarker == null && jobRequest.getDestinationLatitude() != null && jobRequest.getDestinationLongitude() != null
                && !jobRequest.getDestinationLatitude().equals("0") && !jobRequest.getDestinationLongitude().equals("0")){
            destinationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(jobRequest.getDestinationLatitude()), Double.parseDouble(jobRequest.getDestinationLongitude()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client_destination)));
            destinationMarker.setTitle(mapActivity.getResources().getString(R.string.text_destination));
            // Also hidden when both parse to zero: for example "0.0" and "0.0" pass the text check
            // but give 0, so the pin stays hidden.
            destinationMarker.setVisible(!(Double.parseDouble(jobRequest.getDestinationLatitude()) == 0 && Double.parseDouble(jobRequest.getDestinationLongitude()) == 0));
            try {
                LatLng destination = new LatLng(Double.valueOf(jobRequest.getDestinationLatitude()), Double.valueOf(jobRequest.getDestinationLongitude()));
                // Asks for the destination line from the provider marker, which exists by this
                // point.
                updateRoute(providerMarker != null ? providerMarker.getPosition() : clientMarker.getPosition(), destination);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRawLocation(Location location) {

    }

    @Override
    public void onLatLngChanged(LatLng currentLocation) {
        // Before the map exists, position changes are ignored.
        if (googleMap == null) return;
        // Creates the same pickup and destination markers as onAccurateLocation, but it neither
        // hides the pin at 0,0 nor requests a route.
        if (clientMarker == null) {
            clientMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(jobRequest.getLatitude()), Double.parseDouble(jobRequest.getLongitude()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client_org)));
            if(jobStatus == 4)
                clientMarker.setTitle(mapActivity.getResources().getString(R.string.job_start_location));
            else
                clientMarker.setTitle(mapActivity.getResources().getString(R.string.client_location));
        }
        if(destinationMarker == null && jobRequest.getDestinationLatitude() != null && jobRequest.getDestinationLongitude() != null
                && !jobRequest.getDestinationLatitude().equals("0") && !jobRequest.getDestinationLongitude().equals("0")){
            destinationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(jobRequest.getDestinationLatitude()), Double.parseDouble(jobRequest.getDestinationLongitude()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client_destination)));
            destinationMarker.setTitle(mapActivity.getResources().getString(R.string.text_destination));
        }
        if (currentLocation != null && googleMap != null) {
            // The first provider marker made here refits the camera around the markers rather than
            // zooming to it; later calls only move it.
            if (providerMarker == null) {
                providerMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(currentLocation.latitude, currentLocation.longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_provider)).title(getResources().getString(R.string.my_location)));
                zoomToFitRoute();
            } else
                providerMarker.setPosition(new LatLng(currentLocation.latitude, currentLocation.longitude));
        }
    }

    @Override
    public void onConnected(Bundle savedInstanceState) {

    }

    @Override
    public void onResult(String response, int serviceCode) {
        // Every reply first closes the progress dialog and is ignored when isVisible() is false.
        AppUtils.dismissProgressDialog();
        // Replies for a hidden fragment are dropped, so their effects do not happen.
        if(!isVisible()) return;
        switch (serviceCode) {

            // Code 21 is the reply to fetchJobDetails; code 12 is handled the same way.
            case 21:
            case 12: {
                AppUtils.dismissProgressDialog();
                AppLog.log("JobFragment", "Path request :" + response);
                if (jobApi.isSuccessful(response)) {
                    jobApi.parseLocations(response, routePoints);
                    drawRoutePath();
                }
                break;
            }

            // Poll reply. Order matters: destination changes are applied first, then payment, then
            // cancellation, then an address change during the ride, and finally completion.
            case 5:
                RequestDetails requestDetails = jobApi.parseRequestStatus(response);
                RequestDetails oldRequestDetails = null;
                if (hasRequestChanged(requestDetails)) {
                    oldRequestDetails = this.jobRequest;
                    this.jobRequest = requestDetails;
                    // The new destination goes into settings, and lastLocation is cleared so
                    // refreshLocation redraws even if the point equals the last one.
                    if(requestDetails.getDestinationLatitude() != null && requestDetails.getDestinationLongitude() != null){
                        LatLng latLng = new LatLng(Double.parseDouble(requestDetails.getDestinationLatitude()), Double.parseDouble(requestDetails.getDestinationLongitude()));
                        settings.setDestinationLatLng(latLng);
                    }
                    settings.setDestinationAddress(requestDetails.getDestinationAddress());
                    lastLocation = null;
                    // When settings report the destination as changed, the map and label refresh
                    // is skipped here.
                    if(!settings.isDestinationChanged()){
                        refreshLocation();
                        // The pickup address shows only until the provider has arrived, as in
                        // showClientInfo.
                        if(jobStatus <= 2) {
                            destinationAddressView.setText(requestDetails.getAddress());
                            destinationAddressView.setVisibility(View.VISIBLE);
                        }
                    }
                    settings.setRequestUpdated(false);
                }
                // Only a payment mode of 0 or more that differs from the shown one replaces the
                // request and refreshes the payment label.
                if(requestDetails.getRequestId() == this.jobRequest.getRequestId()) {
                    if(requestDetails.getPaymentMode() > -1 && requestDetails.getPaymentMode() != this.jobRequest.getPaymentMode()){
                        this.jobRequest = requestDetails;
                        refreshPayment();
                    }
                }
                // && binds tighter than ||, so this reads as status -1 for the shown request, or
                // status -1 for another id while the shown request has id 0.
                if(requestDetails.getRequestId() == this.jobRequest.getRequestId() && requestDetails.getJobStatus() == -1
                        || requestDetails.getRequestId() != this.jobRequest.getRequestId()
                        && requestDetails.getJobStatus() == -1 && this.jobRequest.getRequestId() == 0){
                    Log.i("timing", "no_request, user canceled");
                    settings.setRequestStatus(0);
                    returnToRequest();
                    break;
                }
                // During the ride a changed destination address is geocoded on the device, and the
                // rest of this reply is skipped.
                if(oldRequestDetails != null && requestDetails.getJobStatus() == 4){
                    if(!oldRequestDetails.getDestinationAddress().equals(requestDetails.getDestinationAddress())){
                        reverseGeocode(requestDetails.getDestinationLatitude(), requestDetails.getDestinationLongitude());
                        break;
                    }
                }

                // Status 5 means the server has finished the ride: the kept trip points are
                // deleted and the feedback screen receives the request with the trip time from
                // settings.
                if(requestDetails.getJobStatus() == 5){
                    AppUtils.deletePendingLocations(Objects.requireNonNull(getContext()));
                    FeedbackFragment feedbackFragment = new FeedbackFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("requestDetails", requestDetails);
                    settings.setProviderStatus(1);
                    Bubble.setTime(getActivity(), 0L);
                    requestDetails.setTime(settings.getTripTime());
                    feedbackFragment.setArguments(bundle);
                    if(isAdded()){
                        MapActivity.jobScreenVisible = false;
                        mapActivity.showFragment(feedbackFragment, false, "feedbackFragment", true);
                    }
                    break;
                }
                break;
            // Reply to the pending-points upload from sendCompleteRequest.
            case 73:
                // Sent or not, the kept points are dropped once and the completion goes on.
                if (AppUtils.deletePendingLocations(Objects.requireNonNull(getContext())))
                    sendCompleteRequest();
                break;
            case 72: //canceled request
                AppLog.log("JobFragment", "cancel_job Response :" + response);
                Log.i("timing", "JobFragment, cancel_job");
                AppUtils.dismissProgressDialog();
                // On success the stored request, the polling and the bubble icon are cleared
                // before leaving, and requestCanceled is set so no client-cancelled toast follows.
                if (jobApi.isSuccessful(response)) {
                    mapActivity.paymentStatus.setVisibility(View.INVISIBLE);
                    settings.clearRequest();
                    Bubble.setIcon(R.drawable.bubble_default, getContext());
                    stopPolling();
                    requestCanceled = true;
                    AppUtils.showToast(mapActivity.getResources().getString(R.string.toast_cancel_trip), mapActivity);
                    mapActivity.paymentStatus.setVisibility(View.GONE);
                    MapActivity.jobScreenVisible = false;
                    mapActivity.showFragment(new ClientRequestFragment(), false, "userRequestFragment", true);
                } else
                    AppUtils.showToast(mapActivity.getResources().getString(R.string.toast_not_cancel_trip), mapActivity);
                break;
            case 9:
                // Without a fix or a destination there is no marker to route between.
                if (providerMarker != null && destinationMarker != null)
                    fetchDirections(providerMarker.getPosition(), destinationMarker.getPosition());
                AppUtils.dismissProgressDialog();
                AppLog.log("JobFragment", "request started response " + response);
                // Ride started: status 4 and the trip flag on. Trip time and distance are reset
                // here for service type 0, while type 1 resets them on reply 7.
                if (jobApi.isSuccessful(response)) {
                    settings.setTripStarted(true);
                    settings.setProviderStatus(1);
                    jobStatus = 4;
                    updateStatusLabel(jobStatus);
                    updateJobDetails(jobRequest, jobStatus);
                    if(settings.getServiceType() == 0){
                        settings.setTripTime(0L);
                        settings.setTripDistance(0f);
                    }
                    if(clientMarker != null) {
                        clientMarker.setTitle(mapActivity.getResources().getString(R.string.job_start_location));
                        clientMarker.setVisible(false);
                    }
                }
                // Enabled again whatever the outcome, so the provider can retry the step.
                statusView.setEnabled(true);
                break;
            case 10:
                AppUtils.dismissProgressDialog();
                Log.i("timing", " ---- Request_completed ------------------------------------------------");
                // Polling stops before the reply is checked, even when completion fails.
                stopPolling();
                settings.setRequestCompleted(true);
                AppLog.log("JobFragment", "request completed response " + response);
                // long responses are logged in parts of 1000 characters
                for (int i = 0; i <= response.length() / 1000; i++) {
                    // Slices of 1000 characters: 2500 characters give 0-1000, 1000-2000 and
                    // 2000-2500, while exactly 2000 gives a third, empty slice.
                    int start = i * 1000;
                    int end = (i + 1) * 1000;
                    end = end > response.length() ? response.length() : end;
                    Log.v("JobFragment", response.substring(start, end));
                }
                if (jobApi.isSuccessful(response)) {
                    AppUtils.deletePendingLocations(Objects.requireNonNull(getContext()));
                    FeedbackFragment feedbackFragment = new FeedbackFragment();
                    // The completion reply replaces jobRequest, and its status drives
                    // updateJobDetails, so status 4 or more shows the totals.
                    jobRequest = jobApi.parseRequestStatus(response);
                    updateJobDetails(jobRequest, jobRequest.getJobStatus());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("requestDetails", jobRequest);
                    settings.setProviderStatus(1);
                    Bubble.setTime(getActivity(), 0L);
                    jobRequest.setTime(settings.getTripTime());
                    feedbackFragment.setArguments(bundle);
                    if(isAdded()){
                        MapActivity.jobScreenVisible = false;
                        mapActivity.showFragment(feedbackFragment, false, "feedbackFragment", true);
                    }
                }
                statusView.setEnabled(true);
                break;

            case 8:
                Log.i("timing", "JobFragment, provider_arrived ---------------------------------------");
                AppUtils.dismissProgressDialog();
                AppLog.log("JobFragment", "provider arrived response " + response);
                // Arrived: status 3 hides the destination label and the route lines.
                if (jobApi.isSuccessful(response)) {
                    jobStatus = 3;
                    destinationAddressView.setVisibility(View.GONE);
                    updateStatusLabel(jobStatus);
                    updateJobDetails(jobRequest, jobStatus);
                } else if(jobApi.parseErrorCode(response) == 430){
                    // Error 430 is treated like a client cancellation and leaves the screen.
                    returnToRequest();
                }
                statusView.setEnabled(true);
                break;

            case 7:
                Log.i("timing", "JobFragment, provider_started ---------------------------------------");
                AppUtils.dismissProgressDialog();
                AppLog.log("JobFragment", "provider started response " + response);
                if (jobApi.isSuccessful(response)) {
                    // The started reply replaces jobRequest before status 2 is applied.
                    jobRequest = jobApi.parseRequestStatus(response);
                    jobStatus = 2;
                    updateStatusLabel(jobStatus);
                    updateJobDetails(jobRequest, jobStatus);
                    // Service type 1 starts counting trip time and distance from this step.
                    if(settings.getServiceType() == 1){
                        settings.setTripTime(0L);
                        settings.setTripDistance(0f);
                    }
                }
                statusView.setEnabled(true);
                break;

            case 25:
                AppUtils.dismissProgressDialog();
                // An empty reply leaves the current line and the estimate unchanged.
                if(!TextUtils.isEmpty(response)) {
                    Route route = new Route();
                    jobApi.parseRoute(response, route);
                    ArrayList<RouteLeg> routeLegs = route.getLegs();
                    ArrayList<LatLng> routePointsList = new ArrayList<>();
                    PolylineOptions r = new PolylineOptions();
                    // Points from every leg are joined into one line.
                    for (int j = 0; j < routeLegs.size(); j++) {
                        routePointsList.addAll(routeLegs.get(j).getPoints());
                    }
                    // The old line is removed even when the new one is not drawn because the
                    // provider has already arrived.
                    if(providerRoute != null)
                        providerRoute.remove();
                    r.addAll(routePointsList);
                    r.width(17.0F);
                    r.color(getResources().getColor(R.color.color_swipe));
                    // Drawn only before pickup; the camera is then refit around the markers.
                    if(googleMap != null && jobStatus < 3) {
                        providerRoute = googleMap.addPolyline(r);
                        zoomToFitRoute();
                    }
                    // Fills the estimate only when updateJobDetails requested it; the duration and
                    // distance are shown in their string form from the route.
                    if(estimateState == 1) {
                        jobTimeView.setText(String.valueOf(route.getDuration()));
                        jobDistanceView.setText(String.valueOf(route.getDistance()));
                        estimateState++;
                    }
                }
                break;

            case 23:
                Log.i("timing", "Destino Atualizado, draw_path");
                AppUtils.dismissProgressDialog();
                if(!TextUtils.isEmpty(response)){
                    Route route = new Route();
                    jobApi.parseRoute(response, route);
                    ArrayList<RouteLeg> routeLegs = route.getLegs();
                    ArrayList<LatLng> routePointsList = new ArrayList<>();
                    PolylineOptions r = new PolylineOptions();
                    for(int j = 0; j < routeLegs.size(); j++) {
                        routePointsList.addAll(routeLegs.get(j).getPoints());
                    }
                    if(destinationRoute != null)
                        destinationRoute.remove();
                    // From status 3 on, the approach line is dropped too, leaving only the
                    // destination line.
                    if(providerRoute != null && jobStatus >= 3)
                        providerRoute.remove();
                    r.addAll(routePointsList);
                    r.width(17.0F);
                    r.geodesic(true);
                    r.color(getResources().getColor(R.color.color_yellow));
                    // Drawn only once the provider has arrived or the ride is under way.
                    if(googleMap != null && jobStatus >= 3) {
                        destinationRoute = googleMap.addPolyline(r);
                        zoomToFitRoute();
                    }
                }
                break;
            case 76:
                AppUtils.dismissProgressDialog();
                // A new parser reads the address from the geocoding reply; an empty string means
                // none was found.
                ResponseParser responseParser = new ResponseParser(getActivity());
                String address = responseParser.parseDestination(response);
                if(!address.equalsIgnoreCase("")){
                    settings.setDestinationAddress(address);
                    // The label changes only during the ride and only when the text differs, with
                    // a toast each time, unlike refreshLocation, which limits it to a broadcast.
                    if(!destinationAddressView.getText().toString().equalsIgnoreCase(address) && jobStatus > 3) {
                        destinationAddressView.setText(address);
                        this.destinationAddress = address;
                        destinationAddressView.setVisibility(View.VISIBLE);
                        if(isAdded())
                            Toast.makeText(getActivity(), getString(R.string.destination_set), Toast.LENGTH_SHORT).show();
                    }
                }
                AppUtils.dismissProgressDialog();
                break;
        }
    }

    /**
     * Uses the device Geocoder, which blocks the calling thread, unlike requestGeocode, which goes
     * through the web service and reply 76.
     */
    public void reverseGeocode(String latitude, String longitude) {
        // Both values empty clears the stored destination and hides the label; with only one
        // empty, parsing throws NumberFormatException, which the catch logs.
        if (TextUtils.isEmpty(latitude) && TextUtils.isEmpty(longitude)) {
            if (settings != null) {
                settings.setDestinationLatitude("");
                settings.setDestinationLongitude("");
            }
            if (destinationAddressView == null)
                destinationAddressView = rootView.findViewById(R.id.tvDestinationAddress);
            destinationAddressView.setVisibility(View.GONE);
        } else {
            Geocoder geocoder = new Geocoder(mapActivity, Locale.getDefault());
            List<Address> addresses;
            try {
                // Asks for a single result; a null or empty list returns without touching the
                // label.
                addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
                if(addresses == null) return;
                if(addresses.size() == 0) return;
                String address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                String zip = addresses.get(0).getPostalCode();
                // Before the ride starts the lookup runs but the label is left alone.
                if(jobStatus > 3) {
                    if (destinationAddressView == null)
                        destinationAddressView = rootView.findViewById(R.id.tvDestinationAddress);
                    // If the address line already contains the postcode or country it is shown
                    // alone; otherwise the line, city, state, country and postcode are joined with
                    // spaces, and any null part prints as null.
                    if((address != null && zip != null && address.contains(zip)) || (address != null && country != null && address.contains(country))){
                        destinationAddressView.setText(String.format(" %s", address));
                    }else {
                        destinationAddressView.setText(String.format(" %s %s %s %s %s", address, city, state, country, zip));
                    }
                    destinationAddressView.setVisibility(View.VISIBLE);
                }
            } catch (NumberFormatException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Show a navigation dialog
    public void showNavigationDialog() {
        if (!isAdded()) return;
        // The index of the tapped item, 0 or 1, becomes the option passed to openNavigation.
        final CharSequence[] items = {"Waze", "Maps"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.text_choose_navigation_app));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openNavigation(i);
            }
        });
        // The dialog is built but not shown when the activity is gone or finishing.
        if (mapActivity != null && !mapActivity.isFinishing())
            builder.show();
    }

    // Show Cancel Reason
    public void showCancelReasonDialog() {
        if (!isAdded()) return;
        AlertDialog.Builder alert;
        // Material light alert theme from Lollipop on; the default theme otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else
            alert = new AlertDialog.Builder(getContext());

        alert.setTitle(getString(R.string.text_cancelation_title));
        alert.setMessage(getString(R.string.text_cancelation_title_hint));

        // Set an EditText view to get user input
        final EditText reasonInput = new EditText(getContext());
        reasonInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The reason is capped at 200 characters.
        reasonInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        alert.setView(reasonInput);
        cancelReason = "";
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelReason = reasonInput.getText().toString();
                // An empty reason only shows a toast; the dialog still closes, because its buttons
                // dismiss it by default.
                if (cancelReason.length() != 0) {
                    if (getActivity() != null) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            // The keyboard forced open when the dialog appears is toggled off
                            // again on either button.
                            inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    }
                    cancelJob(String.valueOf(cancelReason));
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getBaseContext(), R.string.text_cancelation_reason_missing, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                if (getActivity() != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                }
            }
        });
        if (mapActivity != null && !mapActivity.isFinishing()) {
            alert.show();
            if (getActivity() != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }

    // Ask for confirmation before completing the request
    public void showCompleteConfirmDialog() {
        if (!isAdded()) return;
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else
            alert = new AlertDialog.Builder(getContext());

        // Not cancelable, so the provider must pick a button: No enables the status label again,
        // and Yes sends the completion.
        alert.setCancelable(false)
                .setMessage(getString(R.string.text_complete_request_confirm))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (statusView != null)
                            statusView.setEnabled(true);
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendCompleteRequest();
                    }
                });
        AlertDialog alertDialog = alert.create();
        if (mapActivity != null && !mapActivity.isFinishing())
            alertDialog.show();
    }

    /** Ask for the call permission if it has not been granted yet */
    void requestCallPermission() {
        try {
            // Asks only when CALL_PHONE is not yet granted; request code 80 tags the result.
            if (getContext() != null && getActivity() != null &&
                    ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()),
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()),
                        new String[]{Manifest.permission.CALL_PHONE}, 80);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelJob(String reason) {
        Log.i("timing", "Job Canceled");
        if (!AppUtils.isNetworkAvailable(mapActivity)){
            // Posted to the main looper so the toast works from whatever thread calls this.
            mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable(){
                @Override
                public void run(){
                    AppUtils.showToast(getResources().getString(R.string.toast_no_internet), mapActivity);
                }
            });
            return;
        } else
            AppUtils.showProgressDialog(mapActivity, getResources().getString(R.string.progress_cancel_job), false);
        try {
            // Trimmed and URL-encoded as UTF-8 because it goes into the query string; for example
            // "flat tyre" becomes flat+tyre. If encoding fails, an empty reason is sent.
            reason = URLEncoder.encode(reason.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            reason = "";
        }
        ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
        // POST with every value in the URL; the reply arrives as code 72.
        String url = new StringBuilder()
                .append(apiEndpoints.cancelRequestUrl)
                .append("id=").append(userId)
                .append("&token=").append(userToken)
                .append("&request_id=").append(requestId)
                .append("&reason_cancelation=")
                .append(reason.trim()).toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.POST, params, 72, this,this));
    }

    public void requestGeocode(String latitude, String longitude) {
        if(getActivity() != null) {
            AppUtils.showProgressDialog(getActivity(), getString(R.string.progress_loading_bar), true);
        }
        if (latitude == null || longitude == null) return;
        // Reverse-geocoding web request whose reply arrives as code 76.
        String url = String.format(getString(R.string.maps_host_url) + "maps/api/geocode/json?latlng=%s,%s&sensor=true", latitude, longitude);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        if(requestQueue == null && mapActivity != null)
            requestQueue = Volley.newRequestQueue(mapActivity);
        if(requestQueue != null)
            requestQueue.add(new MapRequest(Request.Method.GET, params, 76, this,this));
    }

    public void pollJobStatus() {
        // Also called from the Timer thread via PollTask, so it gives up quietly once the activity
        // is gone.
        if (mapActivity == null || mapActivity.isFinishing())
            return;
        // Offline polls show a toast on the main thread instead of a request, and do so again on
        // each tick while offline.
        if (!AppUtils.isNetworkAvailable(mapActivity) && Looper.getMainLooper() != null) {
            mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isAdded())
                        AppUtils.showToast(getResources().getString(R.string.toast_no_internet), mapActivity);
                }
            });
        } else {
            HashMap<String, String> params = new HashMap<>();
            ApiEndpoints apiEndpoints = new ApiEndpoints(mapActivity);
            // GET whose reply, code 5, is the polled request status.
            String url = apiEndpoints.getRequestUrl + "id=" + userId + "&token=" + userToken + "&request_id=" + requestId;
            params.put("url", url);
            if (requestQueue == null && mapActivity != null)
                requestQueue = Volley.newRequestQueue(mapActivity);
            if (requestQueue != null)
                requestQueue.add(new MapRequest(Request.Method.GET, params, 5, this, this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the payment label that onPause, reply 72 and returnToRequest hide.
        mapActivity.paymentStatus.setVisibility(View.VISIBLE);
        jobApi = new ResponseParser(mapActivity);
        distanceFormat = new DecimalFormat("0.00");
        routePoints = new ArrayList<>();
        imageLoader = new com.androidquery.AQuery(mapActivity);
        if(settings == null)
            settings = new AppPreferences(mapActivity);
        if(getArguments() != null){
            // The starting jobStatus comes from the arguments and defaults to 2 when the key is
            // absent.
            jobStatus = getArguments().getInt("jobstatus", 2);
            jobRequest = (RequestDetails) getArguments().getSerializable("requestDetails");
        }
        if(jobRequest != null) {
            requestId = jobRequest.getRequestId();
            jobAddress = jobRequest.getAddress();
            destinationAddress = jobRequest.getDestinationAddress();
        }
        jobTimeTitleView = rootView.findViewById(R.id.tvJobTimeTitle);
        jobDistanceTitleView = rootView.findViewById(R.id.tvJobDistanceTitle);
        // Reset so the estimate branch of updateJobDetails can run once for this view.
        estimateState = 0;
        // Uses the request's own status here, while updateStatusLabel below uses jobStatus from
        // the arguments.
        updateJobDetails(jobRequest, jobRequest.getJobStatus());
        userId = settings.getUserId();
        userToken = settings.getSessionToken();
        // A ride already under way loads its driven path.
        if(jobStatus == 4)
            fetchJobDetails();
        //show client info
        showClientInfo(jobRequest);
        updateStatusLabel(jobStatus);
        mapView = (MapView) rootView.findViewById(R.id.jobMap);
        // A MapView needs the host's lifecycle forwarded: onCreate here, then onResume, onPause
        // and onDestroy in the matching callbacks.
        mapView.onCreate(savedMapState);
        initMap();
        // Marks a job as active in settings; this file does not clear the flag.
        settings.setJobActive(true);

        // Fixes from the tracker arrive through onAccurateLocation and onLatLngChanged.
        locationTracker = new LocationHelper(getActivity(), getActivity());
        locationTracker.setListener(this);
        locationTracker.startLocationUpdates();

    }

    /**Opens either Maps or Waze to navigate to clients address
     * @param option Waze or Google Maps*/
    public void openNavigation(int option) {
        if (settings == null)
            if (getActivity() != null)
                settings = new AppPreferences(getActivity());
        String joinedAddress;
        String joindeLatitude = null;
        String joinedLongitude = null;
        // 0: navigate to the destination, 1: navigate to the pickup position
        int state = 1;
        // After the ride starts the target is the destination; the pickup is the target otherwise.
        if (jobStatus > 3) {
            state = 0;
            if (jobRequest != null) {
                joindeLatitude = jobRequest.getDestinationLatitude();
                joinedLongitude = jobRequest.getDestinationLongitude();
            } else if(destinationMarker != null){
                joindeLatitude = String.valueOf(destinationMarker.getPosition().latitude);
                joinedLongitude = String.valueOf(destinationMarker.getPosition().longitude);
            } else if (settings != null){
                joindeLatitude = settings.getDestinationLatitude();
                joinedLongitude = settings.getDestinationLongitude();
            }
            joinedAddress = destinationAddress;
            // Placeholder texts for a missing address count as no address.
            if (joinedAddress == null || joinedAddress.equals("") || joinedAddress.contains("Address Not Available") || joinedAddress.contains("Endereço Não Disponível"))
                joinedAddress = null;
        } else {
            joinedAddress = jobAddress;
            if (jobRequest != null) {
                joindeLatitude = jobRequest.getLatitude();
                joinedLongitude = jobRequest.getLongitude();
            } else if (settings != null){
                joindeLatitude = settings.getPickupLatitude();
                joinedLongitude = settings.getPickupLongitude();
            }
        }

        // The address label replaces the address whenever it holds real text, and is also used,
        // whatever it holds, when no address is known.
        if ((joinedAddress == null && destinationAddressView != null) ||
                (destinationAddressView != null && !destinationAddressView.getText().toString().contains("Address Not Available")
                        && !destinationAddressView.getText().toString().contains("Endereço Não Disponível")
                                && !destinationAddressView.getText().toString().equals(""))) {
            joinedAddress = destinationAddressView.getText().toString();
        }
        // Missing coordinates fall back to the stored destination or pickup values, chosen by
        // state.
        if (joindeLatitude == null || joindeLatitude.equals("")) {
            if(settings != null) {
                if (state == 0) {
                    joindeLatitude = settings.getDestinationLatitude();
                } else {
                    joindeLatitude = settings.getPickupLatitude();
                }
            }
        }
        if (joinedLongitude == null || joinedLongitude.equals("")) {
            if(settings != null) {
                if (state == 0) {
                    joinedLongitude = settings.getDestinationLongitude();
                } else {
                    joinedLongitude = settings.getPickupLongitude();
                }
            }
        }

        String uri;
        // Nothing is launched without an address, even though option 0 only uses coordinates.
        if (joinedAddress != null) {
            if (getContext() != null) {
                // Option 0 builds a coordinate deep link when that app's package is installed, or
                // otherwise opens its store page.
                if(option == 0){
                    PackageManager packageManager = getContext().getPackageManager();
                    if(packageManager != null && AppUtils.isPackageInstalled("com.waze", packageManager)){
                        uri = String.format("waze://?ll=%s,%s&navigate=yes", joindeLatitude, joinedLongitude);
                    } else {
                        uri = "https://play.google.com/store/apps/details?id=com.waze";
                    }
                } else {
                    // Option 1 builds an address-based navigation URI when the maps app is
                    // installed, or otherwise opens its store page.
                    PackageManager packageManager = getContext().getPackageManager();
                    if(packageManager != null && AppUtils.isPackageInstalled("com.google.android.apps.maps", packageManager)){
                        uri = "google.navigation:q=" + Uri.encode(joinedAddress, "UTF-8");
                    } else {
                        uri = "https://play.google.com/store/apps/details?id=com.google.android.apps.maps";
                    }

                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Option 1 is pinned to the maps app's activity; if no such activity exists, the
                // catch shows a toast.
                if (option != 0) {
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if(getActivity() == null)return;
                    Toast.makeText(getActivity().getBaseContext(), R.string.text_app_not_found, Toast.LENGTH_SHORT).show();
                }
            } else {
                if(getActivity() == null || getActivity() == null) return;
                Toast.makeText(getActivity().getBaseContext(), R.string.not_open_navigation_app, Toast.LENGTH_SHORT).show();
            }
        } else {
            if(getActivity() == null || getActivity() == null) return;
            Toast.makeText(getActivity().getBaseContext(), R.string.user_not_address, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        SupportMapFragment f;
        // Removes a map fragment registered under the map's id, if the fragment manager holds one.
        if (getFragmentManager() != null) {
            f = ((SupportMapFragment) (getFragmentManager().findFragmentById(R.id.jobMap)));
        } else {
            f = null;
        }
        if (f != null) {
            try {
                getFragmentManager().beginTransaction().remove(f).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        googleMap = null;
        // The shared views go with this view, unless a newer view has taken them already.
        if (jobTimeView == rootView.findViewById(R.id.tvJobTime)) {
            jobTimeView = jobDistanceView = null;
            jobTimeTitleView = jobDistanceTitleView = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the host attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_job, container, false);
        try{
            // A failed maps initialization is ignored and the setup goes on.
            MapsInitializer.initialize(Objects.requireNonNull(getActivity()));
        } catch (Exception ignored){}

        // Marks the job screen as shown; every exit to another screen sets it back to false.
        MapActivity.jobScreenVisible = true;
        // Reset for each new view, so a client-cancelled toast can show again.
        requestCanceled = false;
        if(settings == null)
            settings = new AppPreferences(getActivity());
        // Rebinds the shared static views to this instance's view.
        jobTimeView = rootView.findViewById(R.id.tvJobTime);
        jobDistanceView = rootView.findViewById(R.id.tvJobDistance);
        jobTimeTitleView = rootView.findViewById(R.id.tvJobTimeTitle);
        jobDistanceTitleView = rootView.findViewById(R.id.tvJobDistanceTitle);
        statusView = rootView.findViewById(R.id.tvJobStatus);
        clientNameView = rootView.findViewById(R.id.tvClientName);
        clientRatingView = rootView.findViewById(R.id.tvClientRating);
        clientImageView = rootView.findViewById(R.id.ivClientImage);
        navigateButton = rootView.findViewById(R.id.btnNavigate);
        destinationAddressView = rootView.findViewById(R.id.tvDestinationAddress);
        locationButton = rootView.findViewById(R.id.btnMyLocation);

        // Each of these clicks goes to onClick, which dispatches on the view id.
        statusView.setOnClickListener(this);
        navigateButton.setOnClickListener(this);
        rootView.findViewById(R.id.tvJobCallClient).setOnClickListener(this);
        rootView.findViewById(R.id.tvJobCancel).setOnClickListener(this);
        rootView.findViewById(R.id.btnNavigate).setOnClickListener(this);

        navigateButton.setVisibility(View.GONE);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings == null) {
                    settings = new AppPreferences(mapActivity);
                }
                // Recentres on the position stored in settings; nothing happens while none is
                // stored.
                String latitude = settings.getLatitude();
                String longitude = settings.getLongitude();
                if (latitude == null || longitude == null) return;
                LatLng currentLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                moveCameraTo(currentLatLng);
            }
        });
        // Writes the current payment mode to the activity's label as soon as the view exists.
        showPaymentType();
        // The service bubble icon is set a second later; returnToRequest and reply 72 set it back
        // to the default icon.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bubble.setIcon(R.drawable.bubble_service, getContext());
            }
        }, 1000);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvJobStatus:
                // Disabled until the server replies, so repeated taps do not send the same step
                // twice.
                if(isAdded() && statusView != null)
                    statusView.setEnabled(false);
                switch (jobStatus) {
                    case 1:
                        if(isAdded()) {
                            if (mapActivity != null)
                                mapActivity.prepareStatusChange();
                            sendProviderStarted();
                        }
                        break;
                    case 2:
                        if(isAdded()) {
                            if (mapActivity != null)
                                mapActivity.prepareStatusChange();
                            sendProviderArrived();
                        }
                        break;
                    case 3:
                        if(isAdded()) {
                            if (mapActivity != null)
                                mapActivity.prepareStatusChange();
                            sendStartRequest();
                        }
                        break;
                    case 4:
                        if(isAdded()) {
                            if (mapActivity != null) {
                                mapActivity.prepareStatusChange();
                                // The payment label is hidden before the confirmation dialog
                                // opens.
                                mapActivity.paymentStatus.setVisibility(View.GONE);
                            }
                            showCompleteConfirmDialog();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case R.id.tvJobCancel:
                showCancelReasonDialog();
                break;
            case R.id.btnRequestCompleteCancel:
                if(isAdded() && statusView != null)
                statusView.setEnabled(true);
                break;
            case R.id.btnRequestCompleteConfirm:
                if(isAdded())
                sendCompleteRequest();
                break;
            case R.id.tvJobCallClient:
                // Calls straight away when a number exists and the permission is granted; without
                // the permission it asks again, and with the permission but no number it shows a
                // toast.
                if(isAdded() && jobRequest != null)
                if (!TextUtils.isEmpty(jobRequest.getClientPhone()) && AppUtils.hasPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CALL_PHONE)) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + jobRequest.getClientPhone()));
                    startActivity(callIntent);
                } else if (!AppUtils.hasPermission(getActivity(), Manifest.permission.CALL_PHONE)) {
                    requestCallPermission();
                } else if(isAdded())
                    Toast.makeText(mapActivity, mapActivity.getResources().getString(R.string.toast_number_not_found), Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnNavigate:
                if(isAdded())
                showNavigationDialog();
                break;
            // Handles the same reason check as the dialog's positive button, reusing the last
            // typed cancelReason.
            case R.id.tvOkCancelation:
                if(isAdded())
                if (cancelReason.length() != 0) {
                    InputMethodManager inputManager = (InputMethodManager)
                            Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                    cancelJob(String.valueOf(cancelReason));
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getBaseContext(), R.string.text_cancelation_reason_missing, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tvCancelCancelation:
                if(isAdded()) {
                    InputMethodManager inputManager = (InputMethodManager)
                            Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                }
                break;
        }
    }

    /**Called every second with the seconds elapsed since the fragment was created
     * @param seconds the seconds elapsed since the fragment was created*/
    public void onTick(int seconds) {
        // For the first four ticks the remembered coordinates are blanked, so the first comparison
        // after second five sees a change and moves the camera.
        if(seconds < 5) {
            lastLatitude = "";
            lastLongitude = "";
        }
        //after five seconds, move the camera whenever the stored location changes
        if (seconds > 5) {
            // From second six on, the camera follows the position kept in settings and moves only
            // when its text changes.
            String latitude = settings.getLatitude();
            String longitude = settings.getLongitude();
            if (latitude == null || longitude == null) return;
            LatLng currentLatLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            if (!lastLatitude.equalsIgnoreCase(latitude) ||
                    !lastLongitude.equalsIgnoreCase(longitude)) {
                lastLatitude = latitude;
                lastLongitude = longitude;
                moveCameraTo(currentLatLng);
            }
            else{
                if(seconds == 6){
                    moveCameraTo(currentLatLng);
                }
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Requests a collection for every level except TRIM_MEMORY_UI_HIDDEN.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Runtime.getRuntime().gc(); // garbage collector
            System.gc(); // run the garbage collector
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The simulated tap recentres the camera on the stored position.
        locationButton.performClick();
        // Coming back during the approach, the provider-to-pickup line is requested again.
        if(cameraMoved && settings.isTripStarted() && jobStatus < 3) {
            fetchDirections(providerMarker.getPosition(), clientMarker.getPosition());
        }
        // First poll three seconds after resuming, then every three seconds.
        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(new PollTask(), 3000, 3000);
        MainActivity.markForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Polling stops while paused; onResume() starts it again.
        stopPolling();
        MainActivity.markBackground();
    }

    @Override
    public void onDestroy() {
        // Removes all pending ticks, which also stops the runnable from posting itself again.
        tickHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(mapActivity).unregisterReceiver(cancelRequestReceiver);
        LocalBroadcastManager.getInstance(mapActivity).unregisterReceiver(destinationReceiver);
        LocalBroadcastManager.getInstance(mapActivity).unregisterReceiver(paymentReceiver);
        mapView.onDestroy();
        // Location updates stop only here, so they keep arriving while the fragment is paused.
        locationTracker.stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * java.util.Timer runs this on its own background thread, not the main thread.
     */
    private class PollTask extends TimerTask {

        @Override
        public void run() {
            pollJobStatus();
        }
    }

    private class CancelRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                // The extra holds JSON; unique_id 2 marks a cancellation, and only status -1 for
                // the shown request id leaves the screen. Bad or missing JSON is only logged.
                String data = intent.getStringExtra("CANCEL_REQUEST");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int uniqueId = jsonObject.getInt("unique_id");
                    if (uniqueId == 2) {
                        RequestDetails requestDetails = jobApi.parseCancelRequest(data);
                        if (requestDetails.getRequestId() == jobRequest.getRequestId() && requestDetails.getJobStatus() == -1) {
                            returnToRequest();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private class DestinationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flags the next address change for the destination-set toast, then refreshes from
            // settings.
            destinationPending = 1;
            refreshLocation();
        }
    }

    private class PaymentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the payment label from settings.
            refreshPayment();
        }
    }
}

/*
 * Wraps a GoogleApiClient with the fused location API. The constructor builds a high-accuracy
 * request and starts connecting, and onConnected checks permissions and subscribes. Each fix then
 * flows through onLocationChanged to an optional LocationCallback. The first fix is passed raw
 * once, every fix is passed as accurate, and a fix is forwarded as a LatLng only when the saved
 * activity type is not 3 and the accuracy is 40 m or better. The newest coordinates stay in
 * lastLatLng for polling, and the owner calls stopLocationUpdates to unsubscribe and disconnect.
 */
package library.locationupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import library.util.AppPreferences;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
    private GoogleApiClient apiClient;
    public final String tag = "LocationSample";
    private LocationRequest locationRequest;
    private Context context;
    private Activity activity;
    private LocationCallback listener;
    private LatLng lastLatLng;
    private final int updateIntervalMs = 5000 ;
    private final int fastestIntervalMs = 1000;
    private boolean connectionStarted = false;
    /**
     * Guards onRawLocation so that it fires for the first non-null fix that arrives while a
     * listener is set; nothing here resets it, so a listener set later never gets a raw fix.
     */
    private boolean firstFixDelivered = false;
    private AppPreferences settings;



    public LocationHelper(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
        createLocationRequest();
        buildGoogleApiClient();
        // connectionStarted is never set to true in this class, so the constructor always calls
        // apiClient.connect().
        if (!connectionStarted){
            apiClient.connect();
        }
        settings = new AppPreferences(context);
    }

    public LatLng getLastLatLng(){
        return lastLatLng;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (!firstFixDelivered && listener != null && location != null)
        {
            listener.onRawLocation(location);
            firstFixDelivered = true;
        }

        if (listener != null && location != null)
        {

            listener.onAccurateLocation(location);
        }

        if (location != null) {

            // lastLatLng follows every fix regardless of accuracy, so getLastLatLng may return a
            // coarse position that was never passed to onLatLngChanged.
            lastLatLng = toLatLng(location);
            Log.i("LocationHelper", " latLong: " + lastLatLng.toString());
            Log.i("locationtesting_antes", " saved activity: " + settings.getSavedActivity() + " - location.getAccuracy() - " + location.getAccuracy());
            // Example: saved activity 1 with accuracy 25 m reaches onLatLngChanged; accuracy 55 m,
            // or saved activity 3 at any accuracy, does not.
            if(settings.getSavedActivity() != 3) {

                if (location.getAccuracy() <= 40) {

                    Log.i("locationtesting_dentro", " saved activity: " + settings.getSavedActivity() + " - location.getAccuracy()" + location.getAccuracy());
                    lastLatLng = toLatLng(location);
                    if (listener != null && lastLatLng != null)
                        listener.onLatLngChanged(lastLatLng);
                }
            }
        }

    }

    public LatLng toLatLng(Location location)
    {
        if (location != null)
        {
            return new LatLng(location.getLatitude(),location.getLongitude());
        }
        return null;
    }

    public void setListener(LocationCallback listener)
    {
        this.listener = listener;
    }

    public void startLocationUpdates()
    {
        // While the client is not connected, connecting is enough, because onConnected then
        // subscribes; the fused API needs a connected client to take a subscription.
        if (apiClient != null && !apiClient.isConnected()){
            apiClient.connect();
        }else {
            requestLocationUpdates();
        }
    }

    /**
     * Removes the updates and disconnects the client. The owner calls this when it is destroyed.
     */
    public void stopLocationUpdates()
    {
        // Updates can only be removed through a connected client, so removal is skipped when no
        // connection exists, but disconnect still runs.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, (LocationListener) this);
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    private void requestLocationUpdates(){

        // Both fine and coarse permissions must be granted; otherwise the request goes to the
        // activity and nothing is subscribed, so after the user grants, startLocationUpdates has
        // to be called again on the connected client.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION},79);
            return;
        }
        // The cached last fix is replayed through onLocationChanged so the listener gets a
        // position before the first scheduled update.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (location != null)
        {
            onLocationChanged(location);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, (LocationListener) this);

    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Subscribing runs before the listener's onConnected, so a listener that reads
        // getLastLatLng there already sees the cached fix when one existed.
        requestLocationUpdates();
        if (listener != null)
        {
            listener.onConnected(bundle);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        if (connectionStarted)
        {

        }
    }

    protected void createLocationRequest()
    {
        // Updates are requested every 5000 ms, but fixes obtained for other clients may arrive as
        // often as every 1000 ms.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateIntervalMs);
        locationRequest.setFastestInterval(fastestIntervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected synchronized void buildGoogleApiClient()
    {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API).build();
    }

    public interface LocationCallback
    {
        void onRawLocation(Location location);
        void onAccurateLocation(Location location);
        void onConnected(Bundle bundle);
        void onLatLngChanged(LatLng mylatlng);
    }


}

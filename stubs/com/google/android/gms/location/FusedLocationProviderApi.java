// Stand-in for Play services' FusedLocationProviderApi: hands on to the platform LocationManager's GPS provider
// (a listener registered again replaces its earlier registration, as in Play services).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This gives null when GPS has no cached fix, even if another provider has one, while the
     * fused provider draws on every source.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    /**
     * The client need not be connected here, while Play services throws when it is not.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener platform = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(client, listener);
        listeners.put(listener, platform);
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, platform, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform = listeners.remove(listener);
        if (platform != null) manager(client).removeUpdates(platform);
    }

    /** Each fix arrives in the intent under LocationManager.KEY_LOCATION_CHANGED, which LocationResult reads. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        manager(client).removeUpdates(callbackIntent);
    }
}

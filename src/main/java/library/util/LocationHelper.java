/*
 * Asks every enabled location provider for its cached fix and keeps the newest one, without
 * requesting new fixes, so the result can be stale or null.
 */
package library.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * One-shot read of the last known position from the platform location providers. Unlike
 * library.locationupdate.LocationHelper it runs no updates.
 */
public class LocationHelper {

    /**
     * The most recent last-known fix of the enabled providers, or null without a location
     * permission or without any fix.
     */
    public static Location getLastKnownLocation(Context context) {
        // Either fine or coarse permission is enough. getLastKnownLocation needs one of them, so
        // without both it returns null before asking.
        if (context == null
                || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The newest fix by time wins, and on a tie the earlier provider's fix is kept.
            // Example: fixes at times 100 and 250 yield the one at 250.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}

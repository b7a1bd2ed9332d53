// Stand-in for Play services' LocationRequest: holds the interval the fused provider
// stand-in registers with LocationManager (default one hour, as the library's). The GPS provider is always used,
// so priority and fastest interval change nothing.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}

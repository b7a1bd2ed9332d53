// Stand-in for Play services' LocationRequest (obfuscated setters kept): holds the interval the fused provider
// stand-in registers with LocationManager (default one hour, as the library's). The GPS provider is always used,
// so priority and fastest interval change nothing.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;

    /** setInterval */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long millis) {
        return this;
    }

    /** setPriority */
    public LocationRequest a(int priority) {
        return this;
    }
}

// Stand-in for Maps' LatLng, with its fields under both spellings the code reads: latitude/longitude and a/b.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;
    public final double a, b;

    public LatLng(double latitude, double longitude) {
        this.latitude = this.a = latitude;
        this.longitude = this.b = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

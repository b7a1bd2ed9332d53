// Stand-in for Maps' MarkerOptions under its obfuscated name: a(LatLng) = position, a(BitmapDescriptor) = icon, a(String) = title.
package com.google.android.gms.maps.model;

public class f extends MarkerOptions {
    public f a(LatLng position) {
        position(position);
        return this;
    }

    public f a(BitmapDescriptor icon) {
        icon(icon);
        return this;
    }

    @Override
    public f a(String title) {
        super.a(title);
        return this;
    }
}

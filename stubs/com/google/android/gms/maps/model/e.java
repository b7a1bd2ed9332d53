// Stand-in for Maps' Marker under its obfuscated name: a(LatLng) = setPosition, a() = remove, d() = isVisible.
package com.google.android.gms.maps.model;

import java.util.List;

public class e extends Marker {
    public e(List<Marker> map, MarkerOptions options) {
        super(map, options);
    }

    public void a(LatLng position) {
        setPosition(position);
    }

    public void a() {
        remove();
    }

    public boolean d() {
        return visible;
    }
}

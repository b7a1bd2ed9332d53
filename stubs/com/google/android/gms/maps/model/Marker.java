// Stand-in for Maps' Marker (b() = getPosition, c() = showInfoWindow, a(boolean) = setVisible, a(String) = setTitle):
// a marker kept on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> map;
    LatLng position;
    BitmapDescriptor icon;
    String title;
    boolean visible = true;
    boolean infoWindowShown;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        title = options.title;
    }

    public LatLng b() {
        return position;
    }

    public void c() {
        infoWindowShown = true;
    }

    public void a(boolean visible) {
        this.visible = visible;
    }

    public void a(String title) {
        this.title = title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    void remove() {
        map.remove(this);
    }
}

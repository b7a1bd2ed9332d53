// Stand-in for Maps' Marker: a marker kept on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Nothing is drawn: setters just store values and showInfoWindow only sets a flag.
 */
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

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }
}

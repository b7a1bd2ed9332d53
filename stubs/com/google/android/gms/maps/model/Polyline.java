// Stand-in for Maps' Polyline: a line kept on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed at creation; remove only drops it from the given list.
 */
public class Polyline {
    private final List<Polyline> map;
    public final List<LatLng> points;
    public final float width;
    public final boolean geodesic;
    public final int color;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        geodesic = options.geodesic;
        color = options.color;
    }

    public void remove() {
        map.remove(this);
    }
}

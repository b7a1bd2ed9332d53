// Stand-in for Maps' PolylineOptions: a(float) = width, a(boolean) = geodesic, a(int) = color.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10f;
    boolean geodesic;
    int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions a(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions a(int color) {
        this.color = color;
        return this;
    }
}

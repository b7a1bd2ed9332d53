// Stand-in for Maps' GoogleMap under its obfuscated name, with addMarker (a(model.f)) and the marker click listener
// (b_2); the map MapView hands out is of this class, so both spellings reach the same map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.e;
import com.google.android.gms.maps.model.f;

public class c_2 extends GoogleMap {
    private b_2 clickListener;

    public e a(f options) {
        e marker = new e(markers, options);
        markers.add(marker);
        return marker;
    }

    public void a(b_2 listener) {
        clickListener = listener;
    }

    /** OnMarkerClickListener */
    public interface b_2 {
        boolean a(e marker);
    }
}

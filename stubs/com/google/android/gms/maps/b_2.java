// Stand-in for Maps' CameraUpdateFactory under its obfuscated name (a = newLatLngZoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b_2 {
    public static a_2 a(LatLng target, float zoom) {
        return new a_2(target, zoom);
    }
}

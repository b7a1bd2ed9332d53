// Stand-in for Maps' CameraUpdate under its obfuscated name.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class a_2 extends CameraUpdate {
    a_2(LatLng target, Float zoom) {
        super(target, zoom, null);
    }
}

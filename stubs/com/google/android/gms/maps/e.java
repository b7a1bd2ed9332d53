// Stand-in for Maps' OnMapReadyCallback under its obfuscated name.
package com.google.android.gms.maps;

public interface e {
    void a(c_2 googleMap);
}

// Stand-in for Maps' SupportMapFragment under its obfuscated name: the code only looks it up and removes it.
package com.google.android.gms.maps;

public class g extends android.support.v4.app.Fragment {
}

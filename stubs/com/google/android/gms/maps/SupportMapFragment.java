// Stand-in for Maps' SupportMapFragment: the code only looks it up and removes it.
package com.google.android.gms.maps;

public class SupportMapFragment extends android.support.v4.app.Fragment {
}

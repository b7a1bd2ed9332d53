// Stand-in for Maps' UiSettings: the map's own controls; the stand-in map draws none, so the setters change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }

    public void d(boolean enabled) {
    }
}

// Stand-in for Maps' CameraPosition (fields a..d = target, zoom, tilt, bearing) and its Builder
// (a(float) = zoom, b(float) = tilt, c(float) = bearing, a() = build).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng a;
    public final float b, c, d;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        a = target;
        b = zoom;
        c = tilt;
        d = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder b(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder c(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition a() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}

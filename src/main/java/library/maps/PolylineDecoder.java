/*
 * Turns an encoded polyline string into LatLng points by reading pairs of delta values and adding
 * each pair to running latitude and longitude totals.
 */
package library.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Decodes Google's encoded polyline format. Each value is a signed delta from the previous one, in
 * units of 1e-5 degrees, written as 5-bit chunks (low chunk first) offset by 63, where 0x20 marks
 * that another chunk follows; the lowest bit of the assembled value is the sign (the value is
 * stored shifted left by one and inverted when negative). Latitude and longitude alternate.
 */
public class PolylineDecoder {

    public ArrayList<LatLng> decode(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        // A one-element array acts as a cursor shared with readValue, which moves it past each
        // value it reads.
        int[] position = {0};
        int latitude = 0;
        int longitude = 0;
        // An empty string gives an empty list. A string that ends after a latitude makes the
        // longitude read go past the end and throw.
        while (position[0] < encoded.length()) {
            latitude += readValue(encoded, position);
            longitude += readValue(encoded, position);
            points.add(new LatLng(latitude / 1e5, longitude / 1e5));
        }
        return points;
    }

    private static int readValue(String encoded, int[] position) {
        int result = 0;
        int shift = 0;
        int chunk;
        do {
            chunk = encoded.charAt(position[0]++) - 63;
            result |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        // E.g. "A@": 'A' is chunk 2, which gives +1; '@' is chunk 1, odd, which gives ~0 = -1. The
        // point is (0.00001, -0.00001).
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }
}

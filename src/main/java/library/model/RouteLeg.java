/*
 * Keeps one route step as parsed: the instruction text, the encoded polyline string, start and end
 * coordinates, and the decoded points. Nothing in this class decodes, and setPolyline and
 * setPoints are independent, so the caller keeps the two consistent.
 */
package library.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One step of a Directions route with its encoded polyline and the decoded points.
 */
public class RouteLeg {

    private String htmlInstructions;
    private String polyline;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    /**
     * Null until setPoints is called, unlike Route's step list, so readers must check it before
     * iterating.
     */
    private ArrayList<LatLng> points;

    public void setHtmlInstructions(String htmlInstructions) {
        this.htmlInstructions = htmlInstructions;
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }
}

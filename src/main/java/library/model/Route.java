/*
 * Holds one route parsed from a Directions response: distance and duration as text and as numbers,
 * the start and end addresses and coordinates, and a list of steps. The list starts empty, never
 * null. getSteps and getLegs hand out that same list, so steps a parser adds through one are seen
 * through the other.
 */
package library.model;

import java.util.ArrayList;

/**
 * A Directions route: the last leg's distance, duration, addresses and end points, and the
 * steps of all legs in order.
 */
public class Route {

    private String distanceText;
    private int distanceValue;
    private String durationText;
    private int durationValue;
    private String startAddress;
    private String endAddress;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    private ArrayList<RouteLeg> steps = new ArrayList<>();

    /**
     * Returns distanceText as set, not the numeric distanceValue.
     */
    public String getDistance() {
        return distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public void setDistanceValue(int distanceValue) {
        this.distanceValue = distanceValue;
    }

    /**
     * Returns durationText as set, not the numeric durationValue.
     */
    public String getDuration() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public void setDurationValue(int durationValue) {
        this.durationValue = durationValue;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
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

    public ArrayList<RouteLeg> getSteps() {
        return steps;
    }

    public ArrayList<RouteLeg> getLegs() {
        return steps;
    }
}

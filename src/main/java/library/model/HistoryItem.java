/*
 * Plain serializable holder of one ride's coordinates, addresses, fare parts and customer details.
 * It is filled by setters and read back through a few getters whose names differ from the fields.
 * Every value except id is a String, so amounts and coordinates stay as the server sent them and
 * are never parsed here.
 */
package library.model;

import java.io.Serializable;

/**
 * One ride of the history (provider/history); passed to HistoryDetailsActivity as an
 * extra. A header row of the list is a HistoryItem with only the date set.
 */
public class HistoryItem implements Serializable {

    /**
     * No serialVersionUID is declared, so Java derives one from the class shape, and adding or
     * removing a field changes it.
     */
    private int id;
    /**
     * Coordinates are kept as text, so callers must parse them before building map points.
     */
    private String startLat;
    private String startLong;
    private String endLat;
    private String endLong;
    private String srcAddress;
    private String destAddress;
    private String mapUrl;
    /**
     * HistoryAdapter reads this for header rows and ignores it on ride rows.
     */
    private String date;
    private String distance;
    /**
     * No getter: getDistance returns the distance without this unit.
     */
    private String unit;
    private String time;
    /**
     * basePrice through providerCommission have setters only. No total is computed from them;
     * getTotal returns the server's value.
     */
    private String basePrice;
    private String distanceCost;
    private String timeCost;
    private String referralBonus;
    private String promoBonus;
    private String total;
    private String providerCommission;
    private String currency;
    private String firstName;
    private String lastName;
    private String phone;
    private String picture;
    private String email;
    private String bio;

    public void setId(int id) {
        this.id = id;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public void setStartLong(String startLong) {
        this.startLong = startLong;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public void setEndLong(String endLong) {
        this.endLong = endLong;
    }

    /**
     * Returns srcAddress; HistoryAdapter shows it before the destination, joined by " - ".
     */
    public String getPickupAddress() {
        return srcAddress;
    }

    public void setSrcAddress(String srcAddress) {
        this.srcAddress = srcAddress;
    }

    public String getDestinationAddress() {
        return destAddress;
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    /**
     * Getter and setter names differ here and at getDuration: setMapUrl fills this value, and
     * setTime fills getDuration.
     */
    public String getMapImageUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDuration() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public void setDistanceCost(String distanceCost) {
        this.distanceCost = distanceCost;
    }

    public void setTimeCost(String timeCost) {
        this.timeCost = timeCost;
    }

    public void setReferralBonus(String referralBonus) {
        this.referralBonus = referralBonus;
    }

    public void setPromoBonus(String promoBonus) {
        this.promoBonus = promoBonus;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setProviderCommission(String providerCommission) {
        this.providerCommission = providerCommission;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}

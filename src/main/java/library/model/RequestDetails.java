/*
 * Holds one ride request from the moment the parser fills it through the accept, trip and bill
 * screens. Setters follow the parser's field names and getters the screens' names, so one field is
 * often written under one name and read under two or three; tripStatus, clientPicture and
 * actualTotal are examples. Every member is a plain field access with no checks, so an unset
 * number reads 0 and unset text reads null, except paymentMode (-1) and currency (""). The whole
 * object, VehicleInfo included, is serialized when it goes into a Bundle, so a non-null field of a
 * non-serializable type would make that throw.
 */
package library.model;

import java.io.Serializable;

/**
 * A ride request as the parser reads it; passed between the map fragments in Bundles. Values
 * the parser sets under one name and the screens read under another share one field.
 */
public class RequestDetails implements Serializable {

    /**
     * A plain int with no sentinel value, so it reads 0 when the parser never set it.
     */
    private int requestId;
    /**
     * Counted in seconds, as getResponseTime says; the parser writes it through
     * setTimeLeftToRespond.
     */
    private int timeLeftToRespond;
    private int typeId;
    private String categoryName;
    private int categoryId;
    private String typeName;
    /** 0 card, 1 cash, 2 voucher; -1 unknown. */
    private int paymentMode = -1;
    private String clientName;
    private String clientPicture;
    private String clientPhone;
    /**
     * A float that reads 0.0 when no rating was parsed.
     */
    private float clientRating;
    /**
     * Coordinates stay as the parsed text; getLatitude and getLongitude return them unparsed, so
     * callers convert them and handle null.
     */
    private String clientLatitude;
    private String clientLongitude;
    private String destLatitude;
    private String destLongitude;
    private String srcAddress;
    private String destAddress;
    private String estimatedTime;
    private String estimatedDistance;
    private String estimatedProviderValue;
    /**
     * Null until setVehicleInfo runs, and getServiceType returns it as is. Its class has to stay
     * Serializable or serializing this object fails.
     */
    private VehicleInfo vehicleInfo;
    /** -1 cancelled, 1 to 5 the first trip step not yet done, 0 otherwise. */
    private int tripStatus;
    /**
     * Set by setTime and read by getTime; it is separate from estimatedTime, which holds the
     * estimate.
     */
    private String time;
    private int confirmedProvider;
    private int currentProvider;
    private long startTime;
    private String unit;
    private String total;
    private String distance;
    private String basePrice;
    private String distanceCost;
    private String timeCost;
    private String referralBonus;
    private String promoBonus;
    /** The provider's value when the bill has one, otherwise the formatted total. */
    private String actualTotal;
    private String minPriceAdditionalCost;
    private String pricePerUnitDistance;
    private String pricePerUnitTime;
    /**
     * Starts as "" so appending it to an amount never prints "null"; no setter in this class
     * changes it.
     */
    private String currency = "";

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /** Seconds left to accept or reject. */
    public int getResponseTime() {
        return timeLeftToRespond;
    }

    public void setTimeLeftToRespond(int timeLeftToRespond) {
        this.timeLeftToRespond = timeLeftToRespond;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientPicture() {
        return clientPicture;
    }

    /**
     * Reads the same field as getClientPicture.
     */
    public String getClientImage() {
        return clientPicture;
    }

    public void setClientPicture(String clientPicture) {
        this.clientPicture = clientPicture;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public float getClientRating() {
        return clientRating;
    }

    public void setClientRating(float clientRating) {
        this.clientRating = clientRating;
    }

    /** The client's pickup position. */
    public String getLatitude() {
        return clientLatitude;
    }

    /**
     * The pickup longitude, paired with getLatitude; this is not the provider's position.
     */
    public String getLongitude() {
        return clientLongitude;
    }

    public void setClientLatitude(String clientLatitude) {
        this.clientLatitude = clientLatitude;
    }

    public void setClientLongitude(String clientLongitude) {
        this.clientLongitude = clientLongitude;
    }

    public String getDestinationLatitude() {
        return destLatitude;
    }

    public String getDestinationLongitude() {
        return destLongitude;
    }

    public void setDestLatitude(String destLatitude) {
        this.destLatitude = destLatitude;
    }

    public void setDestLongitude(String destLongitude) {
        this.destLongitude = destLongitude;
    }

    /** The pickup address. */
    public String getAddress() {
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

    public String getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(String estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public String getEstimatedDistance() {
        return estimatedDistance;
    }

    public void setEstimatedDistance(String estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }

    /** The provider's estimated value. */
    public String getEstimatedPrice() {
        return estimatedProviderValue;
    }

    public void setEstimatedProviderValue(String estimatedProviderValue) {
        this.estimatedProviderValue = estimatedProviderValue;
    }

    /** The requested type, category and vehicle. */
    public VehicleInfo getServiceType() {
        return vehicleInfo;
    }

    public void setVehicleInfo(VehicleInfo vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public int getTripStatus() {
        return tripStatus;
    }

    /**
     * getTripStatus, getJobStatus and getStatus all read the one tripStatus field, so
     * setTripStatus changes all three.
     */
    public int getJobStatus() {
        return tripStatus;
    }

    public int getStatus() {
        return tripStatus;
    }

    public void setTripStatus(int tripStatus) {
        this.tripStatus = tripStatus;
    }

    /** Trip time in minutes. */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setConfirmedProvider(int confirmedProvider) {
        this.confirmedProvider = confirmedProvider;
    }

    public void setCurrentProvider(int currentProvider) {
        this.currentProvider = currentProvider;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns total as setTotal stored it, which is a different field from getActualTotal.
     */
    public String getTotalFare() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * The trip distance text set by setDistance, kept apart from estimatedDistance.
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * This request's base price, kept apart from VehicleInfo's provider base price.
     */
    public String getBaseFare() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public String getDistanceFare() {
        return distanceCost;
    }

    public void setDistanceCost(String distanceCost) {
        this.distanceCost = distanceCost;
    }

    public String getTimeFare() {
        return timeCost;
    }

    public void setTimeCost(String timeCost) {
        this.timeCost = timeCost;
    }

    public String getReferralBonus() {
        return referralBonus;
    }

    public void setReferralBonus(String referralBonus) {
        this.referralBonus = referralBonus;
    }

    public String getPromoBonus() {
        return promoBonus;
    }

    public void setPromoBonus(String promoBonus) {
        this.promoBonus = promoBonus;
    }

    public String getActualTotal() {
        return actualTotal;
    }

    /**
     * setTotalFormatted and setProviderValue both write actualTotal, so whichever runs last
     * decides what getActualTotal returns. Calling setProviderValue after setTotalFormatted gives
     * the provider's value precedence, as the field describes.
     */
    public void setTotalFormatted(String totalFormatted) {
        this.actualTotal = totalFormatted;
    }

    public void setProviderValue(String providerValue) {
        this.actualTotal = providerValue;
    }

    public String getMinPriceAdditionalCost() {
        return minPriceAdditionalCost;
    }

    public void setMinPriceAdditionalCost(String minPriceAdditionalCost) {
        this.minPriceAdditionalCost = minPriceAdditionalCost;
    }

    public String getDistanceUnitPrice() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(String pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public String getTimeUnitPrice() {
        return pricePerUnitTime;
    }

    public void setPricePerUnitTime(String pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public String getCurrency() {
        return currency;
    }
}

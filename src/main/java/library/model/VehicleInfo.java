/*
 * Carries the service type, category, vehicle details and provider prices of one request. The
 * parser fills it through its setters and screens read it under their own getter names. Several
 * getters are aliases: getBasePrice and getBaseFare return the same field, as do
 * getDistanceUnitPrice and getUnitFare, so changing one field changes both readings. It implements
 * Serializable because RequestDetails holds it and is serialized whole.
 */
package library.model;

import java.io.Serializable;

/**
 * The type, category and vehicle of a request (request_data.options). Text values are "" until
 * set, never null.
 */
public class VehicleInfo implements Serializable {

    /**
     * An int that defaults to 0 when the parser never sets it, unlike the text fields, which start
     * as "".
     */
    private int typeId;
    private String type = "";
    private String category = "";
    private String vehicleBrand = "";
    private String vehiclePlate = "";
    private String vehicleObservations = "";
    private String typeIcon = "";
    /**
     * Prices are kept as text exactly as parsed, so callers convert them before doing any
     * arithmetic.
     */
    private String basePriceProvider = "";
    private String baseDistance = "";
    private String pricePerUnitDistance = "";
    private String pricePerUnitTime = "";

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategoryName() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCarBrand() {
        return vehicleBrand;
    }

    public void setVehicleBrand(String vehicleBrand) {
        this.vehicleBrand = vehicleBrand;
    }

    public String getCarPlate() {
        return vehiclePlate;
    }

    public void setVehiclePlate(String vehiclePlate) {
        this.vehiclePlate = vehiclePlate;
    }

    public void setVehicleObservations(String vehicleObservations) {
        this.vehicleObservations = vehicleObservations;
    }

    /** No request field carries the model, so it is always "". */
    public String getCarModel() {
        return "";
    }

    public void setTypeIcon(String typeIcon) {
        this.typeIcon = typeIcon;
    }

    /** The provider's base price. */
    public String getBasePrice() {
        return basePriceProvider;
    }

    public String getBaseFare() {
        return basePriceProvider;
    }

    public void setBasePriceProvider(String basePriceProvider) {
        this.basePriceProvider = basePriceProvider;
    }

    public String getBaseDistance() {
        return baseDistance;
    }

    public void setBaseDistance(String baseDistance) {
        this.baseDistance = baseDistance;
    }

    /** Price per unit of distance. */
    public String getDistanceUnitPrice() {
        return pricePerUnitDistance;
    }

    public String getUnitFare() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(String pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    /** Price per unit of time. */
    public String getTimeUnitPrice() {
        return pricePerUnitTime;
    }

    public void setPricePerUnitTime(String pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }
}

/*
 * Plain holder of one category's pricing numbers, each set one by one, with no getter in this
 * class. Because the prices are doubles, an unset one stays 0.0, so a missing rate cannot be told
 * apart from a zero rate.
 */
package library.model;

/**
 * A category of a service type with its prices (application/types, types[].categories[]).
 */
public class ItemCategory extends ServiceCategory {

    private int typeId;
    private int categoryId;
    /**
     * Rates are numbers here, while RegisterItem keeps its own rates as strings; instances sit in
     * RegisterItem's categories list.
     */
    private double pricePerUnitDistance;
    private double pricePerUnitTime;
    private double basePrice;
    private double baseDistance;
    private double baseTime;
    private double distanceUnit;
    private double timeUnit;
    /**
     * Separate provider and user base prices are kept next to basePrice; this class does not
     * relate them.
     */
    private double basePriceProvider;
    private double basePriceUser;
    private double commissionRate;

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setPricePerUnitDistance(double pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public void setPricePerUnitTime(double pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public void setBaseDistance(double baseDistance) {
        this.baseDistance = baseDistance;
    }

    public void setBaseTime(double baseTime) {
        this.baseTime = baseTime;
    }

    public void setDistanceUnit(double distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public void setTimeUnit(double timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void setBasePriceProvider(double basePriceProvider) {
        this.basePriceProvider = basePriceProvider;
    }

    public void setBasePriceUser(double basePriceUser) {
        this.basePriceUser = basePriceUser;
    }

    public void setCommissionRate(double commissionRate) {
        this.commissionRate = commissionRate;
    }
}

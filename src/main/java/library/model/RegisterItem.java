/*
 * Plain holder of a service type's name, prices and icons, with its categories in a list the
 * object creates itself.
 */
package library.model;

import java.util.ArrayList;

/**
 * A service type (application/types), kept in RegisterActivity.formFields, with its
 * categories. Icon URLs are "" until set.
 */
public class RegisterItem {

    private String basePrice;
    /**
     * Both icon fields start as "", so getIcon and getIconMaps return null only after an explicit
     * setIcon(null) or setIconMaps(null).
     */
    private String icon = "";
    private String iconMaps = "";
    private int id;
    private String name;
    private String pricePerUnitDistance;
    private String pricePerUnitTime;
    /**
     * destinationVisible and commissionRate have setters only.
     */
    private int destinationVisible;
    private String commissionRate;
    /**
     * Created with the object and never replaced, since there is no setter, so it is never null.
     * getCategories hands out this same list, and callers add categories through it.
     */
    private ArrayList<ItemCategory> categories = new ArrayList<>();

    public String getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconMaps() {
        return iconMaps;
    }

    public void setIconMaps(String iconMaps) {
        this.iconMaps = iconMaps;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns pricePerUnitDistance as text; getTimeRate likewise returns pricePerUnitTime.
     */
    public String getDistanceRate() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(String pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public String getTimeRate() {
        return pricePerUnitTime;
    }

    public void setPricePerUnitTime(String pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public void setDestinationVisible(int destinationVisible) {
        this.destinationVisible = destinationVisible;
    }

    public void setCommissionRate(String commissionRate) {
        this.commissionRate = commissionRate;
    }

    public ArrayList<ItemCategory> getCategories() {
        return categories;
    }
}

/*
 * Plain id and name pair for one category; id reads 0 and name reads null until the setters run.
 */
package library.model;

/**
 * A category of a service type, as the register screen lists it. ItemCategory is the same
 * thing with its prices.
 */
public class ServiceCategory {

    private int id;
    private String name;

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
}

/*
 * Plain holder filled through setters. Only street, neighborhood, city and state can be read back;
 * cep, complement, unit, ibge and gia are stored without getters. Every field is null until set.
 */
package library.model;

/**
 * An address found by postal code (CEP).
 */
public class Address {

    private String cep;
    private String street;
    private String complement;
    private String neighborhood;
    private String city;
    private String state;
    private String unit;
    private String ibge;
    private String gia;

    public void setCep(String cep) {
        this.cep = cep;
    }

    /**
     * Returns the street field alone, not the street joined with neighborhood, city or state.
     */
    public String getAddress() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setIbge(String ibge) {
        this.ibge = ibge;
    }

    public void setGia(String gia) {
        this.gia = gia;
    }
}

/*
 * Plain holder of the profile fields, with a getter and a setter for each; strings are null and id
 * is 0 until set.
 */
package library.model;

/**
 * The provider's profile as the server returns it; stored locally by DatabaseHelper.
 */
public class ProviderProfile {

    /**
     * Each field matches one column of DatabaseHelper's profile table (carModel as car_model and
     * so on); insertProfile writes them and getProfile reads them back.
     */
    private int id;
    private String email;
    private String firstName;
    private String lastName;
    private String address;
    private String bio;
    private String zipcode;
    /**
     * MapActivity places this value as an img src in the profile page HTML.
     */
    private String picture;
    private String phone;
    private String carModel;
    private String carNumber;
    /**
     * DatabaseHelper stores and restores this, but the profile page MapActivity builds leaves it
     * out.
     */
    private String referralCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * Shown after the address on the profile page, separated by a space.
     */
    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}

/*
 * Holds three address strings behind plain setters and getters; each field starts as an empty
 * string, and setters store whatever is passed, including null, with no trimming or check.
 */
package ru.weltelor.android.location.library.model;

public final class AddressInfo {
    protected String street = "";
    protected String city = "";
    protected String postalCode = "";

    public void setStreet(String newStreet) {
        this.street = newStreet;
    }

    public String getStreet() {
        return this.street;
    }

    public void setCity(String newCity) {
        this.city = newCity;
    }

    public String getCity() {
        return this.city;
    }

    public void setPostalCode(String newPostalCode) {
        this.postalCode = newPostalCode;
    }

    public String getPostalCode() {
        return this.postalCode;
    }
}

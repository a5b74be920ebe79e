/*
 * Stores an alias, an address and a phone string plus a list of tags; tags has no setter, so
 * callers add entries through the list returned by getTags.
 */
package ru.weltelor.android.location.library.model;

import java.util.ArrayList;

public final class NetworkInfo2 {
    protected String alias = "";
    protected String address = "";
    protected String phone = "";
    protected ArrayList<String> tags = new ArrayList();

    /**
     * Hands back the instance's own list, not a copy.
     */
    public ArrayList<String> getTags() {
        return this.tags;
    }

    public void setAlias(String newAlias) {
        this.alias = newAlias;
    }

    public void setAddress(String newAddress) {
        this.address = newAddress;
    }

    public String getAddress() {
        return this.address;
    }

    public void setPhone(String newPhone) {
        this.phone = newPhone;
    }

    public String getPhone() {
        return this.phone;
    }
}

/*
 * Plain holder of one advert's values as public fields, with no methods and no checks on any
 * value.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.List;

public class Advert
{
    public long areaTotal;
    public String externalId;
    public long floor;
    public long floorsTotal;
    public long kitchenArea;
    public long livingArea;
    /**
     * Left null until something assigns a list, unlike the String fields below, which start as
     * empty strings.
     */
    public List<PhoneItem> phones;
    public long price;
    public long roomsCount;
    public long viewCount;
    public String title = "";
    public String description = "";
    public String address = "";
    public String district = "";
    public String metro = "";
    public String currency = "";
    public String ownerName = "";
    public String ownerType = "";
    public String status = "";
    public boolean negotiable;
    public long expiresAt;
    public long publishedAt;
    public long updatedAt;
    public long createdAt;
}

/*
 * Turns a status response that carries an "Adv" object into a full AdvFull model. The base
 * StatusParser reads the status first. A new AdvFull is built only when errorCode is zero and an
 * "Adv" object is present; it is then filled key by key and stored in adv. Scalars are copied only
 * when their key exists, nested phones, photos and firm are handed to their model constructors,
 * and timestamps go through Clock. Callers read adv after parse returns.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.Firm;
import ru.weltelor.android.realty.model.objects.PhoneItem;
import ru.weltelor.android.realty.model.objects.Photos;
import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public final class AdvParser extends StatusParser {

    /**
     * Starts as an empty AdvFull and is replaced only by a parse with a zero error code and an
     * "Adv" object. Otherwise it keeps its earlier value.
     */
    public AdvFull adv = new AdvFull();

    @Override
    public final void parse(JSONObject json) throws JSONException {
        // The base parse must run first because it sets errorCode, which gates everything below.
        super.parse(json);
        if(this.errorCode == 0L) {
            JSONObject advJson = json.optJSONObject("Adv");
            if(advJson != null) {
                // Fields are filled on a fresh object that is published only at the end, so if a
                // nested constructor below throws, adv keeps its earlier value.
                AdvFull full = new AdvFull();
                // Each scalar is copied only when its key is present, so absent keys leave
                // AdvFull's own defaults in place. optLong gives 0 for a value that is present but
                // not numeric.
                if(advJson.has("CommerceType")) {
                    full.commerceType = advJson.optLong("CommerceType");
                }

                if(advJson.has("Details")) {
                    full.details = advJson.optString("Details");
                }

                // Scratch variable reused by the plain float fields below. Price does not use it
                // and goes through ApiUtils.toFloat instead.
                float value;
                if(advJson.has("Price")) {
                    // A price that rounds to Integer.MAX_VALUE, such as 3.0e9, becomes -1. A
                    // non-numeric Price gives NaN from optDouble; Math.round turns NaN into 0, so
                    // the price stays NaN.
                    full.price = ApiUtils.toFloat(advJson.optDouble("Price"));
                }

                if(advJson.has("PriceUnit")) {
                    full.priceUnit = advJson.optLong("PriceUnit");
                }

                if(advJson.has("MapX")) {
                    // Coordinates, spans and areas are cast straight to float without the toFloat
                    // check for oversized values.
                    value = (float)advJson.optDouble("MapX");
                    full.mapX = value;
                }

                if(advJson.has("MapY")) {
                    value = (float)advJson.optDouble("MapY");
                    full.mapY = value;
                }

                if(advJson.has("SpanX")) {
                    value = (float)advJson.optDouble("SpanX");
                    full.spanX = value;
                }

                if(advJson.has("SpanY")) {
                    value = (float)advJson.optDouble("SpanY");
                    full.spanY = value;
                }

                if(advJson.has("Address")) {
                    // "Address" is stored in address2 and "opt_Address" in address. The two keys
                    // are read independently, so either may be set without the other.
                    full.address2 = advJson.optString("Address");
                }

                if(advJson.has("opt_Address")) {
                    full.address = advJson.optString("opt_Address");
                }

                if(advJson.has("House")) {
                    full.house = advJson.optString("House");
                }

                if(advJson.has("Area")) {
                    full.area = advJson.optString("Area");
                }

                if(advJson.has("AreaValue")) {
                    full.areaValue = advJson.optString("AreaValue");
                }

                if(advJson.has("LandArea")) {
                    value = (float)advJson.optDouble("LandArea");
                    full.landArea = value;
                }

                if(advJson.has("LandmarkID")) {
                    full.landmarkId = advJson.optLong("LandmarkID");
                }

                if(advJson.has("BuildingType")) {
                    full.buildingType = advJson.optLong("BuildingType");
                }

                if(advJson.has("Series")) {
                    full.series = advJson.optLong("Series");
                }

                if(advJson.has("BuildingStage")) {
                    full.buildingStage = advJson.optLong("BuildingStage");
                }

                if(advJson.has("RoomCount")) {
                    full.roomCount = advJson.optLong("RoomCount");
                }

                if(advJson.has("Floors")) {
                    full.floors = advJson.optLong("Floors");
                }

                if(advJson.has("Floor")) {
                    full.floor = advJson.optLong("Floor");
                }

                if(advJson.has("BuildingArea")) {
                    value = (float)advJson.optDouble("BuildingArea");
                    full.buildingArea = value;
                }

                if(advJson.has("Decoration")) {
                    full.decoration = advJson.optLong("Decoration");
                }

                if(advJson.has("Windows")) {
                    full.windows = advJson.optLong("Windows");
                }

                if(advJson.has("Lavatory")) {
                    full.lavatory = advJson.optLong("Lavatory");
                }

                if(advJson.has("AdvID")) {
                    full.advId = advJson.optLong("AdvID");
                }

                if(advJson.has("Rubric")) {
                    full.rubric = advJson.optLong("Rubric");
                }

                if(advJson.has("DateCreate")) {
                    // The date keys are read as whole seconds and converted by
                    // Clock.fromUnixSeconds.
                    full.dateCreate = Clock.fromUnixSeconds(advJson.optLong("DateCreate"));
                }

                if(advJson.has("DateUpdate")) {
                    full.dateUpdate = Clock.fromUnixSeconds(advJson.optLong("DateUpdate"));
                }

                if(advJson.has("Important")) {
                    full.important = advJson.optLong("Important");
                }

                if(advJson.has("Contacts")) {
                    full.contacts = advJson.optString("Contacts");
                }

                // The phone, photo and option lists are always assigned, and are empty when their
                // arrays are missing, so after a successful parse these three fields never keep
                // their defaults.
                ArrayList<PhoneItem> phones = new ArrayList<>();
                JSONArray phonesJson = advJson.optJSONArray("Phone");
                if(phonesJson != null) {
                    for(int i = 0; i < phonesJson.length(); ++i) {
                        // Each element is passed to PhoneItem as returned. An element that is not
                        // an object arrives as null from optJSONObject.
                        JSONObject phoneJson = phonesJson.optJSONObject(i);
                        PhoneItem phone = new PhoneItem(phoneJson);
                        phones.add(phone);
                    }
                }

                full.phones = phones;
                // The isNull check stops a JSON null from becoming the text "null" through
                // optString. The price title and value fields below use the same guard.
                if(advJson.has("Email") && !advJson.isNull("Email")) {
                    full.email = advJson.optString("Email");
                }

                if(advJson.has("Owner")) {
                    full.owner = advJson.optLong("Owner");
                }

                if(advJson.has("Views")) {
                    full.views = advJson.optLong("Views");
                }

                ArrayList photos = new ArrayList();
                JSONArray photosJson = advJson.optJSONArray("Photo");
                if(photosJson != null) {
                    for(int i = 0; i < photosJson.length(); ++i) {
                        JSONObject photoJson = photosJson.optJSONObject(i);
                        Photos photo = new Photos(photoJson);
                        photos.add(photo);
                    }
                }

                full.photos = photos;
                ArrayList options = new ArrayList();
                JSONArray optionsJson = advJson.optJSONArray("Options");
                if(optionsJson != null) {
                    for(int i = 0; i < optionsJson.length(); ++i) {
                        // optString turns each option element into text, so numeric options are
                        // kept in their string form.
                        String option = optionsJson.optString(i);
                        options.add(option);
                    }
                }

                full.options = options;
                if(advJson.has("Lifetime")) {
                    full.lifetime = advJson.optLong("Lifetime");
                }

                if(advJson.has("AreaUnit")) {
                    full.areaUnit = advJson.optLong("AreaUnit");
                }

                if(advJson.has("opt_Title")) {
                    full.title = advJson.optString("opt_Title");
                }

                if(advJson.has("PriceForTitle") && !advJson.isNull("PriceForTitle")) {
                    full.priceForTitle = advJson.optString("PriceForTitle");
                }

                if(advJson.has("PriceCommonTitle") && !advJson.isNull("PriceCommonTitle")) {
                    full.priceCommonTitle = advJson.optString("PriceCommonTitle");
                }

                if(advJson.has("PriceCommonValue") && !advJson.isNull("PriceCommonValue")) {
                    full.priceCommonValue = advJson.optString("PriceCommonValue");
                }

                if(advJson.has("PriceCommonSuffix") && !advJson.isNull("PriceCommonSuffix")) {
                    full.priceCommonSuffix = advJson.optString("PriceCommonSuffix");
                }

                if(advJson.has("PriceUnitTitle") && !advJson.isNull("PriceUnitTitle")) {
                    full.priceUnitTitle = advJson.optString("PriceUnitTitle");
                }

                if(advJson.has("PriceUnitValue") && !advJson.isNull("PriceUnitValue")) {
                    full.priceUnitValue = advJson.optString("PriceUnitValue");
                }

                if(advJson.has("PriceUnitSuffix") && !advJson.isNull("PriceUnitSuffix")) {
                    full.priceUnitSuffix = advJson.optString("PriceUnitSuffix");
                }

                if(advJson.has("BuildingAreaTitle")) {
                    full.buildingAreaTitle = advJson.optString("BuildingAreaTitle");
                }

                if(advJson.has("BuildingAreaValue")) {
                    full.buildingAreaValue = advJson.optString("BuildingAreaValue");
                }

                if(advJson.has("LandAreaTitle")) {
                    full.landAreaTitle = advJson.optString("LandAreaTitle");
                }

                if(advJson.has("LandAreaValue")) {
                    full.landAreaValue = advJson.optString("LandAreaValue");
                }

                if(advJson.has("GardenType")) {
                    full.gardenType = advJson.optLong("GardenType");
                }

                if(advJson.has("HouseType")) {
                    full.houseType = advJson.optLong("HouseType");
                }

                if(advJson.has("Ownership")) {
                    full.ownership = advJson.optLong("Ownership");
                }

                if(advJson.has("DateValid")) {
                    full.dateValid = Clock.fromUnixSeconds(advJson.optLong("DateValid"));
                }

                // optBoolean falls back to false for a value it cannot read as a boolean.
                if(advJson.has("IsFavorite")) {
                    full.favorite = advJson.optBoolean("IsFavorite");
                }

                if(advJson.has("FavRemark")) {
                    full.favRemark = advJson.optString("FavRemark");
                }

                if(advJson.has("IsMy")) {
                    full.mine = advJson.optBoolean("IsMy");
                }

                // Firm is built from whatever optJSONObject returns for the key. A value that is
                // present but not an object is passed as null.
                if(advJson.has("Firm")) {
                    Firm firm = new Firm(advJson.optJSONObject("Firm"));
                    full.firm = firm;
                }

                if(advJson.has("Visible")) {
                    full.visible = advJson.optLong("Visible");
                }

                if(advJson.has("IsNew")) {
                    // "IsNew" is kept as a long in newState, not as a boolean.
                    full.newState = advJson.optLong("IsNew");
                }

                if(advJson.has("Moderate")) {
                    full.moderate = advJson.optLong("Moderate");
                }

                // Keys with the opt_ prefix are read like the others but are stored in fields
                // without the prefix.
                if(advJson.has("opt_InState")) {
                    full.inState = advJson.optLong("opt_InState");
                }

                // Only here does the public field switch to the newly built object.
                this.adv = full;
            }
        }
    }
}

package ru.weltelor.android.utils.mcc.api;

/**
 * Address field configuration for one rubric and form type. The parser fills every string with ""
 * rather than null.
 */
public final class AddressRequest {

    /**
     * Normalized form type the configuration belongs to
     */
    public String formType = "";
    /**
     * Rubric path the configuration belongs to
     */
    public String rubricId = "";

    /**
     * Configuration for city field; Object, API: city, city_hint, city_title
     */
    public AddressField city;

    /**
     * Configuration for address field; Object, API: address, address_hint, address_title
     */
    public AddressField address;

    /**
     * Configuration for house field; Object, API: house, house_hint, house_title
     */
    public AddressField house;

    /**
     * Do not show house field; boolean, API: without_house
     */
    public boolean withoutHouse;

    /**
     * "In" ("В") field; String, API: type_in
     */
    public String typeIn = "";

    /**
     * "In" ("В") value depending on city importance; String, API: type_in_city_important
     */
    public String typeInCityImportant = "";

    /**
     * "In" ("В") value depending on the query city; String, API: type_in_city_query
     */
    public String typeInCityQuery = "";

    public static final class AddressField {

        /**
         * Visibility of the field, one of FORM_FACTOR_NONE, FORM_FACTOR_OPTIONNAL, FORM_FACTOR_REQUIRED
         */
        public int visibility;

        /**
         * Hint text; String, API: *_hint
         */
        public String hint = "";

        /**
         * Title text; String, API: *_title
         */
        public String title = "";

        /**
         * The value is stored as given, and the parser normalizes it first. A value other than
         * FORM_FACTOR_NONE counts as enabled.
         */
        public AddressField(int value, String hint, String title) {
            this.visibility = value;
            this.hint = hint;
            this.title = title;
        }

        // ------------------------------------------------------------------------
        // Utility
        // ------------------------------------------------------------------------

        public boolean isEnabled() {
            // Both optional and required fields count as enabled.
            return visibility != FORM_FACTOR_NONE;
        }
    }

    /**
     * These are the numeric visibility values read from the API. normalizeFormFactor keeps only
     * these three.
     */
    public static final int FORM_FACTOR_NONE = 0;
    public static final int FORM_FACTOR_OPTIONNAL = 1;
    public static final int FORM_FACTOR_REQUIRED = 2;

    /**
     * Normalize field visibility values; unknown values become FORM_FACTOR_NONE.
     * @param source Probably corrupted source value
     * @return Normalized visibility value
     */
    public static int normalizeFormFactor(int source) {
        // Out-of-range input such as 3 or -1 becomes FORM_FACTOR_NONE, so the field is hidden
        // rather than shown with an unknown state.
        switch (source) {
            case FORM_FACTOR_NONE:
            case FORM_FACTOR_OPTIONNAL:
            case FORM_FACTOR_REQUIRED:
                return source;

            default:
                return FORM_FACTOR_NONE;
        }
    }
}

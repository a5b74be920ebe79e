/*
 * Checked exception that carries a nonzero API status code and its error text, both also folded
 * into the message.
 */
package ru.weltelor.android.realty.api;

public final class ApiStatusException extends Exception {
    public long status;
    public String errorText;

    public ApiStatusException(long status, String errorText) {
        super("Status is " + status + " and error text is \'" + errorText + "\'");
        this.status = status;
        this.errorText = errorText;
    }
}

/*
 * Plain data object with public fields only: every string starts empty rather than null, and
 * neverShowAnymore starts true.
 */
package ru.weltelor.android.realty.model.objects;

/**
 * A service message from the support config: text, an optional button with its action or link,
 * and how it may be dismissed.
 */
public final class SupportMessage
{
    public String messageId = "";
    public String text = "";
    public String buttonCaption = "";
    public String buttonAction = "";
    public String buttonUrl = "";
    public String cancelButtonCaption = "";
    public boolean neverShowAnymore = true;
    public long messageTimeout;
}

/*
 * Plain data holder for one feedback message, whose public fields the caller fills before it is
 * sent. Only uploaderSorting starts non-null.
 */
package ru.weltelor.android.utils.library.mcc.api.feedback;

/**
 * Форма обратной связи, отправляемая через FeedbackApi.
 */
public class Feedback
{
	public String author;
	public String email;
	public String phone;
	public String description;
	public String deviceInfo;
	/** 1 for a phone, 2 for a tablet */
	public int formFactor;
	public boolean isAuth;
	public String userId;
	/** Upload session of the attached photos */
	public String uploaderUuid;
	/** Keys of the attached photos, in display order; never null */
	public String[] uploaderSorting = new String[0];
}

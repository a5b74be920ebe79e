/*
 * Describes one informational entry from the server: its key, title, link, description and
 * priority.
 */
package ru.weltelor.android.utils.library.mcc.api.info;

public class InfoItem
{
	/** The entry's "key" from the server, e.g. "news"; also names its icon */
	protected String key = "";
	protected String title = "";
	protected String url = "";
	protected String description = "";
	/**
	 * Defaults to 0; no ordering by priority is done in this class.
	 */
	protected int priority = 0;

	/**
	 * Stored as given, without a range check.
	 */
	public final void setPriority(int priority)
	{
		this.priority = priority;
	}

	public final String getKey()
	{
		return key;
	}

	public final void setKey(String key)
	{
		this.key = key;
	}

	public final String getTitle()
	{
		return title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	public final String getUrl()
	{
		return url;
	}

	public final void setUrl(String url)
	{
		this.url = url;
	}

	public final String getDescription()
	{
		return description;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public final int getPriority()
	{
		return priority;
	}
}

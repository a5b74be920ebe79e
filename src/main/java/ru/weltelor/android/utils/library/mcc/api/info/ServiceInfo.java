/*
 * An InfoItem that adds a name and a second URL for a service entry.
 */
package ru.weltelor.android.utils.library.mcc.api.info;

public final class ServiceInfo extends InfoItem
{
	protected String name = "";
	/**
	 * Held apart from the inherited url; setting one never changes the other.
	 */
	protected String url2 = "";

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final String getUrl2()
	{
		return url2;
	}

	public final void setUrl2(String url2)
	{
		this.url2 = url2;
	}
}

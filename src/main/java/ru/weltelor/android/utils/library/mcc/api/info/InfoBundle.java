/*
 * Container for the services list and the items list returned together by the info API. Both lists
 * start empty rather than null, getters return the stored list itself, and setters replace the
 * reference.
 */
package ru.weltelor.android.utils.library.mcc.api.info;

import java.util.ArrayList;
import java.util.List;

public final class InfoBundle
{
	protected List<ServiceInfo> services = new ArrayList<ServiceInfo>();
	protected List<InfoItem> items = new ArrayList<InfoItem>();

	/**
	 * Changes made through the returned list change this bundle.
	 */
	public final List<ServiceInfo> getServices()
	{
		return services;
	}

	public final void setServices(List<ServiceInfo> services)
	{
		this.services = services;
	}

	public final List<InfoItem> getItems()
	{
		return items;
	}

	public final void setItems(List<InfoItem> items)
	{
		this.items = items;
	}
}

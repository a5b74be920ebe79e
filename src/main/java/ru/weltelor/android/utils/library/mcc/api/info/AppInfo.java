/*
 * Holds one application's configuration as described by the server, through plain accessors. The
 * class is not final and its fields are protected, so subclasses can add fields, but the final
 * accessors cannot be overridden. InfoApi.loadAppConfig fills instances of it, or of a subclass,
 * through a BaseConfigParser.
 */
package ru.weltelor.android.utils.library.mcc.api.info;

public class AppInfo
{
	/**
	 * Every String field defaults to "", so a getter returns null only if null was passed to its
	 * setter.
	 */
	protected String name = "";
	protected String url = "";
	protected String icon = "";
	protected String version = "";
	protected String author = "";
	/**
	 * date is kept as a string, separate from the numeric timestamp below; nothing here converts
	 * one into the other.
	 */
	protected String date = "";
	/**
	 * Defaults to 0 until setTimestamp is called.
	 */
	protected long timestamp;
	protected String status = "";
	protected String category = "";
	protected String type = "";
	protected String code = "";
	protected String note = "";
	protected String label = "";
	protected String extra = "";
	protected String image = "";
	protected String link = "";

	/**
	 * Each accessor reads or writes its field directly, with no validation or copying.
	 */
	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The setter for timestamp sits apart from getTimestamp, but the pair works like the others.
	 */
	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final String getUrl()
	{
		return url;
	}

	public final void setUrl(String url)
	{
		this.url = url;
	}

	public final String getIcon()
	{
		return icon;
	}

	public final void setIcon(String icon)
	{
		this.icon = icon;
	}

	public final String getVersion()
	{
		return version;
	}

	public final void setVersion(String version)
	{
		this.version = version;
	}

	public final String getAuthor()
	{
		return author;
	}

	public final void setAuthor(String author)
	{
		this.author = author;
	}

	public final String getDate()
	{
		return date;
	}

	public final void setDate(String date)
	{
		this.date = date;
	}

	public final String getStatus()
	{
		return status;
	}

	public final void setStatus(String status)
	{
		this.status = status;
	}

	public final String getCategory()
	{
		return category;
	}

	public final void setCategory(String category)
	{
		this.category = category;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
	}

	public final String getCode()
	{
		return code;
	}

	public final void setCode(String code)
	{
		this.code = code;
	}

	public final String getNote()
	{
		return note;
	}

	public final void setNote(String note)
	{
		this.note = note;
	}

	public final String getLabel()
	{
		return label;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final String getExtra()
	{
		return extra;
	}

	public final void setExtra(String extra)
	{
		this.extra = extra;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * image and link follow the same plain pattern as the other fields.
	 */
	public final void setImage(String image)
	{
		this.image = image;
	}

	public final String getImage()
	{
		return image;
	}

	public final void setLink(String link)
	{
		this.link = link;
	}

	public final String getLink()
	{
		return link;
	}
}

/*
 * Value object describing one uploaded file as reported by the server. Fields start as empty
 * strings, and equality and hashing compare all four fields.
 */
package ru.weltelor.android.utils.library.mcc.api.file;

public class FileInfo
{
	public String uuid = "";
	public String key = "";
	public String url = "";
	public String urlThumb = "";

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain FileInfo.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		FileInfo fileInfo = (FileInfo)o;

		if (uuid != null ? !uuid.equals(fileInfo.uuid) : fileInfo.key != null)
			return false;
		if (key != null ? !key.equals(fileInfo.key) : fileInfo.key != null)
			return false;
		if (url != null ? !url.equals(fileInfo.url) : fileInfo.url != null)
			return false;

		return urlThumb != null ? urlThumb.equals(fileInfo.urlThumb) : fileInfo.urlThumb == null;
	}

	/**
	 * Uses the standard 31-multiplier fold over uuid, key, url and urlThumb in that order, with a
	 * null field counting as 0.
	 */
	@Override
	public int hashCode()
	{
		int result = uuid != null ? uuid.hashCode() : 0;
		result = 31 * result + (key != null ? key.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (urlThumb != null ? urlThumb.hashCode() : 0);
		return result;
	}
}

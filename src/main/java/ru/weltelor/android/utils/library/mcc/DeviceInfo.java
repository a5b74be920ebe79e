/*
 * Builds JSON descriptions of the device from Build constants and the os.version property.
 * describeDeviceWithResolution reparses that JSON, adds screen size and density, and returns an
 * empty string if any step fails.
 */
package ru.weltelor.android.utils.library.mcc;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.DisplayUtils;

/**
 * Вспомогательные функции для сборки информации об устройстве.
 * 
 */
public final class DeviceInfo {

	/**
	 * Вызывайте для получения JSON с подробным описанием устройства.
	 * 
	 * @return JSON строка.
	 * @throws JSONException
	 */
	public static String describeDevice() throws JSONException {
		final JSONObject object = new JSONObject();
		object.put("OSVERSION", System.getProperty("os.version"));
		object.put("RELEASE", Build.VERSION.RELEASE);
		object.put("SDK", Build.VERSION.SDK_INT);
		object.put("DEVICE", Build.DEVICE);
		object.put("MODEL", Build.MODEL);
		object.put("PRODUCT", Build.PRODUCT);
		object.put("BRAND", Build.BRAND);
		object.put("DISPLAY", Build.DISPLAY);
		// ABI fields depend on API level: from Lollipop on, all supported ABIs go in as one
		// bracketed list string; older devices report the two CPU_ABI fields instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			object.put("SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
		} else {
			object.put("CPU_ABI", Build.CPU_ABI);
			object.put("CPU_ABI2", Build.CPU_ABI2);
		}
		object.put("HARDWARE", Build.HARDWARE);
		object.put("ID", Build.ID);
		object.put("MANUFACTURER", Build.MANUFACTURER);
		return object.toString();
	}

	public static String describeDeviceWithResolution(Context context) {
		String ret = "";
		// Any exception, including a JSONException from describeDevice, is printed and swallowed,
		// so callers get "" instead of an exception.
		try {
			final JSONObject object = new JSONObject(describeDevice());
			final Point p = DisplayUtils.getScreenSize(context);
			// Stored as a string such as "1080x1920".
			object.put("RESOLUTION", p.x + "x" + p.y);
			object.put("DENSITY", context.getResources().getDisplayMetrics().density);
			ret = object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}

/*
 * Maps the numeric error codes the server returns to named constants, with UNKNOWN as the fallback
 * for any value not listed. Each constant registers itself in a shared lookup map as it is
 * constructed, and fromValue reads that map.
 */
package ru.weltelor.android.utils.library.mcc.api;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode
{
	OK(0),
	INTERNAL(1),
	VERSION_MISSED(2),
	INVALID_VERSION(3),
	FORM_FACTOR_NOT_SPECIFIED(4),
	USER_AGENT_NOT_SPECIFIED(5),
	VERSION_NOT_SPECIFIED(6),
	PLATFORM_NOT_SPECIFIED(7),
	UNKNOWN_USER_AGENT(8),
	WRONG_USER_ID(1005),
	AUTHOR_NOT_SPECIFIED(1006),
	WRONG_EMAIL(1007),
	DESC_NOT_SPECIFIED(1008),
	INTERNAL_STORING_DATA(1009),
	WRONG_UUID(1010),
	NO_FILES_FOUND(1011),
	JSON_DEVICE_INFO(1013),
	ID_NOT_SPECIFIED(1101),
	NOT_VALID_UUID(1102),
	WRONG_VALUE(1103),
	INTERNAL_STORING_FILE(1104),
	UPLOAD_UNKNOWN(1105),
	VERSION_CODE_NOT_SPECIFIED(1401),
	RUBRIC_NOT_SPECIFIED(1402),
	SUBRUBRIC_NOT_SPECIFIED(1403),
	DEAL_NOT_SPECIFIED(1404),
	FORM_TYPE_NOT_SPECIFIED(1405),
	RUBRIC_PATH_INVALID(1406),
	FORM_TYPE_INVALID(1407),
	FILE_NOT_FOUND(-1),
	UNKNOWN(-3);

	public final long value;

	/**
	 * Each constructor call adds its constant to the map keyed by its numeric value, so a repeated
	 * value would replace the earlier constant.
	 */
	ErrorCode(long value)
	{
		this.value = value;
		getLookup().put(value, this);
	}

	/**
	 * Filled only by the constructor and read only by fromValue.
	 */
	private static Map<Long, ErrorCode> lookup;

	// Created lazily: the enum constants are constructed before static initializers run
	private static Map<Long, ErrorCode> getLookup()
	{
		if (null == lookup)
			lookup = new HashMap<Long, ErrorCode>();

		return lookup;
	}

	/**
	 * For example, 1007 returns WRONG_EMAIL; 42 is not registered, so the map returns null and the
	 * method returns UNKNOWN.
	 */
	public static ErrorCode fromValue(long value)
	{
		ErrorCode result = getLookup().get(value);
		return (null == result) ? UNKNOWN : result;
	}

}

package com.cyveno.forom.webservice.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Splits on the literal separator as String.split does: ",5,9" gives "", "5", "9". Null gives
	 * null.
	 */
	public static String[] getStringArray(String s, String sep) {
		return s == null ? null : s.split(Pattern.quote(sep));
	}

	/**
	 * Maps each non-empty part to itself.
	 */
	public static Map getStringMap(String s, String sep) {
		Map map = new HashMap();
		String[] parts = getStringArray(s, sep);
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (parts[i].length() > 0) {
				map.put(parts[i], parts[i]);
			}
		}
		return map;
	}

	/**
	 * Maps each non-empty part to value.
	 */
	public static Map getStringMap(String s, String value, String sep) {
		Map map = getStringMap(s, sep);
		for (Object key : map.keySet()) {
			map.put(key, value);
		}
		return map;
	}

	/**
	 * "12_3" with "_" gives 12, 3.
	 */
	public static int[] getIntArray(String s, String sep) {
		String[] parts = getStringArray(s, sep);
		int[] ret = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ret[i] = Integer.parseInt(parts[i].trim());
		}
		return ret;
	}

	/**
	 * 0 when s is not a number, as for the "" given for SQL NULL.
	 */
	public static int getInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Cuts each part before its first "_" and joins them again: "105_3,107_1" gives "105,107".
	 */
	public static String getSString(String s, String sep) {
		String[] parts = getStringArray(s, sep);
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			int cut = parts[i].indexOf("_");
			if (i > 0) {
				ret.append(sep);
			}
			ret.append(cut == -1 ? parts[i] : parts[i].substring(0, cut));
		}
		return ret.toString();
	}
}

package com.cyveno.fopub.pager;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * A map of report items. Built from text in the form a map prints itself, "{a=1, b=2}", with
 * the braces optional.
 */
public class ResultMap extends HashMap {

	public ResultMap() {
	}

	public ResultMap(String items) {
		if (items == null) {
			return;
		}
		String text = items.trim();
		if (text.startsWith("{") && text.endsWith("}")) {
			text = text.substring(1, text.length() - 1);
		}
		String[] pairs = text.split(",");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
			}
		}
	}

	public BigDecimal getBigNumber(Object key) {
		return new BigDecimal(String.valueOf(get(key)).trim());
	}
}

package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.DBTools;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers in the JVM's default zone. Text forms are "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd".
 */
public class DateUtil {

	public static Timestamp getCurrentGMTTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Now shifted by days; -1 gives this time yesterday.
	 */
	public static Timestamp getCurrentGMTTimestampExpiredDay(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new Timestamp(c.getTimeInMillis());
	}

	public static Timestamp convertGMTTimestamp(String date) {
		return Timestamp.valueOf(date);
	}

	/**
	 * Also reads the ".0" fraction that the List readers print, e.g. "2020-01-01 00:00:00.0".
	 */
	public static Timestamp getDateTime(String date) {
		return Timestamp.valueOf(date);
	}

	/**
	 * "" for null.
	 */
	public static String getDateYYYYMMDD(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String getDateyyyyMMddHHmmss(Date date) {
		return DBTools.getDateyyyyMMddHHmmss(date);
	}

	public static String getDateYYYY() {
		return new SimpleDateFormat("yyyy").format(new Date());
	}

	/**
	 * Greater than 0 when b is later than a, less than 0 when b is earlier, 0 when equal.
	 */
	public static int compDate(Date a, Date b) {
		return Long.signum(b.getTime() - a.getTime());
	}
}

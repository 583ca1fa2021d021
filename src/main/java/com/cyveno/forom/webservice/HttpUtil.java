/*
 * Performs a blocking HTTP GET and returns the whole response body as text, turning every
 * exception into an AppException whose message holds the url and the cause's message.
 */
package com.cyveno.forom.webservice;

import com.cyveno.pub.base.AppException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * GETs the url and returns the body as UTF-8 text. Any failure, including a non-2xx answer,
	 * throws AppException.
	 */
	public static String getJson(String url) throws AppException {
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(url).openConnection();
			http.setRequestMethod("GET");
			InputStream in = http.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// The body is collected as raw bytes and decoded only once at the end, so a
				// multi-byte UTF-8 character split across two reads still decodes whole.
				for (int n = in.read(buf); n != -1; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new AppException("请求失败：" + url + " " + ex.getMessage());
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}
}

/*
 * Collects logging and parsing helpers for stored event records. The main one, getUrlParams, reads
 * a private file line by line and decodes each line. It splits each "log" record on ";" and sorts
 * its key/value into one of three maps by substrings in the key. It then joins the maps into a
 * query string, adds the shared parameters from BQAnalysisConfig and a timestamp. The insert
 * helpers and type tests exist to serve that loop, and urlEncode does percent-encoding.
 */
package com.evrovan.bqdatacollect;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BQUtils {

	/**
	 * Both logging helpers print only while BQAnalysisConfig reports debug mode, so nothing is
	 * written through them otherwise.
	 */
	public static void loge(String TAG, String message) {
		if (BQAnalysisConfig.isDebugMode()) {
			Log.e(TAG, message);
		}
	}

	public static void logd(String TAG, String message) {
		if (BQAnalysisConfig.isDebugMode()) {
			Log.e(TAG, message);
		}
	}

	/**
	 * An empty string is not numeric.
	 */
	public static boolean isNumeric(String str) {
		// The loop returns false at the first non-digit; only the final length check makes an
		// empty string fail, and a null str throws.
		for (int i = 0; i < str.length();) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
			i++;
		}

		return str.length() > 0;
	}

	/**
	 * These tests match substrings anywhere in the key, so "mj_alive" is an enum event, and a key
	 * holding both "js" and "mj" passes both tests; getUrlParams tries count first.
	 */
	public static boolean isCountEvent(String key) {
		return key.contains("js");
	}

	public static boolean isEnumEvent(String key) {
		return key.contains("mj");
	}

	public static boolean isUvEvent(String key) {
		return key.contains("type");
	}
	public static Map<String, String> insertCount(
			Map<String, String> countEvent, String key, String value) {
		// The first value for a key is stored unparsed; later ones must parse as integers or
		// BigInteger throws, which is why getUrlParams only passes values that passed isNumeric.
		if (!countEvent.containsKey(key)) {
			countEvent.put(key, value);
		} else {
			// Counts are summed as whole numbers of any length, so values "3" and "4" give "7".
			String count = "" + new BigInteger(countEvent.get(key))
					.add(new BigInteger(value));
			countEvent.put(key, count);
		}
		return countEvent;
	}

	public static Map<String, String> insertEnum(Map<String, String> enumEvent,
			String key, String value) {
		// Later values overwrite earlier ones, so the last record for a key wins.
		enumEvent.put(key, value);
		return enumEvent;
	}
	public static Map<String, String> insertUvMap(Map<String, String> uvmap,
										 String key, String value) {
		// Once any entry holds "active" the map stops changing: values passive, active, passive
		// for the same key leave it at active.
		if(!uvmap.containsValue("active")){
			uvmap.put(key, value);
		}
		return uvmap;
	}
	/**
	 * Returns "" when the file does not exist and null on any exception. Records follow the layout
	 * built by DataSend.getEncodedLog, so the key is field 1 and the value is field 2.
	 */
	public static String getUrlParams(Context context, String fileName, String url) {
		if (!BQIOUtil.checkPrivateExist(context, fileName)) {
			return "";
		}

		InputStream is = null;
		try {
			is = context.openFileInput(fileName);
			BufferedReader read = new BufferedReader(new InputStreamReader(is));
			String line = null;
			Map<String, String> countMap = new HashMap<String, String>();
			Map<String, String> enumMap = new HashMap<String, String>();
			Map<String, String> uvMap = new HashMap<String, String>();
			while ((line = read.readLine()) != null) {
				line = BQIOUtil.decodeLog(line, "utf-8");
				if (line.startsWith("log")) {
					String logs[] = line.split(";");
					// A record needs its "log:" prefix, key, value and timestamp fields; shorter
					// lines are skipped. A value containing ";" is cut at the first ";".
					if (logs.length < 4) {
						continue;
					}
					String key = logs[1];
					String value = logs[2];

					if(isCountEvent(key) && BQUtils.isNumeric(value)){
						BQUtils.insertCount(countMap, key, value);
					} else if(isEnumEvent(key)){
						BQUtils.insertEnum(enumMap, key, value);
					}else if(isUvEvent(key)){
						BQUtils.insertUvMap(uvMap,key,value);
					}

				}
			}
			is.close();
			StringBuilder sb = new StringBuilder();
			// When the url already has "?", nothing is added and the first pair starts with "&",
			// because an empty builder ends with neither separator; {js_a=7} gives "?js_a=7" or
			// "&js_a=7". Pair order follows HashMap iteration and is unspecified.
			if (!url.contains("?")) {
				sb.append("?");
			}
			for (String skey : countMap.keySet()) {
				if(!sb.toString().endsWith("&")&&!sb.toString().endsWith("?")){
					sb.append("&").append(skey)
							.append("=").append(countMap.get(skey));
				}
				else {
					sb.append(skey)
							.append("=").append(countMap.get(skey));
				}
			}
			for (String skey : enumMap.keySet()) {
				if(!sb.toString().endsWith("&")&&!sb.toString().endsWith("?")){
					sb.append("&").append(skey)
							.append("=").append(enumMap.get(skey));
				}
				else {
					sb.append(skey)
							.append("=").append(enumMap.get(skey));
				}
			}
			for (String skey : uvMap.keySet()) {
				if(!sb.toString().endsWith("&")&&!sb.toString().endsWith("?")){
					sb.append("&").append(skey)
							.append("=").append(uvMap.get(skey));
				}
				else {
					sb.append(skey)
							.append("=").append(uvMap.get(skey));
				}
			}
			sb.append(BQAnalysisConfig.getParamsString());
			sb.append("&timestamp=").append(System.currentTimeMillis());
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
			return null;
		}
	}

	/**
	 * URLEncoder does form encoding, and the replacements turn its output into RFC 3986 style: "a
	 * b*~" encodes to "a+b*%7E" and ends as "a%20b%2A~". A null s becomes "".
	 */
	public static String urlEncode(String s) throws UnsupportedEncodingException {
		String result = URLEncoder.encode(s == null ? "" : s, "utf-8");
		result = result.replaceAll("\\+", "%20");
		result = result.replaceAll("%7E", "~");
		result = result.replaceAll("\\*","%2A");
		return result;
	}

}

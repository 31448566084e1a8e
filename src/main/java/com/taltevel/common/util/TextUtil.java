/*
 * Static text helpers for an Android app: stream reading, URL, integer and mobile-number checks,
 * character and tag stripping, number formatting, regex extraction and span appending. The String
 * and JSON stream readers first drain the stream through inputStream2Bytes and then decode that
 * byte array, returning null for a null or empty stream or a failed decode. Exceptions are printed
 * and swallowed instead of thrown, so callers must check for null. SpecialMark is shared, mutable
 * static state read by removeSpecialChar.
 */
package com.taltevel.common.util;

import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class TextUtil {

	private static final String DEFAULT_CHARSET = "utf-8";
	
	/**
	 * 不用处理的特殊字符
	 */
	public static String SpecialMark = "";
	
	public static boolean isValidUrl(String url) {
		if(TextUtils.isEmpty(url)) {
			return false;
		}
		
		if(url.length() <= 10) {// 最短为：http://m.mm
			return false;
		}
		
		return url.substring(0, 7).equalsIgnoreCase("http://") || url.substring(0, 8).equalsIgnoreCase("https://");
	}
	
	/**
	 * 利用正则表达式判断字符串是否是数字
	 * @param str
	 * @return
	 */
	public static boolean isInteger(String str) {
		// An optional sign followed by one or more digits with no length limit, so "+007" and
		// values beyond int range both match; a null str throws NullPointerException.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
		return pattern.matcher(str).matches();
	}
	
	public static byte[] inputStream2Bytes(InputStream inStream) {
		if (inStream == null) {
			return null;
		}
		
		byte[] readBuf = new byte[4096];
		byte[] outBuf = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			int count = 0;

			// read returns -1 at end of stream, and the loop also stops on a 0-byte read.
			while ((count = inStream.read(readBuf, 0, readBuf.length)) > 0) {
				baos.write(readBuf, 0, count);
			}
			// An empty stream, or an IOException before any data, leaves outBuf null instead of a
			// zero-length array, so callers see null for both.
			if (baos.size() > 0) {
				outBuf = baos.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return outBuf;
	}
	
	public static String inputStream2String(InputStream inStream) {
		byte[] buf = inputStream2Bytes(inStream);
		// An unsupported charset name in bytes2String also yields null here.
		return buf == null ? null : bytes2String(buf, DEFAULT_CHARSET);
	}
	
	public static String inputStream2String(InputStream inStream, String charsetName) {
		byte[] buf = inputStream2Bytes(inStream);
		return buf == null ? null : bytes2String(buf, charsetName);
	}
	
	public static String bytes2String(byte[] inBuf, String charsetName) {
		String retStr = null;
		try {
			retStr = new String(inBuf, charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return retStr;
	}
	
	public static JSONObject inputStream2Json(InputStream inStream) {
		return inputStream2Json(inStream, DEFAULT_CHARSET);
	}
	
	public static JSONObject inputStream2Json(InputStream inStream, String charsetName) {
		byte[] buf = inputStream2Bytes(inStream);
		JSONObject retObj = null;
		if(buf != null) {
			try {
				retObj = new JSONObject(new String(buf, charsetName));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return retObj;
	}
	
	public static Document inputStream2Xml(InputStream inStream) {
		return inStream == null ? null : XmlParserUtil.getDocument(inStream);
	}
	
	/**
	 * 去掉无用字符
	 */
	public static String removeSpecialChar(String str) {
		if (str == null || str.length() == 0) {
			return str;
		} else {
			StringBuffer stringbuffer = new StringBuffer("");
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				// Each character is dropped if it appears anywhere in SpecialMark and kept
				// otherwise.
				if (SpecialMark.indexOf(ch) == -1) {
					stringbuffer.append(ch);
				}
			}
			str = stringbuffer.toString();
		}
		return str;
	}
	
	public static String removeEMTag(String source) {
		// Every occurrence of each tag is removed and the text between them is kept, e.g.
		// "a<em>b</em>" becomes "ab".
		source = removeStr(source, "<em>");
		source = removeStr(source, "</em>");
		return source;
	}
	
	public static String removeStr(String source, String target) {
		// A null source throws NullPointerException.
		if (source.contains(target)) {
			return source.replace(target, "");
		}
		return source;
	}
	
	public static String defaultIfEmpty(String str, String defaultStr) {
		return TextUtils.isEmpty(str) ? defaultStr : str;
	}
	
	public static String subExceptionMessage(Throwable ex, int len) {
		String string =  ex.toString();
		int strlen = string.length();
		// Truncates the toString form (class name plus message) to at most len characters.
		if (strlen > len) {
			string = string.substring(0, len);
		}
		return string;
	}
	
	/**
	 * 验证是否为移动手机
	 * 
	 * @param mobiles
	 * @return 是:true,否:false
	 */
	public static boolean isMobileNumber(String mobiles) {
		boolean flag = false;
		if (!TextUtils.isEmpty(mobiles)) {
			int mLen;
			mLen = mobiles.trim().length();
			// Input longer than 11 trimmed chars keeps only its last 11, e.g. "+8613812345678"
			// becomes "13812345678", which then matches prefix 13x plus 8 digits; 15x excludes
			// 154.
			if (mLen >= 11) {
				if (mLen > 11) {
					mobiles = mobiles.trim().substring(mLen - 11).trim();
				}

				Pattern p = Pattern
						.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
				Matcher m = p.matcher(mobiles.trim());
				flag = m.matches();
			}
		}

		return flag;

	}
	
	public static String cutNum(double value, int num) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		// The maximum is fixed at 2, and a num above 2 raises it, e.g. cutNum(3.14159, 1) gives
		// "3.14" and cutNum(2.0, 1) gives "2.0" in a locale using '.'.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(num);
		nf.setGroupingUsed(false);
		return nf.format(value);
	}
	
	/**
	 * 格式化百分比
	 * 
	 * @param number
	 * @param fractionDigits
	 * @return
	 */
	public static String formatPercent(double number, int fractionDigits) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		// The maximum rises to match, so formatPercent(0.1234, 1) gives "12.3%" in a locale using
		// '.'.
		nf.setMinimumFractionDigits(fractionDigits);
		return nf.format(number);
	}
	
	@Nullable
	public static Integer safeConvertStringToInteger(String string) {
		Integer nb = null;
		try {
			// A null or non-numeric string throws NumberFormatException, which leaves nb null.
			nb = Integer.valueOf(string);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return nb;
	}
	
	/**
	 * 正则表达式取出值
	 * 
	 * @param source
	 * @param regEx
	 * @return
	 */
	public static String getRegValue(String source, String regEx) {
		String regValue = null;
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(source);
		if (matcher.find()) {
			// Returns capture group 1 of the first match, so regEx must contain at least one group
			// or this throws IndexOutOfBoundsException.
			regValue = matcher.group(1);
		}

		return regValue;
	}
	
	/**
	 * 正则表达式替换值
	 * 
	 * @param source
	 * @param regEx
	 * @param replaceValue
	 * @return
	 */
	public static String repalceRegValue(String source, String regEx,
			String replaceValue) {
		String regValue = null;
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(source);
		// With no match the result is null, not the unchanged source; replaceValue may reference
		// groups such as $1.
		if (matcher.find()) {
			regValue = matcher.replaceFirst(replaceValue);
		}

		return regValue;
	}
	
	static public void append(SpannableStringBuilder ssb, CharSequence text, Object what, int flags) {
        // start is taken before appending so the span covers exactly the newly appended text.
        int start = ssb.length();
        ssb.append(text);
        ssb.setSpan(what, start, ssb.length(), flags);
    }

}

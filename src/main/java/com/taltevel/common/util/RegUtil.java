/*
 * Regex helpers that compile the pattern on every call, act only on the first match, and return
 * null when nothing matches.
 */
package com.taltevel.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegUtil {
    /**
     * get first match patter value
     * @return the match value
     */
	public static String getRegValue(String sorceStr,String regEx) {  
		String regValue = null;
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(sorceStr);
		if (matcher.find()) {	
			// Returns capture group 1, so regEx needs a group: "id=(\\d+)" on "id=42" yields "42".
			regValue = matcher.group(1);
		}
		return regValue;
    }

	public static String repalceRegValue(String sorceStr,String regEx,String replaceValue) {  
		String regValue = null;
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(sorceStr);
		if (matcher.find()) {
			regValue = matcher.replaceFirst(replaceValue);
		}
		return regValue;
    }
}

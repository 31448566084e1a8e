/*
 * Helpers for page addresses: host extraction through Android's Uri, and regex-based rewriting of
 * one URL into another from a template.
 */
package com.evrovan.translator.utils;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * e.g. http://www.37zw.com/4/4364/2703248.html -> www.37zw.com, null when the url has none
     */
    public static String getHost(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /**
     * 用regex匹配url，再把template里的$1、$2...换成对应的分组。
     * e.g. regex "^http://m.qu.la/book/(\d+)/", template "http://m.qu.la/booklist/$1.html"
     * 不匹配时原样返回template
     */
    public static String replaceUrlParams(String regex, String url, String template) {
        // The regex is compiled on every call and only its first match is used; an invalid regex
        // throws PatternSyntaxException.
        Matcher matcher = Pattern.compile(regex).matcher(url);
        if (!matcher.find()) {
            return template;
        }
        String result = template;
        // 从大号往小号替换，免得$1先替换掉$10的前缀
        for (int i = matcher.groupCount(); i >= 1; i--) {
            String group = matcher.group(i);
            // A group that took no part in the match becomes empty text. For example, with groups
            // 12 and 345, template a$2b$1 becomes a345b$1 and then a345b12.
            result = result.replace("$" + i, group == null ? "" : group);
        }
        return result;
    }
}

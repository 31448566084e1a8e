/*
 * Opens HTTP GET connections with fixed timeouts and fetches HTML pages, following redirects by
 * hand so the caller learns the final address. requestManualHandleRedirect builds each hop with
 * getDefaultConnection. It reads the last response body, error bodies included, and decodes it
 * with the charset chosen by getEncoding. RuleStore uses getDefaultConnection directly and reads
 * the stream itself.
 */
package com.evrovan.translator.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;
    /**
     * 最多跟随的跳转次数，超过后把最后一次的3xx响应交给调用方
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Group 1 is the name after charset=, with the quote optional; for example, text/html;
     * charset=GBK gives GBK.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_CHARSET_PATTERN = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

    /**
     * 一次网页请求的结果
     */
    public static class HtmlResult {
        public String html;
        public String encoding;
        public String finalUrl;
        public int finalRespCode;
        public boolean hasRedirect;
    }

    /**
     * GET连接（未connect），带默认超时和headers
     */
    public static HttpURLConnection getDefaultConnection(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("GET");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * 自己处理跳转(3xx + Location)，这样能拿到最终的url。
     * 非2xx的响应也返回结果(finalRespCode)，由调用方判断
     */
    public static HtmlResult requestManualHandleRedirect(String url, String userAgent) throws IOException {
        HtmlResult result = new HtmlResult();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        String currUrl = url;
        for (int i = 0; ; i++) {
            HttpURLConnection connection = getDefaultConnection(currUrl, headers);
            // The connection must not follow redirects itself, or the 3xx response and its
            // Location would never reach this loop.
            connection.setInstanceFollowRedirects(false);
            try {
                connection.connect();
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Hops i = 0..4 follow a redirect. The request with i = 5 that still gets a 3xx
                // falls through and is returned, so at most six requests are made. A 3xx without
                // Location is returned the same way.
                if (code >= 300 && code < 400 && !TextUtils.isEmpty(location) && i < MAX_REDIRECTS) {
                    // Location可以是相对地址
                    currUrl = new URL(new URL(currUrl), location).toString();
                    result.hasRedirect = true;
                    // continue still runs the finally block, so each hop's connection is
                    // disconnected before the next one opens.
                    continue;
                }
                result.finalUrl = currUrl;
                result.finalRespCode = code;
                // Error responses carry their body in the error stream, which may be null; that
                // gives an empty body and an empty html string.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = in == null ? new byte[0] : IOUtils.inputStream2Bytes(in);
                result.encoding = getEncoding(connection.getContentType(), body);
                // The name cannot be rejected here, because getEncoding returns only supported
                // charsets.
                result.html = new String(body, result.encoding);
                return result;
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * 先取Content-Type里的charset，没有再找页面里的meta charset(如gbk的站)，都没有用utf-8
     */
    private static String getEncoding(String contentType, byte[] body) {
        String charset = null;
        if (contentType != null) {
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.find()) {
                charset = matcher.group(1);
            }
        }
        if (charset == null) {
            // ISO-8859-1 maps each byte to one char, so an ASCII meta tag is found whatever the
            // page's real encoding; only the first 2048 bytes are searched.
            String head = new String(body, 0, Math.min(body.length, 2048), Charset.forName("ISO-8859-1"));
            Matcher matcher = META_CHARSET_PATTERN.matcher(head);
            if (matcher.find()) {
                charset = matcher.group(1);
            }
        }
        if (charset == null || !Charset.isSupported(charset)) {
            charset = "utf-8";
        }
        return charset;
    }
}

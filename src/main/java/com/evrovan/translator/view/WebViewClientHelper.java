/*
 * Serves the reader stylesheet from memory. Pages built by NovelTransJSInvoker link to
 * READER_CSS_URL, and a host WebViewClient that passes its requests here gets that CSS back
 * without a network fetch. Every other address returns null and loads normally.
 */
package com.evrovan.translator.view;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * 阅读页的样式由翻译器自己提供：页面引用READER_CSS_URL，WebView请求它时在这里返回
 */
public class WebViewClientHelper {
    static final String READER_CSS_URL = "http://novel-trans.local/reader.css";

    private static final String READER_CSS =
            "body{margin:0;padding:0 16px 24px;background:#f6f1e7;color:#333;line-height:1.8;word-wrap:break-word}"
                    + "h1.title{font-size:1.3em;font-weight:normal;margin:16px 0}"
                    + "div.content p{text-indent:2em;margin:0 0 .6em}"
                    + "div.nav{display:flex;margin-top:24px}"
                    + "div.nav a{flex:1;text-align:center;padding:10px 0;margin:0 4px;border:1px solid #c8bda8;border-radius:4px;color:#555;text-decoration:none}";

    /**
     * @return 翻译器自己的资源，其他请求返回null(交给WebView)
     */
    public static WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This is an exact string match, so the same address with a query or fragment added is not
        // served here.
        if (READER_CSS_URL.equals(url)) {
            return new WebResourceResponse("text/css", "utf-8",
                    new ByteArrayInputStream(READER_CSS.getBytes(Charset.forName("utf-8"))));
        }
        return null;
    }
}

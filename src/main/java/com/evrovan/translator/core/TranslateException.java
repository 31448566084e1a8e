/*
 * Carries a numeric reason for a failed novel load, together with an optional fetch duration and
 * the underlying cause. Negative reasons name internal failure kinds, and a positive reason is an
 * HTTP status code, as checkResponse in NovelTranslator passes it. The message is derived from the
 * reason once, at construction.
 */
package com.evrovan.translator.core;

public class TranslateException extends RuntimeException {
    public static final int REASON_HTTPFAIL = -1;
    public static final int REASON_RULE_NOT_FOUND = -2;
    public static final int REASON_PARSE_EX = -3;
    public static final int REASON_EMPTY_CONTENT = -4;
    public static final int REASON_EMPTY_URL = -5;
    public static final int REASON_CANNOT_TURNPAGE = -6;
    public static final int REASON_MANUAL_INTERRUPT = -7;
    public static final int REASON_TIMEOUT = -8;
    /**
     * 取内容耗时
     */
    public long fetchTime;
    /**
     * Either one of the negative constants above or a positive HTTP status code; zero has no
     * meaning.
     */
    public final int reason;

    public TranslateException(int reason) {
        super(getReasonMessage(reason));
        this.reason = reason;
    }

    public TranslateException(int reason, Throwable throwable) {
        super(getReasonMessage(reason), throwable);
        this.reason = reason;
    }

    /**
     * Positive values always get the HTTP status message with the code appended; negative codes
     * not listed below, and zero, keep the default message, which also includes the number, for
     * example -9.
     */
    private static String getReasonMessage(int reason) {
        String message = "未知编程错误, " + reason;
        if (reason > 0) {
            message = "http响应码不正确: " + reason;
        } else {
            switch (reason) {
                case REASON_HTTPFAIL:
                    message = "http请求失败";
                    break;
                case REASON_PARSE_EX:
                    message = "解码失败";
                    break;
                case REASON_RULE_NOT_FOUND:
                    message = "找不到匹配的规则";
                    break;
                case REASON_EMPTY_CONTENT:
                    message = "http响应为空";
                    break;
                case REASON_EMPTY_URL:
                    message = "url为空";
                    break;
                case REASON_CANNOT_TURNPAGE:
                    message = "已经是第一章或最后一章";
                    break;
                case REASON_MANUAL_INTERRUPT:
                    message = "人工打断请求";
                    break;
                case REASON_TIMEOUT:
                    message = "请求超时";
                    break;
            }
        }
        return message;
    }
}

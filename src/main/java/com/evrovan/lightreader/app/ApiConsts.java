/*
 * Builds the server page and data URLs by appending fixed paths to HOST. HOST is picked once at
 * class load: in debug it comes from AppInternalSetting.getServerHost(), otherwise it is a fixed
 * host. The URL fields are concatenated at that same time, so later reassigning HOST does not
 * change them.
 */
package com.evrovan.lightreader.app;

/**
 * 服务器接口地址常量
 */
public class ApiConsts {
    public static String HOST = Consts.DEBUG ? AppInternalSetting
            .getServerHost() : "http://light.reader.example";

    public static String URL_RECOMMEND = HOST + "/pages/index.html"; // 推荐页
    public static String URL_RANK = HOST + "/pages/rank.html"; // 排行页
    /**
     * Ends with "query=", so callers append the search text directly.
     */
    public static String URL_SEARCH = HOST + "/pages/search.html?query="; // 搜索页 query=
    public static String URL_FEEDBACK = HOST + "/pages/feedback.html?"; // 反馈页
    public static String URL_DISCLAIMER = HOST + "/pages/declaration.html"; // 免责声明
    public static String HOTWORDS_API = HOST + "/data/hotwords";
    public static String SUGGESTION_API = HOST + "/suggestion/api?query=";
    public static String SUGGEST_NOVEL_API = HOST + "/data/shelf/complete?";
}

/*
 * Names the statistics events and their property keys; the PROP_ fields are attribute keys that go
 * with an event, and the others are event ids. All fields are public, static and not final, so any
 * code can reassign them at run time.
 */
package com.evrovan.lightreader.app;

/**
 * 统计事件ID及属性常量
 */
public class EventIDConsts {
    public static String SEARCH_HOTWORD_SWITCH = "search_hotword_switch";
    //首页书架书籍户的一个click总量
    public static String HOME_SHELF_CLICK = "home_shelf_click";
    /**
     * Event for an attempt to translate, paired with the property PROP_TO_TRANS_OR_ORIGINAL for
     * the chosen direction.
     */
    public static String TRY_TO_TRANS = "try_to_trans";
    public static String PROP_TO_TRANS_OR_ORIGINAL = "prop_to_trans_or_orignal";
    //书架书籍删除数量
    public static String SHELF_BOOK_DELETE = "shelf_book_delete";
    public static String SHELF_BOOK_CLICK = "shelf_book_click";
    //阅读模式命中规则情况
    public static String READ_MODE_STATUS = "read_mode_status";
    //阅读模式
    public static String PROP_READ_MODE = "prop_read_mode";

    /**
     * Property keys that describe a failed translation: the page URL, a code and a message.
     */
    public static String PROP_TRANS_FAIL_URL = "prop_trans_fail_url";
    public static String PROP_TRANS_FAIL_CODE = "prop_trans_fail_code";
    public static String PROP_TRANS_FAIL_MESSAGE = "prop_trans_fail_message";

    public static String TRANS_FLIP = "trans_flip";

    /**
     * Events from the read mode button and menu; TRANS_PAGE_FAIL goes with
     * PROP_TRANS_FAIL_PAGETYPE.
     */
    public static String TRANS_MODE_BTN_CLICK = "trans_mode_btn_click";
    public static String TRANS_MENU_ADD_SHELF = "trans_menu_add_shelf";
    public static String TRANS_MENU_BACK_ORIGINAL = "trans_menu_back_original";
    public static String TRANS_PAGE_SUCC = "trans_page_succ";
    public static String TRANS_PAGE_FAIL = "trans_page_fail";
    public static String PROP_TRANS_FAIL_PAGETYPE = "prop_trans_fail_pagetype";
    public static String SETTINT_CLICK = "setting_click";

    // 自定义BQ事件的属性ADD_SHELF_FROM 中文件from表示加入书架入口
    public static String ADD_SHELF_FROM = "add_shelf_from";

    /**
     * 参数,加入书籍入口
     */
    public static String PROP_FROM = "from";
}

/*
 * Groups the event codes that are sent to BQLogAgent into one nested holder class per screen, with
 * private constructors so nothing is instantiated. Each code has the form prefix_page_group_item,
 * and the page number follows the holder: 1 recommend, 2 rank, 3 shelf, 4 topic, 5 search, 6
 * reader, 7 setting, 100 other. The "js_" and "zdy_" codes often come in pairs that share the same
 * numeric suffix, such as js_6_2_1 and zdy_6_2_1.
 */
package com.evrovan.lightreader.app;

/**
 * BQConstant.java
 * <p/>
 * <p/>
 * Log统计常量
 */
public class BQConstant {
    /**
     * Private so the constant holder cannot be created; the same pattern repeats in every nested
     * class.
     */
    private BQConstant() {
    }

    /**
     * 首页推荐页
     */
    public static final class Recommend {
        /**
         * Page 1, group 1: the tab switch on the recommend page; the group numbers inside each
         * page go up by feature.
         */
        public static final String TAB_SWITCH = "js_1_1_0";     // tab切换：推荐、分类、排行、书架  只当切换的tab参数
        public static final String SEARCH = "js_1_2_0";         // 进入搜索页icon

        private Recommend() {
        }
    }

    /**
     * 首页分类页
     */
    public static final class NovelTopic {
        /**
         * The name is used as spelled; code that refers to this search entry on the topic page
         * must use SEACH.
         */
        public static final String SEACH = "js_4_1_0";         // 进入搜索页icon
        private NovelTopic() {
        }
    }
    /**
     * 排行页
     */
    public static final class Rank {
        /**
         * Same tab-switch event as on the other pages, told apart only by the page number 2.
         */
        public static final String TAB_SWITCH = "js_2_1_0";        // tab切换：推荐、分类、排行、书架  只当切换的tab参数

        private Rank() {
        }
    }

    /**
     * 书架页
     */
    public static final class Shelf {
        public static final String TAB_SWITCH = "js_3_1_0";        // tab切换：推荐、分类、排行、书架  只刷当切换的tab参数
        /**
         * Group 2 of the shelf page holds the book items: 3_2_0 is the user's books, and 3_2_2 and
         * 3_2_3 are the male and female recommendations.
         */
        public static final String USER_BOOK = "js_3_2_0";         // 书架上的用户书籍
        public static final String USER_BOOK_CUSTOM = "zdy_3_2_0"; // 用户书籍点击量  只刷点击量参数
        /**
         * Uses the "mj_" prefix rather than "js_"; the setting codes in page 7 share that prefix.
         */
        public static final String BOOK_COUNT = "mj_3_2_1";        // 用户书籍数量
        public static final String RECOMMEND_BOOK_MALE = "js_3_2_2";     // 男生可能想看的
        public static final String RECOMMEND_BOOK_MALE_CUSTOM = "zdy_3_2_2";
        public static final String RECOMMEND_BOOK_FEMALE = "js_3_2_3";     // 女生可能想看的
        public static final String RECOMMEND_BOOK_FEMALE_CUSTOM = "zdy_3_2_3";
        /**
         * Group 3 covers the edit and delete actions, and group 4 opens the settings page.
         */
        public static final String EDIT = "js_3_3_0";              // 编辑
        public static final String DELETE = "js_3_3_1";            // 删除
        public static final String SETTING = "js_3_4_0";           // 进入设置页

        private Shelf() {
        }
    }

    /**
     * 搜索页
     */
    public static final class Search {
        public static final String SEARCH = "js_5_1_0";            // 进入搜索页icon

        private Search() {
        }
    }

    /**
     * 阅读页
     */
    public static final class Reader {
        /**
         * Group 1 of the reader page covers how read mode is entered; the item numbers are not in
         * declaration order (0 ad shown, 1 from ad, 2 button shown, 3 from button).
         */
        public static final String READ_MODE = "js_6_1_3";                // 从阅读模式翻译按钮进入阅读模式
        public static final String READ_MODE_AD = "js_6_1_1";             // 从广告进入阅读模式
        public static final String READ_MODE_AD_SHOW = "js_6_1_0";        // 显示广告
        public static final String READ_MODE_SHOW = "js_6_1_2";           // 显示阅读模式进入按钮

        /**
         * Group 3 covers adding to the shelf from read mode, through a dialog, the menu or the
         * back action, and the restore-original action.
         */
        public static final String READ_MODE_DIALOG= "js_6_3_0";          // 阅读模式弹出加入书架提示框
        public static final String READ_MODE_DIALOG_CONFIRM = "js_6_3_1"; // 阅读模式弹出提示框 加入书架确定
        public static final String ADD_SHELF_BY_MENU = "js_6_3_3";        // 阅读模式 加入书架按钮
        public static final String ADD_SHELF_BY_RETURN = "js_6_3_2";      // 阅读模式 通过返回加入书架
        public static final String RETURN_ORIGIN = "js_6_3_4"; // 恢复原文

        /**
         * Group 2 traces a translate attempt: item 0 is the click, 1 is success, and items 2 to 9
         * each stand for one failure reason.
         */
        public static final String TRANSLATE = "js_6_2_0";                // 阅读模式翻译阅读点击
        public static final String TRANSLATE_SUCCESS = "js_6_2_1";        // 阅读模式翻译阅读成功
        public static final String TRANSLATE_SUCCESS_CUSTOM = "zdy_6_2_1"; // 阅读模式 翻译阅读成功

        /**
         * Each failure reason has a js/zdy pair with the same suffix, so a reporter that sends
         * both must pick the matching pair.
         */
        public static final String TRANSLATE_FAIL_RULE = "js_6_2_2";      // 阅读模式翻译阅读失败 规则不全或xpath语法错误
        public static final String TRANSLATE_FAIL_RULE_CUSTOM = "zdy_6_2_2";
        public static final String TRANSLATE_FAIL_INTERRUPT = "js_6_2_3";        // 阅读模式翻译阅读失败 中断或强制关闭
        public static final String TRANSLATE_FAIL_INTERRUPT_CUSTOM = "zdy_6_2_3";
        public static final String TRANSLATE_FAIL_TIMEOUT = "js_6_2_4";          // 阅读模式翻译阅读失败 超时
        public static final String TRANSLATE_FAIL_TIMEOUT_CUSTOM = "zdy_6_2_4";
        public static final String TRANSLATE_FAIL_HTTP = "js_6_2_5";             // 阅读模式翻译阅读失败 http响应错误
        public static final String TRANSLATE_FAIL_HTTP_CUSTOM = "zdy_6_2_5";
        public static final String TRANSLATE_FAIL_PARSE = "js_6_2_6";            // 阅读模式翻译阅读失败 无法解析
        public static final String TRANSLATE_FAIL_PARSE_CUSTOM = "zdy_6_2_6";
        public static final String TRANSLATE_FAIL_PAGE = "js_6_2_7";             // 阅读模式翻译阅读失败 页面太多
        public static final String TRANSLATE_FAIL_PAGE_CUSTOM = "zdy_6_2_7";
        public static final String TRANSLATE_FAIL_URL = "js_6_2_8";              // 阅读模式翻译阅读失败 用户书源地址出错
        public static final String TRANSLATE_FAIL_URL_CUSTOM = "zdy_6_2_8";
        public static final String TRANSLATE_FAIL_CONTENT = "js_6_2_9";          // 阅读模式翻译阅读失败 目录页/中断/异常内容
        public static final String TRANSLATE_FAIL_CONTENT_CUSTOM = "zdy_6_2_9";
        private Reader() {
        }
    }

    /**
     * 设置页
     */
    public static final class Setting {
        /**
         * Settings events are numbered 7_1_x with item 0 for gender and 1 for read mode.
         */
        public static final String READ_MODE = "mj_7_1_1";               // 阅读模式设置
        public static final String GENDER = "mj_7_1_0";               // 性别设置

        private Setting() {
        }

    }

    /**
     * 其他
     */
    public static final class Other {
        /**
         * Fired from the start-count callback in NovelLightApplication only when more than a
         * minute has passed since the last stored start or close time.
         */
        public static final String START_COUNT = "js_100_1_1";        // 启动次数

        private Other() {
        }
    }
}

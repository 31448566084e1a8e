/*
 * Holds the push channel meta-data key and the global DEBUG switch.
 */
package com.evrovan.lightreader.app;

public class Consts {

    // 该参数只对umeng有效
    public static final String META_DATA_NAME = "UMENG_CHANNEL";

    /**
     * Mutable rather than final; ApiConsts reads it only once, when that class loads.
     */
    public static boolean DEBUG = false;

}

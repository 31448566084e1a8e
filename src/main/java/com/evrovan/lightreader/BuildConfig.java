package com.evrovan.lightreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.evrovan.lightreader";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "update";
    public static final int VERSION_CODE = 1220;
    public static final String VERSION_NAME = "v1.2.2";
    public static final boolean DEBUG_STATUS = false;
}

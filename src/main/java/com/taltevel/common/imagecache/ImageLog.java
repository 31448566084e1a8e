/*
 * Log hooks whose bodies are empty, so messages are dropped.
 */
package com.taltevel.common.imagecache;

public class ImageLog {
    public static final boolean ENABLE = false;

    public static void i(String msg){
    }

    public static void w(String msg){
    }
}

/*
 * Path-based wrappers that hand existence checks and whole-file reads in a given charset to
 * IOUtils.
 */
package com.taltevel.common.util;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

    public static boolean isFileExist(String path) {
        return IOUtils.isFileExist(path);
    }

    public static String read2(String path, String charset) {
        return IOUtils.readFile2String(new File(path), charset);
    }
}

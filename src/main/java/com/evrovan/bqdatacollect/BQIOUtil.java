/*
 * Static helpers for the app's private files directory and for URL-encoding or decoding log text
 * with a charset chosen by the caller. Both codec methods map null or empty input to "". When the
 * charset name is unsupported, they print the stack trace and return the input unchanged.
 */
package com.evrovan.bqdatacollect;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class BQIOUtil {
    
    /**
     * Scans Context.fileList() for an exact name match. Any exception is printed and reported as
     * false, so false means either absent or unreadable.
     */
    public static boolean checkPrivateExist(Context context,String filename){
        try {
            String allFiles[] = context.fileList();
            if (allFiles != null) {
                for (int i = 0; i < allFiles.length; i++) {
                    if (allFiles[i].equals(filename)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns the byte length of filesDir/filename, or -1 when the file is not listed, so callers
     * can tell a missing file from an empty one (0).
     */
    public static long getPrivateFileLength(Context context, String filename){
        if (checkPrivateExist(context, filename)) {
            return new File(context.getFilesDir().getAbsolutePath() + "/" + filename).length();
        }
        return -1;
    }
    
    public static String getEncodedLog(String logstr, String encodeStr) {
        try {
            if (TextUtils.isEmpty(logstr)) {
                logstr = "";
            } else {
                logstr = URLEncoder.encode(logstr, encodeStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return logstr;
    }
    
    public static String decodeLog(String logstr, String encodeStr) {
        try {
            if (TextUtils.isEmpty(logstr)) {
                logstr = "";
            } else {
                // URLDecoder also throws IllegalArgumentException on malformed % sequences, and
                // that exception is not caught here.
                logstr = URLDecoder.decode(logstr, encodeStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return logstr;
    }

}

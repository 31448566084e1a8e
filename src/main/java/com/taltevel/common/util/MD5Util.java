/*
 * Computes MD5 digests of strings, byte arrays and streams and renders them as lowercase hex. Each
 * call gets its own MessageDigest from newDigest, so calls share no digest state, and toHex turns
 * each byte into exactly two characters.
 */
package com.taltevel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要, 结果为 32 位小写十六进制
 */
public class MD5Util {

    public static String md5(String text) {
        // A null string gives null; any other string is hashed as its UTF-8 bytes.
        return text == null ? null : encode(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String encode(byte[] bytes) {
        MessageDigest digest = newDigest();
        return toHex(digest.digest(bytes));
    }

    /**
     * 读完并关闭流
     *
     * @return 读取失败时为 null
     */
    public static String getFileMD5(InputStream in) {
        MessageDigest digest = newDigest();
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            // A read failure returns null, but the finally block below still closes the stream
            // first.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this only converts the checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes the high nibble, then the low one, each masked to 0..15, so byte 0x0A becomes
            // "0a" with its leading zero kept and 16 bytes give 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

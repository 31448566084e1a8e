/*
 * Reads a stream to its end in 4 KB chunks and returns the bytes or a decoded string. The stream
 * is closed in every case, even when a read fails.
 */
package com.evrovan.translator.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * 读取整个流并按charset解码，读完后关闭流
     */
    public static String inputStream2String(InputStream inputStream, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException only after the stream is
        // fully read and closed.
        return new String(inputStream2Bytes(inputStream), charset);
    }

    static byte[] inputStream2Bytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return out.toByteArray();
    }
}

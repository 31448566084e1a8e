/*
 * Converts text to and from gzip form. gZip compresses a string's default-charset bytes and
 * returns them as an ISO-8859-1 string, and gzipToByteArray returns the compressed bytes as a raw
 * array. unGzip reverses the string form by taking the ISO-8859-1 bytes back and inflating them.
 * The inflating methods and gZip are synchronized on the class, and inflation also locks the
 * shared static buffer.
 */
package com.taltevel.common.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    private static final int BUFFERSIZE = 10 * 1024;
    // 解压缩时使用的缓冲区
    private static final byte[] sUnzipBuffer = new byte[BUFFERSIZE];

    public static String unGzip(String data) {
        // Null, empty or undecodable input yields "" here, whereas the byte and stream overloads
        // return null.
        String res = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, undoing the
                // encoding gZip applied to its compressed output.
                res = GzipUtil.unGZip(data.getBytes("ISO-8859-1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static synchronized String unGZip(byte[] bContent) {
        if (bContent == null) {
            return null;
        } else {
            return GzipUtil.unGZip(new ByteArrayInputStream(bContent));
        }
    }

    public static synchronized String unGZip(InputStream inStream) {
        if (inStream == null) {
            return null;
        }

        String content = null;
        GZIPInputStream in = null;
        DataInputStream dataIn = null;
        ByteArrayOutputStream out = null;

        try {
            synchronized (sUnzipBuffer) {
                in = new GZIPInputStream(inStream);
                dataIn = new DataInputStream(in);

                int bytes;
                out = new ByteArrayOutputStream();
                // Each pass reads up to 10240 bytes; for example, 25000 inflated bytes take reads
                // of 10240, 10240 and 4520 before -1.
                while ((bytes = dataIn.read(sUnzipBuffer, 0, BUFFERSIZE)) != -1) {
                    out.write(sUnzipBuffer, 0, bytes);
                }
                // Decodes with the platform default charset, matching the default-charset getBytes
                // used before compressing.
                content = out.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {

        } catch (Error e) {

        } finally {
            try {
                // Closing the outer wrapper closes the gzip stream and, through it, the caller's
                // inStream as well.
                if (dataIn != null)
                    dataIn.close();
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    public static byte[] gzipToByteArray(String request) {
        byte[] body = null;
        if (TextUtils.isEmpty(request)) {
            return body;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            // The string is encoded with the platform default charset.
            gzipOutputStream.write(request.getBytes());
            // Closing writes the gzip trailer, so toByteArray below sees a complete stream.
            gzipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If writing threw, this returns whatever bytes reached the buffer before the failure.
        body = byteArrayOutputStream.toByteArray();
        return body;
    }

    public static synchronized String gZip(String content) {
        if (content == null)
            return null;
        String retStr = null;
        ByteArrayInputStream in = null;
        ByteArrayOutputStream out = null;
        GZIPOutputStream gzout = null;
        byte[] buffer = new byte[1024];
        int count = 0;
        boolean gzFlag = false;// 压缩成功 flag
        try {
            // 输入缓冲区
            in = new ByteArrayInputStream(content.getBytes());
            // 输出缓冲区
            out = new ByteArrayOutputStream();
            gzout = new GZIPOutputStream(out);
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                gzout.write(buffer, 0, count);
            }
            // finish writes the trailer into out, so out holds a full gzip stream before it is
            // read.
            gzout.finish();
            gzout.flush();
            gzout.close();
            // 成功压缩！
            gzFlag = true;
            // 取出流的内容
            return out.toString("ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                // 压缩成功时 gzout 已关闭，不再重复关闭
                if (!gzFlag && gzout != null)
                    gzout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only reached after a caught failure, so the result is then null.
        return retStr;
    }
}

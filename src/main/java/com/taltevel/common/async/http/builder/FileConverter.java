/*
 * Streams a response body into a file at the given path, either truncating the file or appending
 * to it. It can report progress on the main thread after each chunk read.
 */
package com.taltevel.common.async.http.builder;

import android.os.Handler;
import android.os.Looper;

import com.taltevel.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * 下载文件Response Body
 */

public class FileConverter implements BodyConverter<File> {
    private String path;
    private boolean append;

    public FileConverter(String path, boolean append, FileDownloadProgressListener listener) {
        this.path = path;
        this.append = append;
        this.listener = listener;
    }

    @Override
    public File convert(ResponseBody body) throws IOException {
        // Returns this same File object; the caller gets the path, not a copy of the data.
        File file = new File(path);
        InputStream is = null;
        byte[] buf = new byte[2048];
        FileOutputStream fos = null;
        try {
            is = body.byteStream();
            // OkHttp gives -1 when the length is unknown, and listeners then receive that -1 as
            // the total.
            final long total = body.contentLength();
            // Counts only the bytes of this response, so in append mode it does not include what
            // the file already held.
            long sum = 0;

            // The parent directory's path is handed to IOUtils.makeDir before the output stream is
            // opened.
            IOUtils.makeDir(file.getParentFile().getAbsolutePath());
            fos = new FileOutputStream(file, append);
            int len;
            while ((len = is.read(buf)) != -1) {
                sum += len;
                if (listener != null) {
                    if (handler == null) {
                        // Created lazily on the first chunk, and only when a listener exists.
                        handler = new Handler(Looper.getMainLooper());
                    }

                    // Captures the count at this moment, because sum keeps growing before the
                    // posted runnable runs. For example, 5000 bytes give posts of 2048, 4096 and
                    // 5000, assuming each read fills the buffer.
                    final long finalSum = sum;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(finalSum, total);
                        }
                    });
                }

                fos.write(buf, 0, len);
            }
            fos.flush();
            return file;
        } finally {
            // Close failures are swallowed so they cannot hide the result or an earlier exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private Handler handler;
    private FileDownloadProgressListener listener;

    public interface FileDownloadProgressListener {
        void onProgress(long sum, long total);
    }
}

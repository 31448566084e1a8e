/*
 * File-backed LocalStorage in which each key names a file in one directory under the app's files
 * dir; get reads the file back as UTF-8 text and put overwrites it. Both methods lock on the
 * instance, so callers sharing one object never read and write at the same time.
 */
package com.evrovan.translator.core;

import android.content.Context;
import android.support.annotation.Nullable;

import com.evrovan.translator.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 存在应用私有目录(files/novel_translator)下，每个key一个文件
 */
public class DefaultLocalStorage implements LocalStorage {
    private final File mDir;

    public DefaultLocalStorage(Context context) {
        mDir = new File(context.getFilesDir(), "novel_translator");
    }

    @Nullable
    @Override
    public synchronized String get(String key) {
        File file = new File(mDir, key);
        // A key that was never written, or a directory not yet created, gives null.
        if (!file.isFile()) {
            return null;
        }
        try {
            return IOUtils.inputStream2String(new FileInputStream(file), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized void put(String key, String value) {
        // The directory is created on first write; if an IOException occurs, it is printed and the
        // value is not stored.
        mDir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(mDir, key));
            try {
                out.write(value.getBytes("utf-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Keeps each key as its own UTF-8 file, named by the key, in a directory under the app's internal
 * files directory ("key_val" unless another name is given). save creates the directory and file
 * when missing and replaces the content. get returns "" when no regular file exists, and remove
 * and exists act only on regular files. getPrefixKey scans the directory and returns the contents
 * of matching files, not their names.
 */
package com.taltevel.store;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taltevel.common.util.FileUtil;
import com.taltevel.store.StoreFactory.ILongStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class StoreFileImpl implements ILongStore {
    private static final String CHARSET_UTF8 = "utf-8";
    String dirName;
    private final Context ctx;

    public StoreFileImpl(Context ctx) {
        this(ctx, "key_val");
    }

    public StoreFileImpl(Context ctx, String dirName) {
        this.ctx = ctx;
        this.dirName = dirName;
    }

    @Override
    public boolean save(String key, String val) {
        boolean success = true;
        try {
            File file = getFilePath(key);
            File parent = file.getParentFile();
            if(!parent.exists()) {
                parent.mkdirs();
            }
            if(!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream opened without append truncates the file, so a save of "b" after
            // "abc" leaves just "b".
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), CHARSET_UTF8));
            try {
                bw.write(val);
            } finally {
                // Closing in finally flushes the buffered text and releases the file even when
                // write throws.
                bw.close();
            }
        }catch(IOException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    @NonNull
    private File getFilePath(String key) {
        File dir = getDir();
        File file = new File(dir, key);
        return file;
    }

    @NonNull
    private File getDir() {
        return new File(ctx.getFilesDir(), dirName);
    }

    @Override
    public String get(String key) {
        File file = getFilePath(key);
        // A directory with the key's name counts as missing, so "" comes back instead of a read
        // error.
        if(!file.exists() || file.isDirectory()) {
            return "";
        }
        return FileUtil.read2(file.getAbsolutePath(), CHARSET_UTF8);
    }

    @Override
    public boolean save(String key, JSONObject jsonObject) {
        return false;
    }

    @Override
    public JSONObject getJson(String key) {
        return null;
    }

    @Override
    public void remove(String key) {
        File file = getFilePath(key);
        if(file.exists() && file.isFile()) {
            file.delete();
        }
    }

    @Override
    public boolean exists(String key) {
        File file = getFilePath(key);
        return file.exists() && file.isFile();
    }

    @Override
    public List<String> getPrefixKey(final String prefixKey, final int maxItem) {
        File dir = getDir();
        final ArrayList<String> result = new ArrayList<>();
        if(!dir.exists() || !dir.isDirectory()) {
            return result;
        }
        // The filter only collects matching values; it never accepts a file name.
        dir.list(new FilenameFilter() {
            int count = 0;
            @Override
            public boolean accept(File dir, String filename) {
                // Once maxItem values are gathered, the remaining names are skipped, though the
                // listing still runs to the end.
                if(count >= maxItem) return false;
                if(!TextUtils.isEmpty(filename) && filename.startsWith(prefixKey)) {
                    // Values are collected in listing order; with maxItem 2 and files "a1", "a2",
                    // "a3", "b", prefix "a" gives the contents of whichever two "a" files are
                    // listed first.
                    result.add(get(filename));
                    count++;
                }
                return false;
            }
        });
        return result;
    }
}

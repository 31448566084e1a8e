/*
 * A non-null bitmap that differs from originBitmap replaces the decoded image.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

public interface PostProcessor {
    public Bitmap process(Bitmap originBitmap);
    
    public String getName();
}

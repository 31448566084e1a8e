/*
 * Target that can also hand back the view it draws into.
 */
package com.taltevel.common.imagecache.target;

import android.support.annotation.Nullable;
import android.view.View;

public interface AbsViewTarget extends Target {

    @Nullable
    View getView();

}

/*
 * Base for parcelable title bar data, holding the menu item list, which starts empty; it and its
 * nested menu bean base both return 0 from describeContents.
 */
package com.evrovan.lightreader.view.titlebar;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class TitleBarBean<B extends TitleBarBean.TitleBarMenuBean> implements Parcelable {
    protected List<B> menuBeans = new ArrayList<B>();

    public List<B> getMenus() {
        return menuBeans;
    }

    /**
     * Keeps the given list itself, null included.
     */
    public void setMenus(List<B> menuBeans) {
        this.menuBeans = menuBeans;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static abstract class TitleBarMenuBean implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }
    }
}

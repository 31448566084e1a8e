package com.evrovan.lightreader.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Helpers for screens that keep several fragments in one container and switch them by show/hide.
 * A fragment is added under its class name as tag, which is the tag the screens look it up by.
 */
public class NovelLightFragmentManager {

    private NovelLightFragmentManager() {
    }

    /**
     * 把还没加入的 fragment 加入容器
     */
    public static void addFragmentsIfNotAdd(FragmentTransaction ft, int containerId, Fragment... fragments) {
        for (Fragment fragment : fragments) {
            if (fragment != null && !fragment.isAdded()) {
                ft.add(containerId, fragment, fragment.getClass().getName());
            }
        }
    }

    /**
     * 隐藏已加入的 fragment
     */
    public static void hideFragments(FragmentTransaction ft, Fragment... fragments) {
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                ft.hide(fragment);
            }
        }
    }
}

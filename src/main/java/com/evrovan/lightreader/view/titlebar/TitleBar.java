/*
 * Base for title bar holders on top of BaseHolder, adding hide and display, which set the content
 * view to GONE or VISIBLE.
 */
package com.evrovan.lightreader.view.titlebar;

import android.content.Context;
import android.view.View;

import com.evrovan.lightreader.base.BaseHolder;

public abstract class TitleBar<D, P> extends BaseHolder<D, P> {

	/**
	 * Passes a null context and no params.
	 */
	public TitleBar(){
		this(null);
	}
	public TitleBar(Context context,P...params) {
        super(context, params);
    }

    public void hide() {
        mContentView.setVisibility(View.GONE);
    }

    public void display() {
        mContentView.setVisibility(View.VISIBLE);
    }

    public static abstract class TitleBarMenu<D, P> extends BaseHolder<D, P> {
    }
}

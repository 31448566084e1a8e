/*
 * Generic holder that builds a view once, at construction, and fills it again each time data is
 * set. The constructor stores the context and parameters, then calls initParams and initView and
 * tags the root view with the holder. setData refreshes only for non-null data.
 */
package com.evrovan.lightreader.base;

import android.content.Context;
import android.view.View;

import com.evrovan.lightreader.app.NovelLightApplication;

/**
 * 通用Holder，持有布局View和对应数据
 */
public abstract class BaseHolder<D, P> {

    protected View mContentView;

    protected Context mContext;

    protected D mData;

    protected P[] params = null;

    public BaseHolder() {
        this(null);
    }

    @SafeVarargs
    public BaseHolder(Context context, P... params) {
        mContext = context;
        if (mContext == null) {
            mContext = NovelLightApplication.getInstance();
        }
        this.params = params;
        // Both hooks run inside this constructor, before any subclass field initializers have run.
        initParams();
        mContentView = initView();
        mContentView.setTag(this);
    }

    protected void initParams() {

    }

    public final View getRootView() {
        return mContentView;
    }

    public final void setData(D data) {
        mData = data;
        if (mData != null) {
            refreshView();
        }
    }
    /**
     * 初始化布局
     */

    protected abstract View initView();

    /**
     * 初始化布局中内容
     */
    protected abstract void refreshView();
}

/*
 * Inflates a no-network error view with a refresh button, and shows or hides it by adding it to
 * and removing it from a parent, or, without a parent, by toggling its visibility. The refresh
 * button calls the listener only when a network connection is present and otherwise shows a toast.
 */
package com.evrovan.lightreader.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrovan.lightreader.R;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

/**
 * 错误页面，暂处理无网络的情况
 */
public class ErrorPage {

    private Context mContext;
    private OnRefreshListenner refreshListenner;
    private ViewGroup mParent;
    private View mContentView;

    public interface OnRefreshListenner {
        public void onRefresh();
    }

    public ErrorPage(Context context, ViewGroup parent, OnRefreshListenner listenner) {
        mContext = context;
        mParent = parent;
        refreshListenner = listenner;
        // initView also assigns mContentView itself, so this stores the same view again.
        mContentView = initView();
    }


    protected View initView() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.custom_error_page, null);
        Button btnRefresh = (Button) mContentView.findViewById(R.id.tv_btn_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.checkWifiAndGPRS(mContext)) {
                    if(refreshListenner != null){
                        refreshListenner.onRefresh();
                    }
                } else {
                    ToastUtil.showShort(mContext.getApplicationContext(), mContext.getString(R.string.no_network_alert));
                }
            }
        });
        // With a parent the view starts visible but is added only in display; without one it
        // starts hidden, and the caller has to place getmContentView itself.
        if (mParent != null) {
            mContentView.setVisibility(View.VISIBLE);
        } else {
            mContentView.setVisibility(View.GONE);
        }
        return mContentView;
    }

    public void hide() {
        if (mParent != null) {
            mParent.removeView(mContentView);
        } else {
            mContentView.setVisibility(View.GONE);
        }
    }

    public View getmContentView() {
        return mContentView;
    }

    public void display() {
        if (mParent != null) {
            // A negative index means the view is not yet added; an index before the last child is
            // removed and re-added, so the page becomes the topmost child; if it is already last,
            // nothing changes.
            int index = mParent.indexOfChild(mContentView);
            if (index < 0) {
                mParent.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if(0 <= index && index < mParent.getChildCount() - 1){
                mParent.removeViewAt(index);
                mParent.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            mContentView.setVisibility(View.VISIBLE);
        }
    }

}

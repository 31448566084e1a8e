/*
 * Defers an ImageRequestCreator until the target view is about to draw, by registering itself as a
 * pre-draw listener. At that point it unregisters and starts the request with the view's measured
 * size, or with unfit() when no size is known yet. cancel() reports onCancel and detaches the
 * listener.
 */
package com.taltevel.common.imagecache;

import android.view.View;
import android.view.ViewTreeObserver;

import com.taltevel.common.imagecache.target.AbsViewTarget;

public class PendingImageRequestCreator implements ViewTreeObserver.OnPreDrawListener{
    private ImageRequestCreator mRequest;
    private AbsViewTarget mTarget;
    private LoadResultCallback mCallback;
    
    public PendingImageRequestCreator(ImageRequestCreator request, AbsViewTarget viewTarget, LoadResultCallback callback){
        mRequest = request;
        mTarget = viewTarget;
        mCallback = callback;

        View view = viewTarget.getView();
        // With no view there is nothing to wait on, so the request is cancelled at once and the
        // callback receives onCancel.
        if (view != null) {
            // 在view绘制前加载图片
            final ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        } else {
            // 直接cancel掉
            cancel();
        }
    }

    /**
     * 
     * <br/>Description: 取消
     * 
     */
    public void cancel() {
        if (mCallback != null) {
            mCallback.onCancel(mRequest.mUrl);
        }
        // Clearing the callback makes a repeated cancel() silent, so onCancel is reported at most
        // once.
        mCallback = null;

        View view = mTarget.getView();
        if (view != null) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Only a live ViewTreeObserver may be used; a dead one would throw if the listener
            // were removed from it.
            if (vto.isAlive()) {
                vto.removeOnPreDrawListener(this);
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        View target = mTarget.getView();
        if (target != null) {
            ViewTreeObserver vto = target.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnPreDrawListener(this);
                // 已不再挂起, 以免 into() 把自己当作旧请求取消
                ImageLoader.sPendingRequests.remove(target);

                int width = target.getWidth();
                int height = target.getHeight();
                // A view laid out as 0×0, or not yet measured, has no usable size. It goes to the
                // unfit() branch instead of being loaded at zero size.
                if(width > 0 && height > 0){
                    mRequest.into(mTarget, mCallback);
                }else{
                    mRequest.unfit().into(mTarget, mCallback);
                }
            }
        }

        // 返回true，不中断显示
        return true;
    }

}

/*
 * Drives a simulated page-load progress bar by changing the width of a view inside its container.
 * Callers feed WebView progress values and URLs to the public setProgress. A value under 40 starts
 * a long width animation if none is running; its curve reaches 80% of the usable width in about
 * one second and then creeps towards 96%. A value of 40 or more runs a 50 ms push from 90 to 100
 * once per URL and then asks for hiding, which grows the bar to the full container width over 150
 * ms, hides it and calls ProgressListener.progressEnd. The animator callbacks share the width and
 * animator fields, and a running completion animation blocks every other request.
 */
package com.evrovan.lightreader.view.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.base.MyAnimator;
import com.taltevel.common.util.DeviceUtil;
import com.taltevel.common.util.LoggerInternal;

import java.util.LinkedList;

public class WebViewProgressBarWrapper {

    private static final String TAG = "WebViewProgressBarWrapper";
    // 最大进度的动画时间
    private static final int MAX_PROGRESS_DURATION = 30000;
    // 假装假装的动画时间,先由0在该时间倒间快到0.8, 然后等着加载完毕再变为0.96
    private static final int ASSUME_PROGRESS_DURATION = 1000;
    // 假装假装进度的时间变化曲线是对前几秒的数据快速增长,为缺省值0.033333335f
    private static final float ASSUME_FRACTION = ((float) ASSUME_PROGRESS_DURATION
            / MAX_PROGRESS_DURATION);
    // 假装的进度
    private static final float ASSUME_PROGRESS_FRACTION = 0.8f;
    // 最大进度
    private static final float MAX_PROGRESS_FRACTION = 0.96f;
    // 加载完成的动画时间
    private static final int LOADING_COMPLETE_DURATION = 150;
    // progressbar隐藏
    private static final int PROGRESS_INVISIBLE = -1;
    /**
     * 正在加载的url list
     */
    private LinkedList<String> loadingUrlList = new LinkedList<String>();
    /**
     * ProgressBar所在的容器ViewGroup
     */
    private View mProgressBarContainer;
    /**
     * 用来描述Loading进度的ProgressBar
     */
    private View mProgressBar;
    /**
     * loading进度动画状态变化监听
     */
    private ProgressListener mProgressListener;
    /**
     * 是否初始化progress-bar的一些比例统一标识
     */
    private boolean mProgressInitFlag = false;
    /**
     * progress-bar的容器的宽度
     */
    private int mProgressMaxWidth;
    /**
     * progress-bar的最小的宽度 
     */
    private int mProgressMinWidth;
    /**
     * progress-bar 宽度比例
     */
    private float mProgressScale;
    /**
     * loading完毕的状态动画
     */
    private MyAnimator mLoadingCompleteAnimator;
    /**
     * 进度动画
     */
    private MyAnimator mProgressingAnimator;
    /**
     * Duration of each new progressing animation; setMaxProgressDuration changes it together with
     * assumeFraction, and only animations started afterwards use the new value.
     */
    private int maxProgressDuration = MAX_PROGRESS_DURATION;
    /**
     * Share of maxProgressDuration spent in the fast square-root phase; with the default 30000 ms
     * this is 1000/30000 ≈ 0.0333, so the bar reaches 80% after about one second.
     */
    private float assumeFraction = ASSUME_FRACTION;
    /**
     * URL of the latest progress-100 report still remembered; comparing the previous value with
     * the new URL suppresses a repeated 100 for the same page.
     */
    private String mLast100ProgressUrl = "";
    private Activity mActivity;
    /**
     * Length of the 90→100 push that the public setProgress starts for progress of 40 or more.
     */
    private static final int LAST_ANIMATION_DURATION = 50;

    /**
     * With a progressing animation running, this grows the bar to full width over 150 ms before
     * hiding it; otherwise it hides the bar at once, and it is ignored while a completion
     * animation is running.
     */
    public void setFinishOrInvisible() {
        setProgress(PROGRESS_INVISIBLE);
    }

    /**
     * Looks both views up in the activity's current layout, so it needs the content view already
     * set; a missing bar id leaves mProgressBar null and later progress calls return early.
     */
    public WebViewProgressBarWrapper(Activity activity, int progressViewId, int progressViewContainId) {
        this.mActivity = activity;
        mProgressBarContainer = activity.findViewById(progressViewContainId);
        mProgressBar = activity.findViewById(progressViewId);
    }

    public WebViewProgressBarWrapper(Activity activity, View progressBar, View container) {
        mActivity = activity;
        mProgressBarContainer = container;
        mProgressBar = progressBar;
    }

    /**
     * 设置进度
     *
     * @param newProgress
     */
    public void setProgress(int newProgress, final String url) {
        LoggerInternal.d(TAG, "setProgress progress/url = " + newProgress + "/" + url);
        try {
            // A null url makes the whole call do nothing, including any hiding, because the
            // private setProgress is never reached.
            if (loadingUrlList != null && url != null) {
                if (newProgress >= 40) {
                    if (newProgress == 100) {
                        // Trace for one URL u: the first 100 finds u absent and temp empty, so it
                        // animates, lists u and ends with the field reset to empty. The second 100
                        // finds u listed, removes it and returns, leaving the field at u. A third
                        // 100 then sees temp equal to u and returns.
                        String tempLast100ProgressUrl = mLast100ProgressUrl;
                        mLast100ProgressUrl = url;
                        // 因为第一次200OK需要开动画，不能直接return
                        if (loadingUrlList.contains(url)) {
                            // 说明曾经已经动画过了
                            loadingUrlList.remove(url);
                            return;
                        } else {
                            // 说明也不在loadingList里，但是有可能之前已经开过动画了，不要再开第二遍了．
                            if (mLast100ProgressUrl.equals(tempLast100ProgressUrl)) {
                                return;
                            }
                        }

                    } else {
                        // Any value from 40 to 99 for a URL already listed returns, so the push
                        // runs once per URL until a 100 removes it from the list.
                        if (loadingUrlList.contains(url)) {
                            return;
                        } else {
                            // 未监听到该url,所以补上
                        }
                    }
                    // Listing the URL makes the checks above absorb its later reports.
                    loadingUrlList.add(url);
                    if (mProgressListener != null) {
                        mProgressListener.onMaybeFirstFrameShow(url);
                    }
                    MyAnimator animator = new MyAnimator();
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(LAST_ANIMATION_DURATION);
                    animator.setListener(new MyAnimator.MyAnimatorListener() {
                        @Override
                        public void onAnimationUpdate(float value) {
                            // Feeds 90 to 100 into the private setProgress, which only starts a
                            // progressing animation if none exists; while one runs, each call
                            // returns at once.
                            setProgress((int) (90 + 10 * value));
                        }

                        public void onAnimationStart() {
                            if (Consts.DEBUG) {
                                LoggerInternal.d("onAnimationStart progress = " + newProgress + "url " + url);
                            }

                        }

                        public void onAnimationEnd() {
                            // When the 50 ms push ends the bar is asked to finish; this is dropped
                            // if a completion animation is already running.
                            setProgress(PROGRESS_INVISIBLE);
                        }
                    });
                    animator.start();
                } else {
                    setProgress(newProgress);
                }
                mLast100ProgressUrl = "";
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failed call leaves the bar as it was.
            e.printStackTrace();
        }
    }

    /**
     * 设置进度
     *
     * @param progress
     */
    private void setProgress(int progress) {
        if (!mProgressInitFlag) {
            // Measured on every call until the container reports a positive width; until then the
            // screen width is used and the flag stays false, so the next call measures again.
            mProgressMaxWidth = mProgressBarContainer.getWidth();
            if (mProgressMaxWidth <= 0) {
                // 容器尚未测量,暂用屏幕宽度
                mProgressMaxWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            } else {
                mProgressInitFlag = true;
            }
            mProgressMinWidth = DeviceUtil.dip2px(12.0f);
            // The bar's width is 12 dp plus scale times the animated value; if 12 dp is 36 px in a
            // 1080 px container, scale is 1044 and value 0.8 gives 871 px.
            mProgressScale = mProgressMaxWidth - mProgressMinWidth;
        }
        // While the completion animation runs, every request, including a new load, is dropped
        // until its end callback clears the field.
        if (mLoadingCompleteAnimator != null) {
            return;
        }
        if (mProgressBar == null) {
            return;
        }
        if (progress == PROGRESS_INVISIBLE) {
            if (mProgressingAnimator != null) {
                // loading完毕了
                mProgressingAnimator.cancel();
                mProgressingAnimator = null;
                mLoadingCompleteAnimator = new MyAnimator();
                mLoadingCompleteAnimator.setDuration(LOADING_COMPLETE_DURATION);
                // Starts from the bar's current width and adds the remaining gap to the container
                // width; for example, 871 px in a 1080 px container grows by 209 px over 150 ms.
                final int width = mProgressBar.getWidth();
                final float scale = mProgressMaxWidth - width;
                mLoadingCompleteAnimator.setListener(new MyAnimator.MyAnimatorListener() {

                    public void onAnimationUpdate(float value) {
                        if (mProgressBar != null) {
                            // 不停的设置宽度来更新ProgressBar的View大小
                            ViewGroup.LayoutParams layoutParams = mProgressBar.getLayoutParams();
                            layoutParams.width = (int) (width + scale * value);
                            mProgressBar.setLayoutParams(layoutParams);
                        }
                    }

                    public void onAnimationStart() {
                        if (Consts.DEBUG) {
                            LoggerInternal.d("onAnimationStart progress = " + progress + " PROGRESS_INVISIBLE");
                        }
                    }

                    public void onAnimationEnd() {
                        // Clearing the field first lets the next setProgress call begin a fresh
                        // load.
                        mLoadingCompleteAnimator = null;
                        if (mProgressBar != null) {
                            // 完成后还原状态，隐藏掉ProgressBar
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                        if (getProgressListener() != null) {
                            getProgressListener().progressEnd();
                        }
                    }
                });
                mLoadingCompleteAnimator.start();
            } else {
                // 进度动画未开始就结束(如加载错误页面)时, 直接隐藏
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (mProgressingAnimator != null) {
                // 如果此时已经在loading中了,就return
                return;
            }
            // 启动Loading进度动画
            mProgressingAnimator = new MyAnimator();
            mProgressingAnimator.setDuration(maxProgressDuration);
            mProgressingAnimator.setInterpolator(new Interpolator() {

                // Maps elapsed fraction t to bar fraction in two pieces: 0.8·sqrt(t/a) up to t=a,
                // then a straight line from 0.8 to 0.96 at t=1. With a≈0.0333, t=0.00833 (250 ms)
                // gives 0.8·0.5=0.4, and t=0.5 gives 0.8+0.16·0.483≈0.877; both pieces meet at
                // 0.8.
                public float getInterpolation(float input) {
                    float progress = 0;
                    if (input < assumeFraction) {
                        // 吃前十几个加载的比较快些
                        progress = (float) (ASSUME_PROGRESS_FRACTION * Math.sqrt(input / assumeFraction));
                    } else {
                        progress = ASSUME_PROGRESS_FRACTION + (MAX_PROGRESS_FRACTION - ASSUME_PROGRESS_FRACTION) * ((input - assumeFraction) / (1 - assumeFraction));
                    }
                    return progress;
                }
            });
            mProgressingAnimator.setListener(new MyAnimator.MyAnimatorListener() {

                public void onAnimationUpdate(float value) {
                    if (mProgressBar != null) {
                        // 不停的设置宽度来更新ProgressBar的View大小
                        ViewGroup.LayoutParams layoutParams = mProgressBar.getLayoutParams();
                        // With value 0.96 the bar stays short of the container width; only the
                        // completion animation fills the rest.
                        layoutParams.width = (int) (mProgressMinWidth + mProgressScale * value);
                        mProgressBar.setLayoutParams(layoutParams);
                    }
                }

                public void onAnimationStart() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                // If the whole duration passes without a hide request, the bar is hidden and the
                // listener is notified here; the next load starts a new progress animation.
                public void onAnimationEnd() {
                    mProgressingAnimator = null;
                    if (mProgressBar != null) {
                        // 完成后还原状态，隐藏掉ProgressBar
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    if (getProgressListener() != null) {
                        getProgressListener().progressEnd();
                    }
                }
            });
            mProgressingAnimator.start();
        }
    }

    /**
     * loading进度动画状态变化监听
     */
    public static interface ProgressListener {
        /**
         * Called each time a URL passes the checks for progress 40 or more, just before its 50 ms
         * push starts.
         */
        public void onMaybeFirstFrameShow(String url);

        /**
         * Called from the end callbacks of both animators; it is not called when the bar is hidden
         * directly because no progressing animation existed.
         */
        public void progressEnd();
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.mProgressListener = progressListener;
    }

    /**
     * The fast phase stays at 1000 ms whatever the total, so 10000 ms gives assumeFraction 0.1.
     */
    public void setMaxProgressDuration(int maxProgressDuration) {
        this.maxProgressDuration = maxProgressDuration;
        assumeFraction = ASSUME_PROGRESS_DURATION / (float) maxProgressDuration;
    }
}

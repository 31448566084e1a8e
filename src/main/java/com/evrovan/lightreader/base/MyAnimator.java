/*
 * Wraps one ValueAnimator running 0 to 1 and passes its start, per-frame values and end to a
 * single replaceable listener. The mCancelled flag is cleared by start() and set by cancel(). It
 * is shared by the update and end callbacks so they can drop what arrives after a cancel. The
 * start callback is not filtered by it.
 */
package com.evrovan.lightreader.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

/**
 * A value animation from 0 to 1 over a duration, passed through the interpolator, reported to one
 * listener. cancel() stops it without reporting an end, so a cancelled animation's end handler
 * does not run.
 */
public class MyAnimator {

    public interface MyAnimatorListener {
        void onAnimationUpdate(float value);

        void onAnimationStart();

        void onAnimationEnd();
    }

    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
    private MyAnimatorListener mListener;
    private boolean mCancelled;

    public MyAnimator() {
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mListener != null && !mCancelled) {
                    mListener.onAnimationUpdate((Float) animation.getAnimatedValue());
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mListener != null) {
                    mListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null && !mCancelled) {
                    mListener.onAnimationEnd();
                }
            }
        });
    }

    public void setDuration(long duration) {
        mAnimator.setDuration(duration);
    }

    public void setInterpolator(Interpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
    }

    public void setListener(MyAnimatorListener listener) {
        mListener = listener;
    }

    public void start() {
        // Reset here so that a restart after cancel() reports updates and the end again.
        mCancelled = false;
        mAnimator.start();
    }

    public void cancel() {
        // Must come before mAnimator.cancel(), because ValueAnimator calls onAnimationEnd from
        // inside cancel() when it is running, and this flag is what suppresses that call.
        mCancelled = true;
        mAnimator.cancel();
    }
}

/*
 * Turns vertical drags into a header translation kept between minus transYHeight and zero.
 * onTouchEvent records the position on each down and resets the gesture state. On each move,
 * checkCanTranslate decides once whether the drag qualifies, and dispatchNestedPreScroll moves the
 * translation by the drag, notifies the listener, and reports the consumed distance. The event is
 * returned shifted by that distance, so the caller passes on only the remaining motion. On each
 * down the isCustomed flag is set, and while it stays set no translation can start;
 * onOverScrolled, reset and hideTransHeader clear it.
 */
package com.evrovan.lightreader.view.webview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TranslationDetector implements ITranslatable {
    /**
     * Zero means the header is fully shown and minus transYHeight means fully hidden; a height of
     * zero or less turns detection off.
     */
    private float transYHeight;
    private float currTransY;
    /**
     * Once set during a gesture, it stays set until the next down.
     */
    private boolean transState;
    private int mLastMotionY;
    private int mLastMotionX;
    private boolean pendingTrans;
    /**
     * pendingY is the last Y before the drag first turned mostly vertical; the touch slop is
     * measured from it.
     */
    private int pendingY;
    private MotionEvent mLastMotionDown;
    private final int[] mScrollOffset = new int[2];
    /**
     * Element 1 holds the Y distance consumed on the latest move; it is rewritten on every move,
     * so no stale value carries over.
     */
    private final int[] mScrollConsumed = new int[2];
    private boolean isCustomed = true;

    private Context mContext;
    private OnTranslationChangeListener mListener;

    public interface OnTranslationChangeListener {
        void onTranslationYChanged(float translateY);
    }

    public TranslationDetector(Context context) {
        mContext = context;
    }

    public void setTranslationListener(OnTranslationChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shrinking the height below the amount already hidden clamps it and notifies the listener.
     * For example, with currTransY -80 and a new height of 50, currTransY becomes -50. Growing the
     * height leaves currTransY unchanged.
     */
    public void setTransYHeight(float height) {
        transYHeight = height;
        if (transYHeight < -currTransY) {
            currTransY = -transYHeight;
            if (mListener != null) {
                mListener.onTranslationYChanged(currTransY);
            }
        }
    }

    /**
     * Clamps without notifying the listener. For example, with a height of 100, an input of -150
     * gives -100 and an input of 20 gives 0.
     */
    public void setCurrTransY(float translationY) {
        if (translationY > 0) {
            currTransY = 0;
        } else if (translationY < -transYHeight) {
            currTransY = -transYHeight;
        } else {
            currTransY = translationY;
        }
    }

    public float getTransYHeight() {
        return transYHeight;
    }

    public float getCurrTransY() {
        return currTransY;
    }

    public void reset() {
        isCustomed = false;
        currTransY = 0f;
        if (mListener != null) {
            mListener.onTranslationYChanged(currTransY);
        }
    }

    public void hideTransHeader() {
        isCustomed = false;
        currTransY = -transYHeight;
        if (mListener != null) {
            mListener.onTranslationYChanged(currTransY);
        }
    }

    /**
     * Compares against the previous move's position, so dominance is judged per step. For example,
     * with pendingY at 100 and a slop of 8, a move to y 92 starts the translation.
     */
    private void checkCanTranslate(int y, int x) {
        if (!transState) {
            if (isCustomed || Math.abs(mLastMotionY - y) <= Math.abs(mLastMotionX - x)) {
                pendingTrans = false;
            } else {
                if (!pendingTrans) {
                    pendingTrans = true;
                    pendingY = mLastMotionY;
                }
            }

            if (pendingTrans && Math.abs(pendingY - y) >= ViewConfiguration.get(mContext).getScaledTouchSlop()) {
                transState = true;
            }
        }
    }

    /**
     * A positive dy (finger moving up) hides the header and a negative dy shows it, each limited
     * by the room left. For example, with a height of 100, currTransY -90 and dy 25, it consumes
     * min(25, 10) = 10 and currTransY becomes -100. It returns true only if some Y distance was
     * consumed.
     */
    private boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        int scrollY = 0;
        if (transState) {
            if (dy > 0 && -currTransY < transYHeight) {
                scrollY = (int) Math.min(dy, currTransY + transYHeight);
                currTransY += -scrollY;
                if (mListener != null) {
                    mListener.onTranslationYChanged(currTransY);
                }
            } else if (dy < 0 && currTransY < 0) {
                scrollY = (int) Math.max(dy, currTransY);
                currTransY += -scrollY;
                if (mListener != null) {
                    mListener.onTranslationYChanged(currTransY);
                }
            }
        }
        consumed[1] = scrollY;
        return scrollY != 0;
    }

    public MotionEvent onTouchEvent(MotionEvent ev) {
        if (transYHeight <= 0) {
            return ev;
        }
        final int action = ev.getActionMasked();
        MotionEvent vtev = ev;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int) ev.getY();
                mLastMotionX = (int) ev.getX();
                transState = false;
                pendingTrans = false;
                isCustomed = true;
                mScrollConsumed[0] = 0;
                mScrollConsumed[1] = 0;
                mLastMotionDown = ev;
                break;
            case MotionEvent.ACTION_MOVE:
                // On moves, the returned event is a new pooled copy, so the caller's event is
                // never shifted.
                vtev = MotionEvent.obtain(ev);
                final int y = (int) ev.getY();
                final int x = (int) ev.getX();

                checkCanTranslate(y, x);

                int deltaY = mLastMotionY - y;
                int deltaX = mLastMotionX - x;
                if (dispatchNestedPreScroll(deltaX, deltaY, mScrollConsumed, mScrollOffset)) {
                    // For example, a finger moving from 200 to 180 with 10 consumed yields a copy
                    // at y 190.
                    vtev.offsetLocation(0, mScrollConsumed[1]);
                }
                // Adds the consumed amount so that the next delta is measured from the shifted
                // position, not the raw one.
                mLastMotionY = y + mScrollConsumed[1];
                mLastMotionX = x;
                break;
            default:
                break;
        }
        return vtev;
    }

    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                               boolean clampedY) {
        // Clears the flag so that later moves in the current gesture may start translating.
        isCustomed = false;
    }
}

/*
 * A CustomWebView that sends touch and over-scroll events to a TranslationDetector and exposes the
 * detector's vertical-translation state through ITranslatable. Each touch event passes through the
 * detector first, and the event it returns is what the web view handles. Over-scrolls are reported
 * to the detector after the web view has processed them. The remaining ITranslatable methods
 * delegate straight to the single detector each constructor creates.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evrovan.lightreader.view.webview.CustomWebView;
import com.evrovan.lightreader.view.webview.ITranslatable;
import com.evrovan.lightreader.view.webview.TranslationDetector;

public class NovelTranscodeWebView extends CustomWebView implements ITranslatable {

    /**
     * Both constructors create it, so it is set for the whole life of the view.
     */
    private TranslationDetector mTranslationDetector;


    public NovelTranscodeWebView(Context context) {
        super(context);
        mTranslationDetector = new TranslationDetector(context);
    }

    public NovelTranscodeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTranslationDetector = new TranslationDetector(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Whatever event the detector returns is the one the web view scrolls with.
        return super.onTouchEvent(mTranslationDetector.onTouchEvent(ev));
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Runs after the web view's own handling, so the detector sees the scroll position the web
        // view has already applied.
        mTranslationDetector.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void setTransYHeight(float transYHeight) {
        mTranslationDetector.setTransYHeight(transYHeight);
    }

    @Override
    public void setCurrTransY(float currTransY) {
        mTranslationDetector.setCurrTransY(currTransY);
    }

    @Override
    public float getTransYHeight() {
        return mTranslationDetector.getTransYHeight();
    }

    @Override
    public float getCurrTransY() {
        return mTranslationDetector.getCurrTransY();
    }

    @Override
    public void setTranslationListener(TranslationDetector.OnTranslationChangeListener transListener) {
        mTranslationDetector.setTranslationListener(transListener);
    }

    @Override
    public void reset() {
        mTranslationDetector.reset();
    }

    @Override
    public void hideTransHeader() {
        mTranslationDetector.hideTransHeader();
    }
}

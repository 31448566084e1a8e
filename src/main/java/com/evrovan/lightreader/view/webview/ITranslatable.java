/*
 * Contract for tracking a header's vertical translation between zero and minus a height, reporting
 * each change to a listener.
 */
package com.evrovan.lightreader.view.webview;

public interface ITranslatable {
    void setTranslationListener(TranslationDetector.OnTranslationChangeListener listener);

    void setTransYHeight(float transYHeight);

    void setCurrTransY(float translationY);

    float getTransYHeight();

    float getCurrTransY();

    void reset();

    void hideTransHeader();
}

/*
 * Says which navigation a load came from; loadContent uses it to choose the error for an empty
 * address.
 */
package com.evrovan.translator.view;

/**
 * 加载的是哪一页：当前页、下一章、上一章
 */
public enum PageType {
    CURRENT, NEXT, PREVIOUS
}

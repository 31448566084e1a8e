/*
 * Declares the callbacks a search box raises: a search with a query and type, a search with a
 * query only, and a cancel.
 */
package com.evrovan.lightreader.reader.search;

public interface ISearchBoxInter {
    void doSearch(String query, String type);
    void onSearch(String query);
    void onCancel();
}

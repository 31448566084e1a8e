/*
 * Holds one history entry, its query text and time stamp, as read from a row by
 * SearchHistoryTable.getSearchRecordList.
 */
package com.evrovan.lightreader.reader.search;

/**
 * 搜索词条目
 *
 */
public class SearchRecord {
    private long searchStamp;
    private String searchText;

    public void setSearchStamp(long searchStamp) {
        this.searchStamp = searchStamp;
    }

    public long getSearchStamp() {
        return searchStamp;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

}

/*
 * Plain mutable holder for one shelf book. Every field is set and read through its own accessor
 * with no checks, so any field may be null except type, which starts as TYPE_NORMAL and changes
 * only through setType.
 */
package com.evrovan.lightreader.reader;

/**
 * 书架上的一本书（ShelfTable 的一行）
 *
 * A book is either one the user added (TYPE_NORMAL) or one suggested on first launch (TYPE_SUGG).
 * TYPE_NORMAL is also the value the type column takes for rows from before that column existed.
 */
public class TransNovelBean {
    public static final String TYPE_NORMAL = "normal";// 用户加入的书
    public static final String TYPE_SUGG = "sugg";// 推荐的书

    private String name;// 小说名字
    private String author;// 作者
    private String pic;// 封面
    private String url;// 当前章节链接
    private String md;
    private String id;
    private String xid;
    private String novelId;
    private String site;// 站名
    private String extraData;// 网站额外数据
    private String chapterListUrl;// 章节列表链接
    /**
     * Starts as TYPE_NORMAL, so a bean that is never given a type counts as a user-added book.
     */
    private String type = TYPE_NORMAL;
    /**
     * A new bean holds 0 until set; this class defines no constants for the allowed values.
     */
    private int gender;// 男生或女生
    /**
     * selected and timestamp start as false and 0 and are left out of toString.
     */
    private boolean selected;
    private long timestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd() {
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getChapterListUrl() {
        return chapterListUrl;
    }

    public void setChapterListUrl(String chapterListUrl) {
        this.chapterListUrl = chapterListUrl;
    }

    public String getType() {
        return type;
    }

    /**
     * Not checked against TYPE_NORMAL or TYPE_SUGG; any string, null included, is stored as given.
     */
    public void setType(String type) {
        this.type = type;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Leaves out pic, md, id, xid, extraData, chapterListUrl, selected and timestamp, so two beans
     * that print the same can still differ.
     */
    @Override
    public String toString() {
        return "TransNovelBean{name=" + name + ", author=" + author + ", site=" + site + ", url=" + url
                + ", novelId=" + novelId + ", type=" + type + ", gender=" + gender + "}";
    }
}

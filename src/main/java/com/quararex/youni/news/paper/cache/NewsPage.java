/*
 * Holds one page of a paper: its title and link, an optional image with its local cache name, a
 * description, and the diary it belongs to. Some getters return an empty string instead of null,
 * and PageList's XML writer uses these for attribute values.
 */
package com.quararex.youni.news.paper.cache;

/**
 * Page view in paper. It contains one title(url), one summary view(image).
 * 
 */
public final class NewsPage {
    private int pageId;
    private int position;
    private String title;//标题
    private String url; // 文件url
    private String description;//新闻简述
    private String imgUrl; // img url
    private String urlName;
    private String imgName; // 本地报纸图片缓存文件名称
    private int kind;
    private Page diary;//新闻所属下载包

    /**
     * Returns "" rather than null, so callers can use the title without a null check.
     */
    public final String getTitle() {
        String s = title;
        if (title == null)
            s = "";
        return s;
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String value) {
        url = value;
    }

    public final String getImgUrl() {
        return imgUrl;
    }

    public final String getImgUrlOrEmpty() {
        String s = imgUrl;
        if (imgUrl == null)
            s = "";
        return s;
    }

    public final void setImgUrl(String value) {
        imgUrl = value;
    }

    public final String getDescription() {
        return description;
    }

    public final String getDescriptionOrEmpty() {
        String s = description;
        if (description == null)
            s = "";
        return s;
    }

    public final void setDescription(String value) {
        description = value;
    }

    public final String getImgName() {
        return imgName;
    }

    public final void setImgName(String value) {
        imgName = value;
    }

    public final String getUrlName() {
        return urlName;
    }

    public final void setUrlName(String value) {
        urlName = value;
    }

    public final int getPageId() {
        return pageId;
    }

    public final void setPageId(int value) {
        pageId = value;
    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(int value) {
        kind = value;
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int value) {
        position = value;
    }

    public final Page getDiary() {
        return diary;
    }

    public final void setDiary(Page value) {
        diary = value;
    }
    
    /**
     * True only for an image URL longer than 20 characters: 21 characters gives true and 20 gives
     * false. RssParser uses this to decide whether to derive an image file name, and
     * PageList.savePages applies the same threshold when writing the name.
     */
    public final boolean hasLongImgUrl() {
        return imgUrl != null && imgUrl.length() > 20; 
    }
}

/*
 * Holds one record's values in mutable fields that are set and read one at a time through plain
 * accessors, with no checks or derived state. A caller can fill any subset in any order. Fields
 * left unset stay null, or 0 for time. Being Serializable, the whole object can be passed or
 * stored as one unit.
 */
package com.quararex.qp.v2.model;

import java.io.Serializable;

/**
 * Serializable, so every field type, ContentType included, must stay serializable.
 */
public final class OrderRecord implements Serializable{

    private String url;

    /**
     * The status starts at 0.
     */
    private int status = 0;

    private long time;

    private String owner;

    private String title;

    private String content;

    private String cover;

    private String image;

    private String description;

    private String tag;

    /**
     * Title and tag have setters only in this class.
     */
    private String location;

    private String nickname;

    /**
     * The content kind, which serializes along with the record.
     */
    private ContentType category;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is stored as given and no range is enforced, so callers must agree on what each
     * status value means.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    /**
     * The value is kept as given with no unit conversion, so readers must assume the unit the
     * writer used.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Null is stored as is, so callers of getCategory must handle a missing category.
     */
    public void setCategory(ContentType category) {
        this.category = category;
    }

    public ContentType getCategory() {
        return category;
    }
}

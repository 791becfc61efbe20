package com.quararex.youni.news.paper.cache;

/**
 * 
 * Contains the metadata of channel.
 */
public final class ChannelInfo {
    private int channelId;
    // bit 0: pinned.
    // bit 1: locked.
    private int flags;
    private String title;
    private String link; 
    private String packageUrl;
    private long date;
    private int sourceType;
    private int priority; // default 1
    private int count;

    public ChannelInfo() {
        priority = 1;
        flags = 0;
    }

    /**
     * @return the sourceType
     */
    public final int getSourceType() {
        return sourceType;
    }

    /**
     * @param value the sourceType value
     */
    public final void setSourceType(int value) {
        sourceType = value;
    }

    /**
     * @return the title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @param value the title to set
     */
    public final void setTitle(String value) {
        title = value;
    }

    /**
     * @return the link
     */
    public final String getLink() {
        return link;
    }

    /**
     * @param value the link to set
     */
    public final void setLink(String value) {
        link = value;
    }

    /**
     * @return the date
     */
    public final long getDate() {
        return date;
    }

    /**
     * @param value the date to set
     */
    public final void setDate(long value) {
        date = value;
    }

    /**
     * @return the priority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * @param value the priority value
     */
    public final void setPriority(int value) {
        priority = value;
    }

    /**
     * @return the count
     */
    public final int getCount() {
        return count;
    }

    /**
     * @param value the count to set
     */
    public final void setCount(int value) {
        count = value;
    }

    /**
     * @return the packageUrl
     */
    public final String getPackageUrl() {
        return packageUrl;
    }

    /**
     * @param value the packageUrl to set
     */
    public final void setPackageUrl(String value) {
        packageUrl = value;
    }


    /**
     * @return the channel id
     */
    public final int getChannelId() {
        return channelId;
    }

    /**
     * @param value the channel id to set
     */
    public final void setChannelId(int value) {
        channelId = value;
    }

    
    public final int getPinned() {
        return (flags & 0x1);
    }
    
    public final void setPinned(int p) {
        flags &= ~0x1;
        flags |= p;
    }
    
    public final int getChannelType() {
        return sourceType;
    }
    
    public final void copyFrom(ChannelInfo source) {
        title = source.title;
        link = source.link;
        packageUrl = source.packageUrl;
        flags = source.flags;
        if (channelId == 0 && source.channelId != 0) {
            channelId = source.channelId;
        }
    }
    
    public final void setLocked(int locked) {
        flags &= ~0x2;
        flags |= (locked << 1);
    }

    public final boolean isLocked() {
        return ((flags >> 1) & 0x1) == 1;
    }

    public final int getLockedBit() {
        return ((flags >> 1) & 0x1);
    }
    
    /**
     * @return the flags
     */
    public final int getFlags() {
        return flags;
    }


    /**
     * @param info the flags to set
     */
    public final void setFlags(int info) {
        this.flags = info;
    }

}

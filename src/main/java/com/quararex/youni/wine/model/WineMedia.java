/*
 * Describes one media item by its title, resource and thumbnail URLs, and a JSON parameter string.
 * Setting that string parses the item's width, height and image type from it.
 */
package com.quararex.youni.wine.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表一个多媒体模块信息
 *
 */
public final class WineMedia implements Serializable {

	private static final long serialVersionUID = 8708309931230687032L;

	public String title;
	public String contentResourceUrl;
	public String contentThumbnailUrl;
	private String parameter;
	/**
	 * Width and height start at 1 until setParameter parses a string. After a parse, any missing
	 * key reads as 0 through optInt, so {"width":640} gives width 640, height 0 and imageType 0.
	 */
	private int width = 1;
    private int height = 1;
    private int imageType;

    public int getImageType() {
		return imageType;
	}

    /**
     * The raw string is always kept. When it is null or empty nothing is parsed, and when it is
     * not valid JSON the trace is printed and the earlier values stay.
     */
    public void setParameter(String param) {
        this.parameter = param;
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject json = new JSONObject(param);
                width = json.optInt("width");
                height = json.optInt("height");
                imageType = json.optInt("imageType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	public int getWidth() {
        return width;
    }

	public int getHeight() {
        return height;
    }

    public String getParameter() {
		return parameter;
	}

    public boolean isImage() {
        return imageType == 1;
    }

    @Override
    public String toString()
    {
    	return "WineMedia [mTitle=" + title + ", mContentResourceUrl=" + contentResourceUrl + ", mContentThumbnailUrl=" + contentThumbnailUrl + ", mParameter=" + parameter + ", mWidth=" + width + ", mHeight=" + height
    			+ ", mImageType=" + imageType + "]";
    }
}

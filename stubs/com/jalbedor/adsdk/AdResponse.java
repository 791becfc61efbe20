/*
 * Stand-in for the ad SDK's com.jalbedor.adsdk.AdResponse, which the app does not carry: the banner
 * RequestGeneralAd reads from the ad server.
 */
package com.jalbedor.adsdk;

import com.jalbedor.adsdk.data.ClickType;

/**
 * A banner as the ad server describes it: the page to show, how a tap opens, and when to ask again.
 */
public class AdResponse implements Ad {

	private static final long serialVersionUID = 1L;

	private int type;
	private int isShow;
	private int isSmartShow;
	private String url;
	private String proverb;
	private int syncAfter;
	private ClickType clickType = ClickType.BROWSER;
	private String clickUrl;
	private String closeButtonLocation;
	private int bannerHeight;
	private int bannerWidth;
	private String webViewActivityCloseButtonLocation;
	private int webViewActivityHasHead;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public int getIsSmartShow() {
		return isSmartShow;
	}

	public void setIsSmartShow(int isSmartShow) {
		this.isSmartShow = isSmartShow;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProverb() {
		return proverb;
	}

	public void setProverb(String proverb) {
		this.proverb = proverb;
	}

	public int getSyncAfter() {
		return syncAfter;
	}

	public void setSyncAfter(int syncAfter) {
		this.syncAfter = syncAfter;
	}

	public ClickType getClickType() {
		return clickType;
	}

	public void setClickType(ClickType clickType) {
		this.clickType = clickType;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getCloseButtonLocation() {
		return closeButtonLocation;
	}

	public void setCloseButtonLocation(String closeButtonLocation) {
		this.closeButtonLocation = closeButtonLocation;
	}

	public int getBannerHeight() {
		return bannerHeight;
	}

	public void setBannerHeight(int bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public int getBannerWidth() {
		return bannerWidth;
	}

	public void setBannerWidth(int bannerWidth) {
		this.bannerWidth = bannerWidth;
	}

	public String getWebViewActivityCloseButtonLocation() {
		return webViewActivityCloseButtonLocation;
	}

	public void setWebViewActivityCloseButtonLocation(String location) {
		this.webViewActivityCloseButtonLocation = location;
	}

	public int getWebViewActivityHasHead() {
		return webViewActivityHasHead;
	}

	public void setWebViewActivityHasHead(int hasHead) {
		this.webViewActivityHasHead = hasHead;
	}
}

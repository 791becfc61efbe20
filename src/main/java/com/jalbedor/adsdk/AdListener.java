package com.jalbedor.adsdk;

/**
 * Callbacks a host implements to follow ad loading, display, clicks and closing; newAd tells
 * whether the ad shown or closed is new.
 */
public interface AdListener {
    /**
     * 成功從SERVER獲取廣告.並且下載完相關數據。準備顯示時提示
     *     接收廣告傳入的廣告對象
     */
	public void adLoadSucceeded(final Ad ad);
	
	/*
	 *     顯示廣告時提示
	 */
	public void adShown(final Ad ad,final boolean newAd);
	
	/**
	  * 广告隐藏	  
	 */
	public void adClosed(final Ad ad, final boolean newAd);
	
	/*
	 *     點擊廣告時提示
	 */
	public void adClicked();

    /*
     * 没有可显示的广告时提示。
     */
	public void noAdFound();

}

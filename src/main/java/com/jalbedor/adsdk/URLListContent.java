package com.jalbedor.adsdk;

public class URLListContent
{
	public String burl;
	public String purl;
	public String rurl;
	public long syncafter;
}

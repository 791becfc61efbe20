/*
 * Holds the channel service base address and a mutable debug switch.
 */
package com.quararex.youni.news.channel;

public final class ChannelConstants {

    public static final String CHANNEL_BASE_URL = "http://channel.news.example";

    public static boolean debug = false;
	
}

/*
 * Turns an incoming delay element into a DelayExtension by parsing its stamp attribute as a GMT
 * date with second precision.
 */
package com.quararex.youni.network.provider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.DelayExtension;

/**
 * delay provider
 * 
 */
public final class DelayProvider implements b_2 {

	/**
	 * One instance shared by every call; the pattern has no fraction or zone field, and parse
	 * ignores any text after the seconds.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}

	@Override
	public g a(XmlPullParser parser) throws Exception {
		DelayExtension ext = new DelayExtension();
		try {
			ext.setTimestamp(parseDate(parser
					.getAttributeValue("", "stamp")));
		} catch (NumberFormatException nfe) {
		}
		return ext;
	}
	
	/**
	 * Falls back to the current time when the value is null or does not match the pattern, after
	 * printing the stack trace.
	 */
	private static Date parseDate(String value) {
		Date date = new Date();
		try {
			date = dateFormat.parse(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
}

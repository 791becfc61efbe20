package com.quararex.youni.loc;

import android.text.TextUtils;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

/**
 * Where a phone number belongs, from the number-prefix data of the platform's phone number
 * geocoder (libphonenumber).
 */
public final class PhoneLocUtils {

	/**
	 * The city (with its province) of a number in the user's language, read as a Chinese number
	 * unless it carries its own country code, e.g. "江苏省常州市" ("Changzhou, Jiangsu") for
	 * 13912345678; null when the number is empty, can't be parsed or has no known place.
	 */
	public static String getCityName(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		try {
			String city = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(
					PhoneNumberUtil.getInstance().parse(number, "CN"), Locale.getDefault());
			return TextUtils.isEmpty(city) ? null : city;
		} catch (NumberParseException e) {
			return null;
		}
	}
}

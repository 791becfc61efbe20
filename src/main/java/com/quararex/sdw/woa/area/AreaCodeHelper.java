/*
 * Works out an international calling code for the device's country and returns it as an int, with
 * 0 meaning unknown. getAreaNum first needs a telephony service, then takes the network country
 * from the DualSimManager singleton. When that country is anything other than CN, it reads the
 * subscriber ID and returns 86 if the ID begins with 460. Every other path hands the reported
 * country to getCallingCodeByCountry, a fixed case-insensitive if/else chain from two-letter codes
 * to numbers. Nothing is kept between calls, so the methods can be called in any order and each
 * call repeats the lookups.
 */
package com.quararex.sdw.woa.area;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.util.Logger;
import com.quararex.sdw.woa.util.StringUtil;

/**
 * Holds only static methods and no fields, so nothing is cached: a change of SIM or network shows
 * up on the next call to getAreaNum.
 */
public final class AreaCodeHelper {
	
	
	/**
	 * Returns the calling code for the device's country, or 0 when no country can be resolved.
	 */
	public static int getAreaNum(Context context) {
		// Stays 0 until the last step. The only early result is the 86 returned from inside the
		// IMSI check, and every other outcome comes from the final lookup.
		int urlAreaNum=0;
		// Left null when the telephony service is missing; getCallingCodeByCountry then gives 0,
		// so a device without telephony returns 0 rather than failing.
		String getCountryAreaNumISO=null;
		// Without a telephony service the lookups are skipped and the null country maps to 0.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The TelephonyManager is used only for this null test; both the country and the IMSI are
		// read through DualSimManager, not through this object.
		if (telephonyManager != null) {
			// The value is kept exactly as returned, with no trimming or case change; the later
			// matching ignores case but not spaces.
			getCountryAreaNumISO = DualSimManager.getInstance(context).getNetworkCountryIso();
			// String concatenation writes the text null when no country was found, so this line is
			// logged on every path through this branch.
			Logger.infoLog("GetAreaNum", "getCountryAreaNumISO=" + getCountryAreaNumISO);
			// Any country other than CN, or none at all, gets a second check against the SIM's
			// IMSI.
			if (getCountryAreaNumISO == null || (getCountryAreaNumISO != null && !"CN".equalsIgnoreCase(getCountryAreaNumISO))) {
				// The message has no separator before the value, so a country of US is logged as
				// "rejudge getCountryAreaNumISOUS".
				Logger.infoLog("GetAreaNum", "rejudge getCountryAreaNumISO" + getCountryAreaNumISO);
				// The IMSI is read only on this branch, so a device whose reported country is CN
				// never has its subscriber ID queried.
				String imis = DualSimManager.getInstance(context).getSubscriberId();
				// Logged before the null test below, so a missing IMSI shows up as the text null.
				Logger.infoLog("GetAreaNum", "rejudge imis=" + imis);
				// A null IMSI skips the check; for example, country JP with no IMSI goes on to the
				// final lookup and returns 81.
				if (imis != null) {
					// Anything thrown between here and the early return, including from the call
					// to getCallingCodeByCountry, is caught, and the method carries on to the
					// final lookup.
					try {
						// The length check keeps substring from failing on an IMSI shorter than
						// three digits.
						if (imis.length() >= 3) {
							// an IMSI starting with mobile country code 460 belongs to a Chinese SIM
							String locale = imis.substring(0, 3);
							// The comparison is exact, so an IMSI starting 310 fails here, and a
							// reported country of US later gives 1.
							if(locale.equals("460")) {
								// The log line carries the whole IMSI, not just the three-digit
								// prefix that was tested.
								Logger.infoLog("GetAreaNum", "rejudge imis=" + imis + ",is china");
								// A Chinese SIM gives 86 here even when the reported country says
								// otherwise, such as when roaming.
								return getCallingCodeByCountry("CN");
								}
						}
					} catch (Exception e) {
						// A failure while reading the IMSI is only printed, and the reported
						// country is used instead.
						e.printStackTrace();
					}

				}
			}
		}

		// Reached when the country is CN, or when the IMSI check did not find a Chinese SIM; the
		// reported country then decides.
		urlAreaNum = getCallingCodeByCountry(getCountryAreaNumISO);
		// Traced cases: country CN skips the IMSI step and gives 86; country US with an IMSI
		// starting 460 returns 86 early; country US with an IMSI starting 310 reaches here and
		// gives 1; a null country with a null IMSI gives 0.
		return urlAreaNum;
	}
	
	
	// Maps an ISO country code to its calling code, 0 when empty or unknown
	private static int getCallingCodeByCountry(String countryAreaNumISO) {
		// 0 is the value for null, empty and unlisted codes alike, so a caller cannot tell these
		// cases apart from the result.
		int urlAreaNum = 0;
		// Null or empty input leaves the result at 0 without testing any country.
		if (!StringUtil.isEmpty(countryAreaNumISO)) {
			// Matching ignores case, so "cn" and "CN" both give 86.
			if ("CN".equalsIgnoreCase(countryAreaNumISO)) {
				// This branch is also where the 86 that getAreaNum returns for an IMSI starting
				// 460 comes from.
				urlAreaNum = 86;
			} else if ("US".equalsIgnoreCase(countryAreaNumISO)) {
				// US and CA both give 1, so the result alone cannot tell these two countries
				// apart.
				urlAreaNum = 1;
			} else if ("TW".equalsIgnoreCase(countryAreaNumISO)) {
				// TW, HK and MO each have their own value here (886, 852 and 853), so they are not
				// folded into CN's 86.
				urlAreaNum = 886;
			} else if ("HK".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 852;
			} else if ("MO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 853;
			} else if ("SG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 65;
			} else if ("GB".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 44;
			} else if ("IN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 91;
			} else if ("CA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1;
			} else if ("JP".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 81;
			} else if ("MY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 60;
			} else if ("TH".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 66;
			} else if ("VN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 84;
			} else if ("KR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 82;
			} else if ("AD".equalsIgnoreCase(countryAreaNumISO)) {
				// From AD onward the entries run in roughly alphabetical order, after the fourteen
				// codes tested first above, so a new code should be checked against both parts
				// before it is added.
				urlAreaNum = 376;
			} else if ("AE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 971;
			} else if ("AF".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 93;
			} else if ("AG".equalsIgnoreCase(countryAreaNumISO)) {
				// Some entries fold an area code into the number, here 1 followed by 268, so the
				// value can run to four digits.
				urlAreaNum = 1268;
			} else if ("AI".equalsIgnoreCase(countryAreaNumISO)) {
				// AI gives 1264 while NA further down gives 264; the leading 1 keeps these
				// four-digit values distinct from the three-digit ones.
				urlAreaNum = 1264;
			} else if ("AL".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 355;
			} else if ("AM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 374;
			} else if ("AO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 244;
			} else if ("AR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 54;
			} else if ("AT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 43;
			} else if ("AU".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 61;
			} else if ("AZ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 994;
			} else if ("BB".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1246;
			} else if ("BD".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 880;
			} else if ("BE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 32;
			} else if ("BF".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 226;
			} else if ("BG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 359;
			} else if ("BH".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 973;
			} else if ("BI".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 257;
			} else if ("BJ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 229;
			} else if ("BM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1441;
			} else if ("BN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 673;
			} else if ("BO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 591;
			} else if ("BR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 55;
			} else if ("BS".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1242;
			} else if ("BW".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 267;
			} else if ("BY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 375;
			} else if ("CF".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 236;
			} else if ("CG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 242;
			} else if ("CH".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 41;
			} else if ("CK".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 682;
			} else if ("CL".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 56;
			} else if ("CM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 237;
			} else if ("CO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 57;
			} else if ("CR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 506;
			} else if ("CU".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 53;
			} else if ("CY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 357;
			} else if ("CZ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 420;
			} else if ("DE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 49;
			} else if ("DJ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 253;
			} else if ("DK".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 45;
			} else if ("DO".equalsIgnoreCase(countryAreaNumISO)) {
				// Four-digit values starting with 1 are whole numbers, not 1 with a separate area
				// code.
				urlAreaNum = 1890;
			} else if ("DZ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 213;
			} else if ("EC".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 593;
			} else if ("EE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 372;
			} else if ("EG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 20;
			} else if ("ES".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 34;
			} else if ("ET".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 251;
			} else if ("FI".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 358;
			} else if ("FJ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 679;
			} else if ("FR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 33;
			} else if ("GA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 241;
			} else if ("GD".equalsIgnoreCase(countryAreaNumISO)) {
				// GD gives 1473, a value unique to this one country.
				urlAreaNum = 1473;
			} else if ("GE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 995;
			} else if ("GF".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 594;
			} else if ("GH".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 233;
			} else if ("GI".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 350;
			} else if ("GM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 220;
			} else if ("GN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 224;
			} else if ("GR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 30;
			} else if ("GT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 502;
			} else if ("GU".equalsIgnoreCase(countryAreaNumISO)) {
				// GU is its own entry with 1671 rather than sharing the 1 given to US.
				urlAreaNum = 1671;
			} else if ("GY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 592;
			} else if ("HN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 504;
			} else if ("HT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 509;
			} else if ("HU".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 36;
			} else if ("IE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 353;
			} else if ("IL".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 972;
			} else if ("IQ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 964;
			} else if ("IR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 98;
			} else if ("IS".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 354;
			} else if ("IT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 39;
			} else if ("JM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1876;
			} else if ("JO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 962;
			} else if ("KE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 254;
			} else if ("KG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 996;
			} else if ("KH".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 855;
			} else if ("KP".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 850;
			} else if ("KW".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 965;
			} else if ("KZ".equalsIgnoreCase(countryAreaNumISO)) {
				// KZ gives 7, the same value as RU further down, so a result of 7 does not
				// identify a single country.
				urlAreaNum = 7;
			} else if ("LA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 856;
			} else if ("LB".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 961;
			} else if ("LC".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1758;
			} else if ("LI".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 423;
			} else if ("LK".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 94;
			} else if ("LR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 231;
			} else if ("LS".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 266;
			} else if ("LT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 370;
			} else if ("LU".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 352;
			} else if ("LV".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 371;
			} else if ("LY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 218;
			} else if ("MA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 212;
			} else if ("MC".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 377;
			} else if ("MD".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 373;
			} else if ("MG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 261;
			} else if ("ML".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 223;
			} else if ("MM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 95;
			} else if ("MN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 976;
			} else if ("MS".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1664;
			} else if ("MT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 356;
			} else if ("MU".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 230;
			} else if ("MV".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 960;
			} else if ("MW".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 265;
			} else if ("MX".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 52;
			} else if ("MZ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 258;
			} else if ("NA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 264;
			} else if ("NE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 227;
			} else if ("NG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 234;
			} else if ("NI".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 505;
			} else if ("NL".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 31;
			} else if ("NO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 47;
			} else if ("NP".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 977;
			} else if ("NR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 674;
			} else if ("NO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 47;
			} else if ("OM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 968;
			} else if ("PA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 507;
			} else if ("PE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 51;
			} else if ("PF".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 689;
			} else if ("PG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 675;
			} else if ("PH".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 63;
			} else if ("PK".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 92;
			} else if ("PL".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 48;
			} else if ("PR".equalsIgnoreCase(countryAreaNumISO)) {
				// PR gives 1787 here, so an input of PR never yields the plain 1 that US and CA
				// give.
				urlAreaNum = 1787;
			} else if ("PT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 351;
			} else if ("PY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 595;
			} else if ("QA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 974;
			} else if ("RO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 40;
			} else if ("RU".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 7;
			} else if ("SA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 966;
			} else if ("SB".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 677;
			} else if ("SC".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 248;
			} else if ("SD".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 249;
			} else if ("SE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 46;
			} else if ("SI".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 386;
			} else if ("SK".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 421;
			} else if ("SL".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 232;
			} else if ("SM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 378;
			} else if ("SN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 221;
			} else if ("SO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 252;
			} else if ("SR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 597;
			} else if ("ST".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 239;
			} else if ("SV".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 503;
			} else if ("SY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 963;
			} else if ("SZ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 268;
			} else if ("TD".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 235;
			} else if ("TG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 228;
			} else if ("TJ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 992;
			} else if ("TM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 993;
			} else if ("TN".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 216;
			} else if ("TO".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 676;
			} else if ("TR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 90;
			} else if ("TT".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1868;
			} else if ("TZ".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 255;
			} else if ("UA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 380;
			} else if ("UG".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 256;
			} else if ("UY".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 598;
			} else if ("UZ".equalsIgnoreCase(countryAreaNumISO)) {
				// UZ gives 998, a value unique to this one country.
				urlAreaNum = 998;
			} else if ("VC".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 1784;
			} else if ("VE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 58;
			} else if ("YE".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 967;
			} else if ("YU".equalsIgnoreCase(countryAreaNumISO)) {
				// YU and ZR are matched like any other two-letter code; the input is only compared
				// against these literals and is never checked against a list of current countries.
				urlAreaNum = 381;
			} else if ("ZA".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 27;
			} else if ("ZM".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 260;
			} else if ("ZR".equalsIgnoreCase(countryAreaNumISO)) {
				urlAreaNum = 243;
			} else if ("ZW".equalsIgnoreCase(countryAreaNumISO)) {
				// Any code not listed, including one with stray spaces, falls through and gives 0.
				urlAreaNum = 263;
			}

		}
		// Branches are tested from top to bottom, and the first match sets the value and skips the
		// rest. A code that appears twice in the chain therefore only ever takes its first value,
		// and an input that matches no branch leaves 0.
		return urlAreaNum;
	}
	
}

/*
 * Picks, once at construction, which DualSimApis implementation answers telephony and SMS calls on
 * this device. The constructor tries a fixed list of candidate implementations and keeps the first
 * one whose self-test passes, skipping some for specific brand and model pairs. It then checks
 * that candidate against the standard single-SIM implementation and either keeps it, drops it, or
 * moves it to fake_apis. Afterwards each query goes to dual_apis with the caller's slot id, or to
 * single_apis with slot 0 when no candidate was kept.
 */
package com.quararex.youni.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.youni.dualsim.impl.DualSimApis_MTK_6573;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_Coolpad;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_HTC;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_QRD;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_SAMSUNG;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_SAMSUNG2;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_SAMSUNG3;
import com.quararex.youni.dualsim.impl.DualSimApis_QUALCOMM_ZTC;
import com.quararex.youni.dualsim.impl.DualSimApis_Spreadtrum_1;
import com.quararex.youni.dualsim.impl.DualSimApis_Spreadtrum_2;
import com.quararex.youni.dualsim.impl.DualSimApis_Standard_Default;

public class DualSimJar implements DualSimJarInterface {

	Context context;

	/**
	 * The accepted multi-slot implementation, or null when no candidate passed or the cross-check
	 * rejected it; isSupportedDualSim is simply this being non-null.
	 */
	DualSimApis dual_apis = null;
	/**
	 * Set to a standard implementation on both paths of testDualSimApis, and used with slot 0
	 * whenever dual_apis is null.
	 */
	DualSimApis single_apis = null;
	/**
	 * Holds a candidate that passed its own self-test but was moved out of dual_apis because the
	 * standard API did not report a ready SIM.
	 */
	DualSimApis fake_apis = null;

	/**
	 * Stays -1 until a candidate is accepted, and each candidate block writes its own code; the
	 * cross-check does not reset it, so a code can remain after dual_apis is cleared.
	 */
	int mDualSimType = -1;

	/**
	 * Keeps callers from creating an instance without a Context, which every candidate
	 * implementation is built with.
	 */
	private DualSimJar() {
	}

	/**
	 * The context must be assigned before probing, because each candidate is constructed from it;
	 * all detection cost is paid here.
	 */
	public DualSimJar(Context context) {
		this.context = context;
		testDualSimApis();
	}

	public boolean isSupportedDualSim() {
		return dual_apis != null;
	}

	public int getDualSimType() {
		return mDualSimType;
	}

	private void testDualSimApis() {
		dual_apis = null;
		fake_apis = null;
		single_apis = null;
		// The flag is always true, so each block depends only on dual_apis being null: block order
		// is the priority, and once one candidate wins the later ones are never constructed.
		boolean bl_test_dual_sim_apis = true;

		DualSimApis temp_apis;

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_MTK_6573(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 1;
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_Coolpad(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 7;
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_HTC(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 5;
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_SAMSUNG3(context);
			// For the excluded brand and model pairs the empty branches leave dual_apis null, so
			// probing falls through to the next candidate.
			if (temp_apis.testDualSimApis()) {
				// 以下三星机型不采用此实现
				if (Build.BRAND.equalsIgnoreCase("samsung")&& Build.MODEL.equalsIgnoreCase("SM-N9006")) 
					;
				else if (Build.BRAND.equalsIgnoreCase("samsung")	&& Build.MODEL.equalsIgnoreCase("SM-N9008")) 
					;
				else {
					dual_apis = temp_apis;
					mDualSimType = 12;
				}
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_SAMSUNG(context);
			if (temp_apis.testDualSimApis()) {
				// 以下三星机型不采用此实现
				if (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL
						.equalsIgnoreCase("GT-I9268"))
					;
				else {
					dual_apis = temp_apis;
					mDualSimType = 8;
				}
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_SAMSUNG2(context);
			if (temp_apis.testDualSimApis()) {
				// 以下三星机型不采用此实现
				if (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL
						.equalsIgnoreCase("GT-I939D"))
					;
				else {
					dual_apis = temp_apis;
					mDualSimType = 9;
				}
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_ZTC(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 6;
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_QUALCOMM_QRD(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 3;
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_Spreadtrum_2(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 11;
			}
		}

		if (bl_test_dual_sim_apis && dual_apis == null) {
			temp_apis = new DualSimApis_Spreadtrum_1(context);
			if (temp_apis.testDualSimApis()) {
				dual_apis = temp_apis;
				mDualSimType = 10;
			}
		}

		if (dual_apis != null) { // 即便是测试上双卡双待了，也需要检测是否有假的双卡双待的情况
			DualSimApis standard_api = new DualSimApis_Standard_Default(context);
			// Reads slots 0 and 1 from the candidate and slot 0 from the standard implementation,
			// so the two can be compared field by field.
			String ssn0FromDual = dual_apis.getSimSerialNumber(0);
			String ssn1FromDual = dual_apis.getSimSerialNumber(1);
			String ssnFromSignle = standard_api.getSimSerialNumber(0);
			String sid0FromDual = dual_apis.getSubscriberId(0);
			String sid1FromDual = dual_apis.getSubscriberId(1);
			String sidFromSingle = standard_api.getSubscriberId(0);
			int sim0FromDual = dual_apis.getSimState(0);
			int sim1FromDual = dual_apis.getSimState(1);
			int simFromSingle = standard_api.getSimState(0);

			// The wrong-API cases run as an else-if chain, so at most one sets bl_wrong_apis.
			// Example: both candidate slots return the same non-empty serial, which hits case 0;
			// or the standard API reports READY while both candidate slots report something else,
			// which hits case 4.
			boolean bl_wrong_apis = false, definitly_dual_sim_available = false, bl_unsure_square = false;

			// 情形0：两个卡槽的SimSerialNumber相等
			if (!TextUtils.isEmpty(ssn0FromDual) && !TextUtils.isEmpty(ssn1FromDual)
					&& ssn0FromDual.equals(ssn1FromDual)) {
				bl_wrong_apis = true;
			}

			// 情形1：单卡接口有SimSerialNumber，双卡接口都取不到
			else if (!TextUtils.isEmpty(ssnFromSignle) && TextUtils.isEmpty(
					ssn0FromDual) && TextUtils.isEmpty(ssn1FromDual)) {
				bl_wrong_apis = true;
			}

			// 情形2：两个卡槽的SubscriberId相等
			else if (!TextUtils.isEmpty(sid0FromDual) && !TextUtils.isEmpty(
					sid1FromDual) && sid0FromDual.equals(sid1FromDual)) {
				bl_wrong_apis = true;
			}

			// 情形3：单卡接口有SubscriberId，双卡接口都取不到
			else if (!TextUtils.isEmpty(sidFromSingle) && TextUtils.isEmpty(
					sid0FromDual) && TextUtils.isEmpty(sid1FromDual)) {
				bl_wrong_apis = true;
			}

			// 情形4：单卡接口可用，双卡接口两个卡槽都不可用
			else if (simFromSingle == TelephonyManager.SIM_STATE_READY
					&& sim0FromDual != TelephonyManager.SIM_STATE_READY &&
					sim1FromDual
							!= TelephonyManager.SIM_STATE_READY) {
				bl_wrong_apis = true;
			}

			// Evidence of a real second slot: slot 1 has a serial or subscriber id that differs
			// from slot 0, or the standard API returns none while the candidate returns one. This
			// evidence wins over every wrong-API case at the decision below.
			if (!TextUtils.isEmpty(ssn1FromDual) && !ssn1FromDual.equals(
					ssn0FromDual)) {
				definitly_dual_sim_available = true;
			} else if (!TextUtils.isEmpty(sid1FromDual)
					&& !sid1FromDual.equals(sid0FromDual)) {
				definitly_dual_sim_available = true;
			} else if (TextUtils.isEmpty(ssnFromSignle)
					&& (!TextUtils.isEmpty(ssn0FromDual) || !TextUtils.isEmpty(
					ssn1FromDual))) {
				definitly_dual_sim_available = true;
			} else if (TextUtils.isEmpty(sidFromSingle)
					&& (!TextUtils.isEmpty(sid0FromDual) || !TextUtils.isEmpty(
					sid1FromDual))) {
				definitly_dual_sim_available = true;
			}

			// Marks the result as unsure whenever the standard API's slot-0 state is not
			// SIM_STATE_READY.
			if (simFromSingle != TelephonyManager.SIM_STATE_READY
					&& simFromSingle != TelephonyManager.SIM_STATE_READY
					&& simFromSingle != TelephonyManager.SIM_STATE_READY) {
				bl_unsure_square = true;
			}

			// Without firm dual-slot evidence, a wrong-API case drops the candidate completely.
			// Otherwise an unsure state moves it to fake_apis, and in every other case it is kept.
			// Example: the serials and ids are all empty, the standard API reports READY and both
			// slots report ABSENT. That hits case 4 with no evidence, so dual_apis becomes null
			// and fake_apis stays null.
			if (!definitly_dual_sim_available) {
				if (bl_wrong_apis) {
					dual_apis = null;
				} else if (bl_unsure_square) {
					fake_apis = dual_apis;
					dual_apis = null;
				}
			}

			// The standard implementation is kept as the fallback even when a candidate was
			// accepted.
			single_apis = standard_api;
		} else {
			single_apis = new DualSimApis_Standard_Default(context); // 这个情形必然是返回的单卡
		}
	}

	/**
	 * Without a candidate, the column name and the slot ids 0 and 1 below are fixed defaults.
	 */
	public String getSimFieldName() {
		return dual_apis == null ? "sim_id" : dual_apis.getSimFieldName();
	}

	public int getFirstSlotId() {
		return dual_apis == null ? 0 : dual_apis.getFirstSlotSimId();
	}

	public int getSecondSlotId() {
		return dual_apis == null ? 1 : dual_apis.getSecondSlotSimId();
	}

	public boolean needQuerySimIdSperately() {
		return dual_apis != null ? dual_apis.needQuerySimIdSperately() : false;
	}

	/**
	 * Each getter follows the same routing: with a candidate the caller's id is passed through,
	 * otherwise the id is ignored and slot 0 is read. Null, or -1 for ints, is returned only when
	 * neither implementation is set.
	 */
	public String getSubscriberId(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getSubscriberId(id)
				: single_apis.getSubscriberId(0);
	}

	/**
	 * 取出SIM卡的状态
	 * 
	 * @return int TelephonyManager.SIM_STATE_ABSENT 无SIM卡; TelephonyManager
	 *         .SIM_STATE_READY 有SIM卡且可用
	 * */
	public int getSimState(int id) {
		if (dual_apis == null && single_apis == null) {
			return -1;
		}
		return dual_apis != null ? dual_apis.getSimState(id)
				: single_apis.getSimState(0);
	}

	public String getSimSerialNumber(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getSimSerialNumber(id)
				: single_apis.getSimSerialNumber(0);
	}

	public String getNetworkOperator(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getNetworkOperator(id)
				: single_apis.getNetworkOperator(0);
	}

	public String getNetworkOperatorName(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getNetworkOperatorName(id)
				: single_apis.getNetworkOperatorName(0);
	}

	public int getNetworkType(int id) {
		if (dual_apis == null && single_apis == null) {
			return -1;
		}
		return dual_apis != null ? dual_apis.getNetworkType(id)
				: single_apis.getNetworkType(0);
	}

	public String getDeviceId(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getDeviceId(id)
				: single_apis.getDeviceId(0);
	}

	public String getLine1Number(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getLine1Number(id)
				: single_apis.getLine1Number(0);
	}

	/**
	 * On the single-SIM path the message always goes through slot 0 whatever id is given; with
	 * neither implementation set, nothing is sent and sentIntent is never fired.
	 */
	public void sendTextMessage(String destinationAddress, String scAddress,
			String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int id) {
		if (dual_apis != null) {
			dual_apis.sendTextMessage(destinationAddress, scAddress, text, sentIntent,
			                    deliveryIntent, id);
		} else if (single_apis != null) {
			single_apis.sendTextMessage(destinationAddress, scAddress, text, 
					sentIntent, deliveryIntent, 0);
		}
	}

	/**
	 * Swaps in a standard implementation instead of null, so isSupportedDualSim stays true and
	 * later calls reach the standard API with the caller's id; fake_apis, single_apis and
	 * mDualSimType are left unchanged.
	 */
	public void disablePhoneWithDualSim() {
		if (dual_apis != null) dual_apis = new DualSimApis_Standard_Default(context);
	}

	@Override
	public String getSimOperator(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getSimOperator(id)
				: single_apis.getSimOperator(0);
	}

	@Override
	public String getSimOperatorName(int id) {
		if (dual_apis == null && single_apis == null) {
			return null;
		}
		return dual_apis != null ? dual_apis.getSimOperator(id)
				: single_apis.getSimOperator(0);
	}

	/**
	 * Returns fixed values for every id without consulting either implementation.
	 */
	@Override
	public String getSimCountryIso(int id) {
		return null;
	}

	@Override
	public String getNetworkCountryIso(int id) {
		return null;
	}

	@Override
	public CellLocation getCellLocation(int id) {
		return null;
	}

	@Override
	public int getPhoneType(int id) {
		return 0;
	}

	public DualSimApis getDualSimApis() {
		return dual_apis;
	}

	public DualSimApis getFakeApis() {
		return fake_apis;
	}

	public DualSimApis getSingleApis() {
		return single_apis;
	}

	/**
	 * True only when the cross-check moved a self-tested candidate aside, in which case
	 * isSupportedDualSim is false.
	 */
	public boolean isSuspectDualSim() {
		return fake_apis != null;
	}


}

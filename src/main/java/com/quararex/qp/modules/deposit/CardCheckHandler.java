/*
 * Asks the server whether a card number can be used for a quick deposit and fills DepositParams
 * from the answer: balance and daily quota, per-card limits and bank fields. It also stores the
 * account's real-name state in the session cache. Depending on the support flag, it then either
 * opens DepositKsCiAmountActivity with the params or shows an unsupported-card message.
 * requestCardCheck encrypts the card number through the activity and sends the reply to the
 * inherited handleResponse, which calls onSuccess only on status 200. Optional sections are read
 * with opt* methods, so a missing section is skipped instead of aborting the whole reply.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.identity.IdentityConstants;
import com.quararex.qp.modules.notice.NoticeItem;
import com.quararex.qp.modules.user.UserProfile;

import org.json.JSONObject;

public final class CardCheckHandler extends DepositResponseHandler {
	private DepositParams depositParams;

	public CardCheckHandler(DepositBaseAct activity, DepositParams params) {
		super(activity);
		this.depositParams = params;
	}

	public final void requestCardCheck() {
		final String url = ApiEndpoints.depositCheckCardNoPath;
		final Bundle bundle = new Bundle();
		// The card number lives in the mobile field, which parseCardList fills from cardNo; it is
		// passed to encryptBundle with the key name cardNo.
		final Bundle newBundle = activity.encryptBundle(bundle, "cardNo",
				depositParams.getMobile());

		newBundle.putString("bankCode", depositParams.getUserName());
		newBundle.putString("cardType", depositParams.getCardType());
		// handleResponse calls dismissWaitDialog first when the reply arrives.
		activity.showLoading();
		// 请求发布
		new QpHttpClient(activity).requestAsync(url, null, newBundle,
				new QpRequest.JsonResponseCallback() {
					@Override
					public final void doResponse(final JSONObject resp) {
						handleResponse(resp);
					}
				});
    }

    @Override
    protected final void onSuccess(JSONObject jobj_) {
        try {
    			
    			final JSONObject resultObj = jobj_.getJSONObject("result");
    			final boolean isSupported = resultObj.getBoolean("support");
    			
    			// 存款额度限制的相关信息
    			final JSONObject balanceInfo = resultObj.optJSONObject("");
    			// When the balance section is absent, none of the balance, quota, verify-info or
    			// tips values change, and encryptedCardNo becomes an empty string further down.
    			if (null != balanceInfo) {
    			    // For missing keys, optDouble yields NaN and optInt yields 0, and those values
    			    // are stored unchanged.
    			    depositParams.setBalance(balanceInfo.optDouble("QP_BALANCE"));
    				depositParams.setBalanceLimit(balanceInfo.optDouble("QP_BALANCE_LIMIT"));
    				depositParams.setBalanceRemain(balanceInfo.optDouble("QP_BALANCE_REMAIN"));
    				depositParams.setAvailableAmount(balanceInfo.optDouble("availableAmount"));
    				depositParams.setAvailableCount(balanceInfo.optInt("availableCount"));
    				depositParams.setDailyAmount(balanceInfo.optDouble("dailyAmount"));
    				depositParams.setDailyCount(balanceInfo.optInt("dailyCount"));
    				final String isSupportsHps = balanceInfo.optString("isSupportForHps");
    				depositParams.setSupportsHps("".equals(isSupportsHps));
    				final String isSupports = balanceInfo.optString("");
    				depositParams.setSupported("".equals(isSupports));
    				
    			    // 必填信息
    	            try {
    	                JSONObject verifyInfo =  balanceInfo.getJSONObject("QP_VERIFY_INFO");
    	                // 保存用户实名信息
    	                UserProfile profile = BaseActActivity.getSession().getCache().getAccountInfo();
    	                // A fresh UserProfile is used when the cache has none, so saveAccountInfo
    	                // below always receives an object.
    	                if(profile == null) profile = new UserProfile();
    	                if(verifyInfo != null) {
    	                    String status = verifyInfo.getString("idCardStatus");
    	                    // Both the verified and the in-progress status count as verified. Any
    	                    // other status marks the profile unverified and leaves its other
    	                    // cached fields as they were.
    	                    if(status != null && (IdentityConstants.IdentityStatus.IDENTITY_INFO_VERIFIED.name().equals(status)
                              || IdentityConstants.IdentityStatus.IDENTITY_INFO_VERIFIING.name().equals(status))) {
    	                        profile.setVerified(true);
                                profile.setSignature(verifyInfo.optString(""));
                                // trueName is stored through setEmail and certType through
                                // setNickname, so readers of the cached profile find these values
                                // under those fields.
                                profile.setEmail(verifyInfo.optString("trueName"));
                                profile.setNickname(verifyInfo.optString("certType"));
    	                    } else {
    	                        profile.setVerified(false);
    	                    }
    	                }
    	                BaseActActivity.getSession().getCache().saveAccountInfo(profile);
    	                
    	                //tips
                        final JSONObject tipsObj = balanceInfo.optJSONObject("QP_TIPS");
                        // When QP_TIPS is absent, optJSONObject returns null and that null is what
                        // NoticeItem.parseList receives.
                        depositParams.setTips(NoticeItem.parseList(tipsObj));
    	            } catch (Exception e) {
    	                e.printStackTrace();
    	            }
    			}
    			
    			// 卡片限制的相关信息
    			final JSONObject bankCardInfo = resultObj.optJSONObject("bankCardInfo");

    			// limitInfo is looked for only inside bankCardInfo, so both must be present for
    			// the four per-card limits to change. A missing limit key becomes 0 through
    			// optInt.
    			final JSONObject limitInfo = null != bankCardInfo
    			        ? bankCardInfo.optJSONObject("limitInfo") : null;

    			if (null != limitInfo) {
                    depositParams.setOrderAmountLimit(limitInfo
                            .optInt("orderAmountLimit"));
                    depositParams.setOnlineOrderAmountLimit(limitInfo
                            .optInt("onlineOrderAmountLimit"));
                    depositParams.setOnlineDailyAmountLimit(limitInfo
                            .optInt("onlineDailyAmountLimit"));
                    depositParams.setDailyTimesLimit(limitInfo
                            .optInt("dailyTimesLimit"));
                }
                if (null != bankCardInfo) {
                    // The server's bankCode and bankName overwrite userName and userCode, the same
                    // mapping parseCardList uses.
                    depositParams.setUserName(bankCardInfo.optString("bankCode"));
                    depositParams.setUserCode(bankCardInfo.optString("bankName"));
                    depositParams.setCardType(bankCardInfo.optString("cardType"));

                    // The card description is set only when the card type is non-blank and
                    // CardType knows the code; otherwise the earlier bankCard value stays.
                    if (StringHelper.isNotBlank(depositParams.getCardType())
                            && null != CardType.fromCode(depositParams.getCardType())) {
                        depositParams.setBankCard(
                                CardType.fromCode(depositParams.getCardType()).getDescription());
                    }
                }
    			depositParams.setEncryptedCardNo(null != balanceInfo ? balanceInfo.optString("QP_MESSAGE") : "");
    			// identityVerified is true exactly when QP_MESSAGE is blank or missing. For
    			// example, with no balance section the stored value is the empty string, so
    			// isBlank gives true.
    			depositParams.setIdentityVerified(StringHelper.isBlank(depositParams.getEncryptedCardNo()));
    			if (isSupported) {
    				final Intent intent = new Intent();
    				// Cards from parseCardList are marked true; a card that went through this
    				// check is marked false before the params travel to the amount screen as an
    				// extra.
    				depositParams.setCardVerified(false);
    				
    				intent.putExtra("QP_INTENT_COMMON_PARAMS",depositParams);
    				intent.setClass(activity, DepositKsCiAmountActivity.class);
    				
    				activity.startActivity(intent);
    			} else {
    				BankIconUtils.buildBankNameShort(depositParams);
    				// Html.fromHtml renders the text, which says the card is not yet supported and
    				// points to the supported-bank list or the website.
    				activity.showMessage(Html.fromHtml("此卡暂未支持，请查看支持的银行卡列表，或去官网充值。"));
    			}
    			
    		} catch (Exception e) {
            // An exception outside the inner block is only printed, so the user sees neither the
            // amount screen nor a message.
            e.printStackTrace();
          }
    }
}

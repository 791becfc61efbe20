/*
 * Picks the wallet account step when this activity checks wallet status. Without a network it only
 * shows a toast. Otherwise, if the device number differs from the self number, it clears the login
 * state and re-authenticates. Failing that, it uses the first credential present: a token fetches
 * user info, a ticket logs in, and with neither it re-authenticates.
 */
package com.quararex.qp.modules.reward;

import android.widget.Toast;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.R;

public class RwOnlyCommonActivity extends CommonActivity{
	
	@Override
	public void checkWalletStatus() {
		
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            // StringHelper.isEqual compares the device-reported number with SendMoneyHelper's self
            // number; any mismatch counts as a changed number.
            boolean isSelfChange = !StringHelper.isEqual(DeviceInfo.getPhoneNumber(),
                    SendMoneyHelper.getSelfMobileNumber());

            if (isSelfChange) { // 自己的号码被修改掉了
                QpPrefs.clearLoginState();
                showWaitDialog(getString(R.string.qp_auth_ing));
                authenticate(SendMoneyHelper.getSelfMobileNumber());
            } else { // 有token 取用户信息，有ticket 走登录，否则走鉴权
                // Only the token path runs without a wait dialog. Both authenticate paths clear
                // the login state first and use the self number from SendMoneyHelper.
                if (DeviceInfo.getToken()) {
                    fetchUserInfo();
                } else if (DeviceInfo.getTicket()) {
                    showWaitDialog(getString(R.string.qp_login_ing));
                    login();
                } else { // 请求鉴权
                    QpPrefs.clearLoginState();
                    showWaitDialog(getString(R.string.qp_auth_ing));
                    authenticate(SendMoneyHelper.getSelfMobileNumber());
                }
            }
        } else {
            Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
        }
        
	}

}

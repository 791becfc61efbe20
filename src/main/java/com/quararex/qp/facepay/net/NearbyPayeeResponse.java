/*
 * Turns the nearby-payee reply into a list of Payee records. Only a resultCode of "0" with a
 * non-empty nearPayee string goes further: that string is passed through DigestUtils.decode,
 * decrypted with DesCipher using the key from SecurityManager.getStoredDes(), and read as a JSON
 * array. Each element becomes a Payee. Any failure is printed and leaves the list as it was, null
 * if no parse ever succeeded.
 */
package com.quararex.qp.facepay.net;

import android.text.TextUtils;

import com.quararex.qp.facepay.model.Payee;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.DigestUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPayeeResponse extends BaseResponse {

    private ArrayList<Payee> payees;

    @Override
    public final void parseBody(final String body) throws HttpException {
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                // getString throws when resultCode is missing, which ends in the outer catch; any
                // code other than "0" skips parsing silently.
                if ("0".equals(json.getString("resultCode"))) {
                    String nearPayee = json.getString("nearPayee");
                    if (!TextUtils.isEmpty(nearPayee)) {
                        // 解密
                        JSONArray payeesJsonArr = null;
                        try {
                            byte[] data = DigestUtils.decode(nearPayee);
                            data = DesCipher.decryptBytes(SecurityManager.getStoredDes(), data);
                            String payeesJson = new String(data);
                            payeesJsonArr = new JSONArray(payeesJson);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        
                        // 解析
                        if (payeesJsonArr != null) {
                            // The list is filled locally and assigned only after the loop, so a
                            // non-object element throws to the outer catch and no partial list is
                            // published.
                            ArrayList<Payee> payees = null;
                            int len = payeesJsonArr.length();
                            payees = new ArrayList<Payee>(len);
                            for (int i = 0; i < len; i++) {
                                JSONObject object = payeesJsonArr.getJSONObject(i);
                                Payee payee = new Payee();
                                payee.sdid = object.optString("sdid");
                                // A missing or non-numeric value becomes NaN here, and
                                // Payee.compareTo treats NaN as equal to every distance.
                                payee.distance = object.optDouble("distance");
                                payee.latitude = object.optDouble("latitude");
                                payee.longitude = object.optDouble("longitude");
                                payee.nickname = object.optString("nickname");
                                payee.url = object.optString("url");
                                // For a missing key optString returns an empty string rather than
                                // null, so that payee still uses phone-based equals and hashCode.
                                payee.phone = object.optString("phone");
                                payees.add(payee);
                            }
                            this.payees = payees;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void begin() {
    }

    /**
     * Null until a parse succeeds; this returns the field itself, not a copy.
     */
    public final ArrayList<Payee> getPayees() {
        return payees;
    }
}

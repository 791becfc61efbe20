package com.quararex.youni.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InviteUploader {

    private static String buildChecksum(final String data) {
        String label = "";
        try {
            label = new String(AppInfo.getAppLabel(AppContext.getInstance()), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return Md5Util.md5(data + label);
    }

    private static boolean uploadInviteData(final String numAccount, final String params) {
        if ((params != null) && (params.length() > 0) && !params.equals("")) {
            boolean status = false;

            String strURL = "http://address.example/ups.do?" +
                        "numAccount=" + CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes())) +    //发送invite的用户
                        "&crc=" + buildChecksum(numAccount); //校验码

            URL url;
            try {
                url = new URL(HttpUtils.serverUrl(strURL));
            } catch (MalformedURLException e2) {
                return status;
            }

            byte[] txBytes = null;
            try {
                txBytes = params.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e2) {
                return status;
            }

            HttpURLConnection conn = null;
            OutputStream os = null;

            byte[] buf = new byte[4096];
            InputStream is = null;

            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Length", String.valueOf(txBytes.length));
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                os = conn.getOutputStream();
                os.write(txBytes);
                os.flush();

                is = conn.getInputStream();
                int len = -1;
                while ((len = is.read(buf)) > 0) {
                    sb.write(buf, 0, len);
                }

                JSONObject obj = new JSONObject(new String(sb.toByteArray(), "utf-8"));
                String resultCode = obj.getString("resultCode");
                status = resultCode != null && resultCode.equals("0");
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return status;
        } else {
            return true;
        }
    }

    public final synchronized void queueInvite(Context context, InviteRecord invite, boolean force) {
        // read invite cache
        String data = AppContext.getPreference("invite_data", null);
        AppContext.removePreference("invite_data");

        String number = null;
        JSONArray recordArray;
        if (data != null) {
            try {
                recordArray = new JSONArray(data);
                JSONObject object = recordArray.getJSONObject(0);
                number = object.getString("send");
            } catch (JSONException e) {
                recordArray = new JSONArray();
            }
        } else {
            recordArray = new JSONArray();
        }

        JSONObject obj = null;
        if (invite != null) {
            obj = invite.toJson();
            if (obj != null) {
                try {
                    number = obj.getString("send");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //加入当前的一条invite数据
        if (obj != null) {
            recordArray.put(obj);
        }

        if (!recordArray.isNull(0)) {
            if (force) {
                UploadThread uploadThread = new UploadThread(context, number, recordArray.toString());
                uploadThread.setName("Upload_Thread");
                uploadThread.start();
            } else {
                ConnectivityManager conn = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = conn.getActiveNetworkInfo();

                if (info != null && !info.getTypeName().equalsIgnoreCase("mobile")) {
                    UploadThread uploadThread = new UploadThread(context, number, recordArray
                            .toString());
                    uploadThread.setName("Upload_Thread");
                    uploadThread.start();
                } else {
                    AppContext.putPreference("invite_data", recordArray.toString());
                }
            }
        }
    }

    final class UploadThread extends Thread {
        private String sender = null;
        private String payload = null;
        private Context context = null;

        public UploadThread(final Context context, final String sender, final String payload) {
            this.context = context;
            this.sender = sender;
            this.payload = payload;
        }

        @Override
        public final void run() {
            if (!uploadInviteData(sender, payload)) {
                AppContext.putPreference("invite_data", payload);
            }
        }
    }
}

package com.quararex.youni.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.youni.utils.SdCardUtil;

/**
 * SD卡事件接受
 *
 */
public class SDCardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SdCardUtil.updateSdCardState();
    }

}

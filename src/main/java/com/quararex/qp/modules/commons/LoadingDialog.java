/*
 * Progress dialog that uses its own content layout and sends setMessage text to the msg view in
 * that layout.
 */
package com.quararex.qp.modules.commons;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quararex.youni.R;

/**
 * loading加载对话框，页面布局信息见：R.layout.qp_deposit_loading
 */
public final class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_deposit_loading);
    }

    @Override
    public final void setMessage(CharSequence message) {
        // Before onCreate sets the layout there is no msg view, so the message is dropped rather
        // than kept.
        TextView ms = (TextView) findViewById(R.id.msg);
        if (ms != null) {
            ms.setText(message);
        }
    }

}

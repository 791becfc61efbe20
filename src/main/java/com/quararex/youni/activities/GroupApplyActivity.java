package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.quararex.youni.R;
import com.quararex.youni.groupchat.ApplyJoinRequest;
import com.quararex.youni.groupchat.ApplyJoinResponse;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.wine.dialog.LoadingDialog;

public class GroupApplyActivity extends Activity implements View.OnClickListener{
    private static final String TAG = GroupApplyActivity.class.getSimpleName();
    private EditText inputEdit;
    private View applyButton;
    private String jid;
    Dialog progressDialog;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =this;
        setContentView(R.layout.activity_group_apply);
        inputEdit = (EditText) findViewById(R.id.edit);
        applyButton = findViewById(R.id.apply);
        applyButton.setEnabled(true);
        applyButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        jid = getIntent().getStringExtra("jid");
        // Cancel is the default result; only a successful apply replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        // The default message contains the user's nickname and is passed through the same length
        // rule once edited.
        inputEdit.setText(getString(R.string.group_robot_apply_msg,PersonInfoManager.getNickName(true)));
        inputEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text disables apply. Text over 30 characters is cut back to 30 and a toast
                // is shown.
                applyButton.setEnabled(true);
                if(editable.length()==0){
                    applyButton.setEnabled(false);
                }
                
                final int MAX_APPLY_MESSAGE_LENGTH = 30;
                if(editable.length()>MAX_APPLY_MESSAGE_LENGTH){
                    applyButton.setEnabled(false);
                    // Deleting inside afterTextChanged calls this watcher again with 30
                    // characters, which turns the button back on.
                    editable.delete(MAX_APPLY_MESSAGE_LENGTH, editable.length());
                    ArchiveHelper.showToast(GroupApplyActivity.this, getString(R.string.group_apply_text_limit));
                }
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId()){
        case R.id.back:
            finish();
            break;
        case R.id.apply:
            progressDialog = new LoadingDialog(this);
            // The dialog cannot be cancelled, so the user must wait for onResult or onCancelled,
            // which both dismiss it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            ApplyJoinRequest request = new ApplyJoinRequest();
            String roomJid = jid;
            request.setRoomJid(roomJid);
            String applyText = inputEdit.getText().toString();
            request.setApplyText(applyText);
            // The two trailing flags are passed to the dispatcher as they are.
            RequestDispatcher.send(request, new ResultCallback() {
            
                @Override
                public void onResult(BaseRequest request, BaseResponse response) {
                    // Every path through the callback dismisses the progress dialog. A null or
                    // unexpected response is reported as a network error.
                    if(response != null){
                        try{
                            if(response instanceof ApplyJoinResponse){
                                ApplyJoinResponse resp = (ApplyJoinResponse)response;
                                int resultCode = resp.getResultCode();
                                // 200 is success: the payload goes back to the caller and the
                                // screen closes.
                                if(resultCode == 200){
                                    ArchiveHelper.showToast(GroupApplyActivity.this, R.string.group_apply_success);
                                    String resultPayload = resp.getResultPayload();
                                    Intent intent = new Intent();
                                    intent.putExtra("resultPayload",resultPayload);
                                    setResult(RESULT_OK,intent);
                                    finish();
                                }
                                
                                else{
                                    switch(resultCode){
                                    // 4003 gets its own message. Any other code is shown with the
                                    // generic error text followed by the number.
                                    case 4003:
                                        ArchiveHelper.showToast(GroupApplyActivity.this, R.string.group_apply_error_private);
                                        break;
                                    default:
                                        ArchiveHelper.showToast(GroupApplyActivity.this, GroupApplyActivity.this.getString(R.string.sms_bs_error_msg)+resultCode);
                                        break;
                                    }
                                }
                            }
                            else{
                                ArchiveHelper.showToast(context,context.getString(R.string.network_exception));
                            }
                        }
                        finally{
                            progressDialog.dismiss();
                        }
                    }else{
                        ArchiveHelper.showToast(context,context.getString(R.string.network_exception));
                        progressDialog.dismiss();
                    }
                }
                
                @Override
                public void onCancelled() {
                    progressDialog.dismiss();
                    ArchiveHelper.showToast(context,context.getString(R.string.network_exception));
                }
            }, this, true,false);
            break;
        }
    }
}

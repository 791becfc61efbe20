/*
 * Hosts the send-money fragment and feeds it the receivers and the wallet balance. On a fresh
 * start it adds the fragment, passing the intent extras as its arguments. If no receivers were
 * given, it opens contact selection and hands the picked numbers to the fragment; cancelling or
 * picking nobody finishes the activity. Receivers are saved and restored across recreation and
 * pushed back into the restored fragment. The wallet login state is checked on create, identity is
 * verified on each resume while a token exists, and onVerified forwards the balance.
 */
package com.quararex.qp.modules.sendmoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;

public class QpSendMoneyActivity extends CommonActivity {

    private QpSendMoneyFragment sendMoneyFragment;
    private String[] receivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.qp_send_money));
        // May be null or empty; in that case the contact picker below supplies the receivers.
        receivers = getIntent().getStringArrayExtra("receivers");
        if(savedInstanceState != null) {
            // The system restores the fragment and any pending pick; reuse it instead of adding
            // another one. Its receivers come back in onRestoreInstanceState.
            sendMoneyFragment = (QpSendMoneyFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.content);
            checkWalletStatus();
            return;
        }
        // The fragment takes the receivers directly. It reads style_index, cash_type and from_chat
        // from the intent extras, which are set here as its arguments.
        QpSendMoneyFragment f = QpSendMoneyFragment.newInstance(receivers);
        Bundle arguments = getIntent().getExtras();
        if(arguments != null) {
            f.setArguments(arguments);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content, f);
        ft.commit();
        sendMoneyFragment = f;
        checkWalletStatus();
        // With no receivers the user has to pick contacts first. The result arrives in
        // onActivityResult under the same request code 101.
        if(receivers == null || receivers.length == 0) {
            int cashType = getIntent().getIntExtra("cash_type", 0);
            boolean is_single = getIntent().getBooleanExtra("is_single", false);
            Intent inte = new Intent(this, ContactSelectActivity.class);
            inte.putExtra("is_single", is_single);
            inte.putExtra("is_select_input_number", true);
            inte.putExtra("from_qp", true);
            // A cashType of 1 gets a fixed title literal; every other value gets the
            // qp_sendmoney_select_title resource.
            if(cashType == 1) {
                inte.putExtra("title", "选择收礼人");
            } else {
                inte.putExtra("title", getString(R.string.qp_sendmoney_select_title));
            }
            startActivityForResult(inte, 101);
        }
    }
    
    /**
     * Does nothing while a token exists. Otherwise it logs in when a ticket exists, and
     * authenticates with the user's own mobile number when there is no ticket.
     */
    @Override
    public final void checkWalletStatus() {
        if (!DeviceInfo.getToken()) {
            if (DeviceInfo.getTicket()) {
                super.login();
            } else {
                super.authenticate(SendMoneyHelper
                        .getSelfMobileNumber());
            }
        }
    }

    @Override
    public void onBackClick(View v) {
        // Back first pops the fragment back stack, for example a guide overlay, and finishes the
        // activity only when that stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a token there is nothing to verify. checkWalletStatus in onCreate has already
        // started login or authentication in that case.
        if(DeviceInfo.getToken()) {
            verifyIdentity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("receivers", receivers);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored fragment does not keep its receivers; its view exists by now.
        receivers = savedInstanceState.getStringArray("receivers");
        sendMoneyFragment.setReceivers(receivers);
    }

    @Override
    protected final void onVerified(String balance) {
        // The fragment keeps this balance for its insufficient-funds check and shows it in its
        // amount input.
        sendMoneyFragment.setBalance(balance);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 comes from onCreate. A cancelled pick, or an OK result with no numbers,
        // leaves nobody to pay, so the activity closes.
        if(requestCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                String[] numbers = data.getStringArrayExtra("recipients_numbers");
                if(numbers != null && numbers.length > 0) {
                    // setReceivers normalizes the array in place, so this field and the saved
                    // state hold the normalized numbers as well.
                    receivers = numbers;
                    sendMoneyFragment.setReceivers(numbers);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

}

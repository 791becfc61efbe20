/*
 * A variant of the deposit password screen. It reads DepositParams and a depositForC2c flag from
 * the intent, then shows the v3 PasswordFragment in R.id.content. Back navigation works as in the
 * other variant: it finishes, or it returns to card entry when the card is unverified. The
 * base-class hooks and PasswordFragmentListener callbacks all have empty bodies, so nothing in
 * this class responds to a submitted password.
 */
package com.quararex.qp.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.quararex.qp.modules.deposit.DepositCardNoInputActivity;
import com.quararex.qp.modules.deposit.DepositParams;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.R;

public class QpBindCardAuthPasswordActivity2 extends QpBasePasswordAuthActivity implements PasswordFragment.PasswordFragmentListener {
    private DepositParams depositParams;

    private Class<?> backTargetClass;
    private boolean depositForC2c;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hostActivity = this;
        super.onCreate(savedInstanceState);

        depositParams = (DepositParams) getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS");
        depositForC2c = getIntent().getBooleanExtra("depositForC2c", false);
        refreshView();

        // The card-verification check runs after refreshView, so a missing DepositParams extra
        // fails here with NullPointerException.
        if (!this.depositParams.getCardVerified()) {
            backTargetClass = DepositCardNoInputActivity.class;
        }
        
    	// The fragment is added after refreshView. Its history is switched off before the commit,
    	// and the transaction is pushed on the back stack under the fragment's own back-stack
    	// name.
    	FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transactionHeader = fm.beginTransaction();
		PasswordFragment fragmentPwd = PasswordFragment.newAuthInstance("输入钱包密码", this.getString(R.string.qp_nopwd_pay), false, null, null);
		transactionHeader.add(R.id.content, fragmentPwd, "com.quararex.qp.v3.views.PasswordFragment");
		fragmentPwd.setKeepHistory(false);
		transactionHeader.addToBackStack(fragmentPwd.getBackStackName());
		transactionHeader.commit();
    }

    @Override
    public void onBackClick(View v) {
        navigateBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key still reaches super.onKeyDown after navigateBack has run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A set target is reopened with CLEAR_TOP and the current depositParams; otherwise the screen
     * just finishes.
     */
    private void navigateBack() {
        if (backTargetClass == null) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams);
            intent.setClass(this, backTargetClass);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Empty, so this class builds no header, footer or action views of its own.
     */
    @Override
    protected final void clearInputs() {
    }

    @Override
    protected final void resetState() {
    }

    @Override
    protected final void clearHints() {
    }

    /**
     * Empty; a password from the base fragment triggers no request here.
     */
    @Override
    protected final void onPasswordFragmentSet(String password, final QpPasswordFragment fragment) {
    }

    @Override
    protected final void setLoadingState(boolean loading) {
    }
    
    @Override
	public final void showManualVerifyFailed() {
	}

	@Override
	public final void onPasswordModified() {
	}
    
	/**
	 * Empty; the PasswordFragment's submitted password is not sent or stored.
	 */
	@Override
	public final void onPasswordSubmitted(final String password) {
		
	}
	
	public final void onPasswordCancelled() {
		
	}
}

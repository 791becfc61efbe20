/*
 * Shows the deposit screen and picks its content fragment from intent extras. When the boolean
 * "QP_INTENT_COMMON_PARAMS" extra is true it adds DepositFragmentKs; otherwise it adds a
 * DepositFragmentBank given the card-number extra. The back button closes the activity in C2C mode
 * or when the fragment back stack is empty, and otherwise pops one fragment. Each resume checks
 * the network and shows an error dialog when there is no connection.
 */
package com.quararex.qp.modules.deposit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quararex.qp.api3.NetworkUtils;
import com.quararex.youni.R;

import org.json.JSONObject;

/**
 * 充值主界面
 *
 */
@SuppressLint("DefaultLocale")
public class DepositActivity extends DepositBaseAct {

	private View backButton;
	private boolean useKsFragment;
	boolean forC2c;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_deposit_main);
        backButton = findViewById(R.id.ib_back);
        
        forC2c = getIntent().getBooleanExtra("depositForC2c", false);
        
		useKsFragment = getIntent().getBooleanExtra("QP_INTENT_COMMON_PARAMS",false);

		initTitle(this, getString(R.string.qp_deposit_select_bank_title));
		
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		if(this.useKsFragment){
			trans.add(R.id.content, DepositFragmentKs.newInstance());
		}
		else {
			DepositFragmentBank bankFrag = DepositFragmentBank.newInstance();
			bankFrag.setCardNo(getIntent().getStringExtra("QP_INTENT_COMMON_PARAMSCardNO"));
			trans.add(R.id.content, bankFrag);
		}
		trans.commit();
		
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public final void onClick(View v) {
				int stackCount = getSupportFragmentManager().getBackStackEntryCount();
				// forC2c takes precedence, so in C2C mode the activity finishes even when
				// fragments are still on the back stack.
				if(forC2c || stackCount <= 0)
					DepositActivity.this.finish();
				else 
					getSupportFragmentManager().popBackStack();
			}
		});

	}

	@Override
	protected final void onSuccess(JSONObject json) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!NetworkUtils.isNetworkConnected(this)) {
			NetworkUtils.showNetworkErrorDialog(this);
		}

		
	}


}

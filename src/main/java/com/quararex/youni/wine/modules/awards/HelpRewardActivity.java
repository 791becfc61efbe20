/*
 * Hosts one reward fragment, tagged "help_reward_fragment", over the activity's content area and
 * routes activity events to it. onCreate turns the WineResource intent extra into the fragment's
 * arguments. Later callbacks look the fragment up by the same tag and forward password results,
 * cancelled results, back presses and verified balance text to it. Each resume either verifies
 * identity when a token exists or checks the wallet first, and onWalletReady then verifies.
 */
package com.quararex.youni.wine.modules.awards;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.wine.model.WineResource;

public class HelpRewardActivity extends CommonActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exit that never sets another result reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);	
		
		FragmentManager fragMgr = getSupportFragmentManager();
		// After recreation the fragment manager restores the tagged fragment itself, so returning
		// here avoids stacking a second copy.
		if (fragMgr.findFragmentByTag("help_reward_fragment") != null) {
			return;
		}
		
		WineResource wineResource = (WineResource)
				getIntent().getSerializableExtra("wineResource");
		// Without the resource there is nothing to show, so the activity closes at once.
		if(null == wineResource){
			finish();
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("rewardsRandom", wineResource.isPriceTypeFixed());
		bundle.putString("mResourceId",wineResource.resourceId);
		bundle.putString("mForwarderSdid",wineResource.forwarderSdid);
		bundle.putString("mForwardRewardTotal", String.valueOf(wineResource.totalPrice));
		bundle.putString("mForwardRewardPer", String.valueOf(wineResource.perForwardPrice));
		bundle.putString("mForwardRewardRest", String.valueOf(wineResource.restPrice));
		bundle.putBoolean("mIsPromoted", wineResource.isPromoted);
		// Float arithmetic truncated to int, e.g. restPrice 30 and totalPrice 120 give 30*100/120
		// = 25.
		bundle.putInt("percent",
				(int)(wineResource.restPrice*100.0F/wineResource.totalPrice));
		// Number of whole per-forward payouts the remaining amount covers, e.g. rest 30 and
		// per-forward 4 give 7.
		bundle.putInt("reward_times",
				(int)(wineResource.restPrice/wineResource.perForwardPrice));
		bundle.putString("position", wineResource.position);
		bundle.putInt("validTimeline", wineResource.validTimeline);
		
		HelpRewardFragment helpRewardFragment = HelpRewardFragment.newInstance(bundle);	
		
		FragmentTransaction ft = fragMgr.beginTransaction();
		ft.add(android.R.id.content, helpRewardFragment, "help_reward_fragment");
		ft.commit();	
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch(requestCode){
            // Request 102 returns the entered password, which the fragment submits; this branch
            // returns before reaching super.
            case 102:
            	String password = data.getStringExtra("password");
            	HelpRewardFragment fragment = (HelpRewardFragment) getSupportFragmentManager().findFragmentByTag("help_reward_fragment");
    			if (fragment != null) {
    				fragment.submitWithPassword(password);
    			}
            	
                return;
            }
        }else{
        	HelpRewardFragment fragment = (HelpRewardFragment) getSupportFragmentManager().findFragmentByTag("help_reward_fragment");
			if (fragment != null) {
				fragment.dismissProgress();
			}
        }
        // Results not handled above still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		switch (keyCode) {
		// Back is always consumed (returns true) and handed to the fragment; the activity itself
		// does not finish here.
		case KeyEvent.KEYCODE_BACK: {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag("help_reward_fragment");
			if (fragment != null) {
				((HelpRewardFragment) fragment).handleBack();
			}
			break;
		}
		default: {
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		}
		return ret;
	}
	
	@Override
	protected final void onVerified(String currency) {
		FragmentManager fm = getSupportFragmentManager();
		HelpRewardFragment fragment = (HelpRewardFragment) fm
				.findFragmentByTag("help_reward_fragment");
		if (fragment != null) {
			fragment.setBalanceText(currency);
		}
	}
	
	
	
	@Override
    protected void onResume() {
        super.onResume();

        // Without a token the wallet is checked first, and onWalletReady below then verifies
        // identity.
        if (DeviceInfo.getToken()) {
            this.verifyIdentity();
        } else {
            this.checkWalletStatus();
        }
    }	

	@Override
	protected final void onWalletReady() {
		super.onWalletReady();
		this.verifyIdentity();
	} 
	   
    
}

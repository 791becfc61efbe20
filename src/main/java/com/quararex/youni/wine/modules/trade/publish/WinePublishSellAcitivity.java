package com.quararex.youni.wine.modules.trade.publish;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

/**
 * Hosts WinePublishSellFragment, which sets the sale price of a post. "extra_price" and
 * "extra_quantity_limit" come in and go back as the result.
 */
public class WinePublishSellAcitivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("publish_sell_fragment") == null) {
			Fragment fragment = WinePublishSellFragment.newInstance(getIntent().getStringExtra("extra_price"),
					getIntent().getBooleanExtra("extra_quantity_limit", false));
			fm.beginTransaction().add(android.R.id.content, fragment, "publish_sell_fragment").commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the fragment, which asks before dropping an edit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Fragment f = getSupportFragmentManager().findFragmentByTag("publish_sell_fragment");
			if (f != null) {
				((WinePublishSellFragment) f).handleBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}

package com.quararex.qp.modules.home;

import android.os.Bundle;

import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.R;

/**
 * The wallet level page, opened from the level badge on the wallet home.
 */
public class QpLevelInfoActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the restored page is kept.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, QpLevelFragment.newInstance()).commit();
		}
	}
}

/*
 * Shows a guide screen whose back control closes it and whose main button opens YouniActivity
 * without finishing this screen first.
 */
package com.quararex.youni.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;

/**
 * 导引页
 */
public class GuideActivity extends CommonActivity{
	
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is this activity itself, kept so the click handler below can start the next
		// screen through it.
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_guide_to_verify);
		findViewById(R.id.sdk_back).setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.guide_to_qp_btn).setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(GuideActivity.this, YouniActivity.class);
				context.startActivity(i);
			}
		});
	}
	
}

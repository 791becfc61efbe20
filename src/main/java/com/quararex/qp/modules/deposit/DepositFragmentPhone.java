/*
 * Builds the point-card deposit entry screen by inflating its layout and wiring a long-press
 * listener on the coming-soon area and a click listener on the chat button.
 */
package com.quararex.qp.modules.deposit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.youni.R;

/**
 * @summary: 提现操作	点卡业务入口<br/>
 *           该类为 提现-点卡  模式入口界面
 */
public class DepositFragmentPhone extends DepositFragmentBase {
	
	private BaseActActivity activity;
	
	private LinearLayout comingSoonLayout;
	private Button chattingButton;
	
	/**
	 * @Summary:该方法用于初始化点卡提现的界面
	 * @param inflater
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a BaseActActivity for this cast to succeed.
		activity = (BaseActActivity)getActivity();
		View content = inflater.inflate(R.layout.qp_deposit_main_pos3, null);
		comingSoonLayout = (LinearLayout) content.findViewById(R.id.deposit_main_pos3_comingsoon);
		chattingButton = (Button) content.findViewById(R.id.deposit_main_pos3_gotochatting);
		
		/**
		 * @Summary:设置界面的长按事件的监听
		 */
		comingSoonLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, so Android goes on with its
				// normal handling of the event.
				return false;
			}
		});
		
		/**
		 * @Summary:设置界面的点击事件的监听
		 */
		chattingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
		
		return content;
	}
	
}

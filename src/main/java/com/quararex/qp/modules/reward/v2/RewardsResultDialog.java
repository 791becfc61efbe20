/*
 * Shows a dimmed dialog that summarizes a batch reward from its arguments: total count, success
 * count and amount. When every reward succeeded it shows one success line. Otherwise the
 * failed-count phrase is embedded in a longer text and colored red. The confirm button closes the
 * dialog and finishes the host activity.
 */
package com.quararex.qp.modules.reward.v2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararex.youni.R;

public class RewardsResultDialog extends DialogFragment implements OnClickListener{
	private TextView infoView;
	@Override
	public void onCreate(Bundle ele) {
		super.onCreate(ele);
		setStyle(STYLE_NO_TITLE, R.style.wine_dialog);
		// Back presses and outside touches cannot close it, so the confirm button is what ends it.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rewards_result_dialog, container, false);
		view.findViewById(R.id.confirm_btn).setOnClickListener(this);
		view.findViewById(R.id.goto_rewards_detail).setOnClickListener(this);
		
		infoView = (TextView) view.findViewById(R.id.rewards_result_info);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Window changes wait for onActivityCreated, when the dialog has a window; a dim amount of
		// 0.5 darkens the content behind it by half.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        Bundle arg = getArguments();
        
        // getInt gives 0 for a missing key, so with both counts absent they compare equal and take
        // the success branch.
        int totalNum = arg.getInt("total");
        int successNum = arg.getInt("success");
        String money = arg.getString("amount");
        
        if(totalNum == successNum){
        	infoView.setText(getString(R.string.qp_rewards_result_info_success, totalNum, money));
        }else{
        	// With total 5 and success 3, the failed phrase is built for 2 and then placed inside
        	// the full text.
        	String numDesc = getString(R.string.qp_rewards_result_fail_num, (totalNum - successNum));
        	String text = getString(R.string.qp_rewards_result_info_with_fail, totalNum, successNum, numDesc, money);
        	
        	// The span covers the first occurrence of the failed phrase; if that phrase has 4
        	// characters at index 10, characters 10 to 13 turn opaque red.
        	int start = text.indexOf(numDesc);
        	
        	SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        	ssb.setSpan(new ForegroundColorSpan(0xFFFF0000), start, start + numDesc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	
        	infoView.setText(ssb);
        }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.confirm_btn:
			dismiss();
			// Finishing the activity as well closes the whole reward result screen.
			getActivity().finish();
			break;
		case R.id.goto_rewards_detail:
			// the detail link triggers no action here
			getActivity();
			break;
		}
	}

}

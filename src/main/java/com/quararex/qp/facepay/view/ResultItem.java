package com.quararex.qp.facepay.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.facepay.FacePayUtils;
import com.quararex.qp.facepay.model.Payee;
import com.quararex.qp.modules.f2f.CircleImageView;
import com.quararex.qp.modules.f2f.model.ReceiptRecordBuilder;
import com.quararex.qp.modules.f2f.model.ReceiptType;

/**
 * One payee found nearby: avatar and name; tapping it opens the face-to-face payment to them.
 */
public class ResultItem extends LinearLayout implements View.OnClickListener {

	public interface ResultItemListener {
		void onItemLoaded();
	}

	private static final int FADE_MS = 300;

	private final CircleImageView avatar;
	private final TextView nameView;
	private Payee payee;
	private ResultItemListener listener;

	public ResultItem(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		float density = getResources().getDisplayMetrics().density;
		avatar = new CircleImageView(context, null);
		int size = (int) (64 * density);
		addView(avatar, new LayoutParams(size, size));
		nameView = new TextView(context);
		nameView.setGravity(Gravity.CENTER);
		nameView.setSingleLine(true);
		addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The result view passes the item size as the spec; the item takes exactly that square.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		int exact = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		super.onMeasure(exact, exact);
	}

	public final void bind(Payee payee) {
		this.payee = payee;
		nameView.setText(FacePayUtils.resolveDisplayName(payee.nickname, payee.phone));
		if (payee.url != null && payee.url.length() > 0) {
			avatar.loadUrl(payee.url);
		}
	}

	public final void setListener(ResultItemListener listener) {
		this.listener = listener;
	}

	/** Fades the item in, then tells the listener so the next one can follow. */
	public final void load() {
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(FADE_MS);
		startAnimation(fade);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onItemLoaded();
				}
			}
		}, FADE_MS);
	}

	@Override
	public void onClick(View v) {
		if (payee == null) {
			return;
		}
		FacePayUtils.openF2fPay(getContext(), new ReceiptRecordBuilder()
				.setNickname(nameView.getText().toString())
				.setPhone(payee.phone)
				.setAvatarUrl(payee.url)
				.setType(ReceiptType.NEAR)
				.build());
	}
}

/*
 * Overlay for choosing an amount by pressing. While it exists it acts as the host BaseActivity's
 * touch interceptor, registered in onCreate and cleared in onDestroy, where the CoinView is also
 * released. Moves pause or resume the CoinView depending on whether the finger is inside hitRect,
 * and the coin background marks a cancel area. Lifting over that area pops the overlay without a
 * value. Lifting anywhere else reports the coin count to the ProgressListener.
 */
package com.quararex.qp.modules.sendmoney;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.modules.commons.BaseActivity;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.widget.progress.ProgressListener;
import com.quararex.youni.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class QpPressInputMoneyView extends BaseFragment implements BaseActivity.TouchInterceptor {

	private View coinBg;
	private CoinView coinView;
	private View coinCancelBg;
	/**
	 * Screen bounds of coinBg, computed on the first touch after the view has a non-zero screen
	 * position.
	 */
	private Rect bgRect = null;
	/**
	 * Area where pressing keeps the coin counting. Only show sets it.
	 */
	private Rect hitRect = null;
	private ProgressListener listener;
	AtomicBoolean inBounds = new AtomicBoolean(false);

	public static void show(Rect hitRect, ProgressListener l, BaseActivity activity) {
		QpPressInputMoneyView fragment = new QpPressInputMoneyView();
		fragment.hitRect = hitRect;
		fragment.listener = l;
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(android.R.id.content, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseActivity) getActivity()).setTouchInterceptor(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.qp_fragment_press_pay, container, false);

		coinBg = root.findViewById(R.id.coin_bg);
		coinView = (CoinView) root.findViewById(R.id.coinView);
		coinView.setTag(this);
		coinCancelBg = root.findViewById(R.id.coin_cancel_bg);

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((BaseActivity) getActivity()).setTouchInterceptor(null);
		if (coinView != null) {
			coinView.setTag(null);
			coinView.release();
		}
	}

	@Override
	public final boolean onInterceptTouch(MotionEvent event) {
		// Every path through this method returns true. With no hitRect, a touch has no other
		// effect.
		if (hitRect == null)
			return true;

		if (bgRect == null) {
			int[] location = new int[2];
			coinBg.getLocationOnScreen(location);
			// a view that is not laid out yet reports (0, 0)
			if (location[0] != 0 || location[1] != 0) {
				bgRect = new Rect(location[0], location[1], location[0] + coinBg.getWidth(), location[1] + coinBg.getHeight());
				inBounds.set(true);
			}
			else {
				return true;
			}
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();
		// Up over the coin background cancels and up elsewhere commits. A move over the background
		// shows the delete background, a move inside hitRect resumes counting, and a move
		// elsewhere pauses it.
		if (action == MotionEvent.ACTION_UP) {
			if (bgRect.contains(x, y)) {
				getFragmentManager().popBackStack();
			} else {
				commitAmount();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (bgRect.contains(x, y)) {
				coinBg.setBackgroundResource(R.drawable.qp_wzf_bg_del_2);
			} else if (hitRect.contains(x, y)) {
				coinBg.setBackgroundResource(R.drawable.qp_wzf_bg);
				coinView.setPaused(false);
			} else {
				coinBg.setBackgroundResource(R.drawable.qp_wzf_bg_del_1);
				coinView.setPaused(true);
			}
		}

		return true;
	}

	/**
	 * Posts commitAmount to coinBg's message queue so it runs later on the UI thread. Before
	 * onCreateView has set coinBg, this does nothing.
	 */
	public final void commitAmountAsync() {
		if (coinBg != null) {
			coinBg.post(new Runnable() {
				@Override
				public final void run() {
					commitAmount();
				}
			});
		}
	}

	private void commitAmount() {
		coinView.setPaused(true);
		if (listener != null) {
			double v = coinView.getCoinCount();
			// Amounts below 0.01 are raised to it, so a count of 0.004 reports 0.01. The overlay
			// is popped whether or not a listener is set.
			if (v < 0.01) {
				v = 0.01;
			}
			listener.onProgress(v);
		}
		getFragmentManager().popBackStack();
	}

}

/*
 * Builds the password panel. onCreateView inflates the layout, fills three containers from the
 * given ItemLayout lists, and listens on the lock pattern view. A completed pattern is encoded
 * into a password string and handed to the PasswordCallback unless the panel is locked. Callers
 * set and clear the locked flag through setLocked, and the same flag decides whether obtain reuses
 * the cached instance.
 */
package com.quararex.qp.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v3.widget.lockPattern.LockPatternView;
import android.graphics.Point;
import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Password panel: shows business hints, action hints and other mentions, and
 * takes the password from a lock pattern view.
 */
public class QpPasswordFragment extends BaseFragment implements
		LockPatternView.PatternListener {

	/**
	 * obtain reuses this only while it is non-null and unlocked.
	 */
	private static QpPasswordFragment cachedInstance;

	public interface PasswordCallback {
		public void onPasswordReady(String pwd,QpPasswordFragment frag);
	}

	/**
	 * These assignments run after the field initializers, so lists passed as null replace the
	 * empty defaults.
	 */
	private QpPasswordFragment(PasswordCallback callback, String tip, List<ItemLayout> bizHints, List<ItemLayout> otherMentions, List<ItemLayout> defaultActionHints) {
		this.callback = callback;

		this.bizHints = bizHints;
		this.defaultActionHints = defaultActionHints;
		this.otherMentions = otherMentions;
		this.tip = tip;
	}

	public final boolean isLocked() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public static QpPasswordFragment obtain(PasswordCallback callback, String tip, List<ItemLayout> bizHints, List<ItemLayout> otherMentions, List<ItemLayout> defaultActionHints) {
		// A cached unlocked instance is returned as it is, and the arguments of this call are not
		// applied to it.
		if (cachedInstance != null && !cachedInstance.locked) {
			return cachedInstance;
		} else {
			return new QpPasswordFragment(callback, tip, bizHints, otherMentions, defaultActionHints);
		}
	}

	private List<ItemLayout> bizHints = new ArrayList<ItemLayout>();
	private List<ItemLayout> defaultActionHints = new ArrayList<ItemLayout>();
	private List<ItemLayout> otherMentions = new ArrayList<ItemLayout>();

	private String tip;

	private PasswordCallback callback;
	private String password;
	private boolean locked;
	
	protected LinearLayout bizHintsLayout;
	public LinearLayout defaultActionLayout;
	protected LinearLayout otherMentionLayout;
	
	/**
	 * Public no-argument constructor, which Android needs to re-create a fragment. An instance
	 * made this way has empty hint lists and no callback, so patterns are encoded but not
	 * delivered.
	 */
	public QpPasswordFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.qp_pwd_v2_fragment, container, false);

		// from views
		bizHintsLayout = (LinearLayout) v
				.findViewById(R.id.qp_c2c_biz_hints_layout);
		
		defaultActionLayout = (LinearLayout) v
				.findViewById(R.id.qp_c2c_default_action_hints_layout);
		
		otherMentionLayout = (LinearLayout) v
				.findViewById(R.id.qp_c2c_other_mention);

		setTitleText(v, tip);

		// Cleared before the size check, so an empty or null hint list leaves the container blank.
		defaultActionLayout.removeAllViews();
		if (defaultActionHints != null && defaultActionHints.size() > 0) {
			fillLayout(defaultActionHints, defaultActionLayout);
		}

		if (bizHints != null && bizHints.size() > 0) {
			fillLayout(bizHints, bizHintsLayout);
		}

		fillLayout(otherMentions, otherMentionLayout);

		lockPatternView = (LockPatternView) v
				.findViewById(R.id.qp_c2c_pwd_lock_view);

		lockPatternView.setOnPatternListener(this);
		return v;
	}

	private static void fillLayout(List<ItemLayout> layouts, LinearLayout llayout) {
		// Both removal calls run so the container holds only the given items after each fill.
		llayout.removeAllViews();
		llayout.removeAllViewsInLayout();
		for (ItemLayout ilayout : layouts) {
			LinearLayout.LayoutParams params = ilayout.getLayoutParams();
			View v = ilayout.getView();

			//remove from parent
			ViewParent parent = v.getParent();
			if (parent != null) {
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(v);
				}
			}

			// Uses the item's own layout params when it has them, and otherwise the container's
			// defaults.
			if (params != null) {
				llayout.addView(v, params);
			} else {
				llayout.addView(v);
			}
		}
	}

	private LockPatternView lockPatternView;

	@Override
	public final void onPatternDetected(List<Point> pattern) {
		// Patterns drawn while locked are ignored; this method does not set the lock itself.
		if (!locked) {
			password = DeviceInfo.encodePattern(pattern);
			lockPatternView.setOnClickListener(null);
			if (callback != null) {
				callback.onPasswordReady(password, this);
			}
		}
	}
}

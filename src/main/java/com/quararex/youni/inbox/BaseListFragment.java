/*
 * Support ListFragment that holds its host activity in context while attached and clears it on
 * detach, so the activity is not retained.
 */
package com.quararex.youni.inbox;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ListFragment;

public class BaseListFragment extends ListFragment{
	protected Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}
}

/*
 * Asks the user why they are uninstalling, showing the texts of a string array resource as
 * checkbox rows. The code expects each checkbox tag to be that reason's index as a string.
 * onCheckedChanged keeps checkedReasons in step with the boxes. Submit joins the chosen reason
 * texts, saves them under the preference key unstall_reasons, starts a ReasonSubmitTask, and
 * closes both this screen and the referenced YouniActivity. Submitting with nothing checked only
 * shows a warning toast.
 */
package com.quararex.youni.activities;

import android.app.ListActivity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.util.Preferences;
import com.quararex.youni.util.ReasonSubmitTask;

import java.util.HashMap;
import java.util.Iterator;

public class UninstallWarningActivity extends ListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private Button submitButton;
	private Button cancelButton;
	/**
	 * Kept open until onDestroy because onClick reads reason texts from it by index; it is
	 * recycled there.
	 */
	private TypedArray reasons;
	HashMap reasonMap;
	/**
	 * Keys are the tags of currently checked boxes. Unchecking removes the key, so the map never
	 * holds an unchecked reason.
	 */
	private HashMap checkedReasons;

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		String key = (String) button.getTag();
		if (isChecked)
			checkedReasons.put(key, isChecked); else
			checkedReasons.remove(key);
	}

	public void onClick(View v) {
		if(v.getId() == submitButton.getId())
		{
			StringBuffer s = new StringBuffer();
			String key;
			// The append sits in the loop's update clause, so it runs after each key is read. With
			// tags "0" and "2" checked, the buffer becomes the first and third reason texts, each
			// followed by "|", in HashMap iteration order, which is not fixed.
			for (Iterator iterator = checkedReasons.keySet().iterator(); iterator.hasNext(); s.append(reasons.getString(Integer.parseInt(key))).append("|"))
				key = (String) iterator.next();

			if (s.length() == 0)
			{
				Toast.makeText(this, R.string.uninstall_submit_warning, Toast.LENGTH_SHORT).show();
			} else
			{
				Preferences.saveString(this, "unstall_reasons", s.toString());
				(new ReasonSubmitTask(this)).execute(new Void[0]);
				finish();
				// The owning YouniActivity is also finished, but only when activityRef is set and
				// still returns an activity.
				if (YouniActivity.activityRef != null && YouniActivity.activityRef.get() != null)
					YouniActivity.activityRef.get().finish();
			}
		} else
		if (v.getId() == cancelButton.getId())
			finish();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstallwarning);
		reasons = getResources().obtainTypedArray(R.array.uninstall_reasons);
		String reasonsName[] = new String[reasons.length()];
		for (int i = 0; i < reasons.length(); i++)
		{
			reasonsName[i] = reasons.getString(i);
		}
		ReasonAdapter reasonAdapter = new ReasonAdapter(this, this, reasonsName);
		getListView().setAdapter(reasonAdapter);
		submitButton = (Button)findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		reasonMap = new HashMap();
		checkedReasons = new HashMap();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		if (reasons != null)
			reasons.recycle();
	}

	/**
	 * Tapping anywhere on the row flips its checkbox, the same as tapping the box itself.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		CheckBox cb = (CheckBox)v.findViewById(R.id.uninstall_reason_checkbox);
		boolean cbChecked = cb.isChecked();
		cb.setChecked(!cbChecked);
	}
}

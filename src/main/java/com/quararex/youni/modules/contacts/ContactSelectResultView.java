/*
 * Footer bar of a contact picker. bind looks up a save button, a count label and a strip of chosen
 * contacts, and setSelectedContacts then refreshes all three from a RecipientList. The save button
 * is enabled only while at least one recipient is selected. The label shows that count against an
 * optional maximum. bind must run before setSelectedContacts, since the child views are only found
 * in bind.
 */
package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.newchat.RecipientList;
import com.quararex.youni.modules.newchat.SelectedContactView;

public class ContactSelectResultView extends LinearLayout {
	
	private View saveButton;
	private TextView countView;
	private SelectedContactView selectedView;
	private boolean selectedVisible = true ;
	
	public ContactSelectResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Turns the selected strip off for the rest of this view's life; if this runs before bind,
	 * bind does the hiding and also centers the contents horizontally.
	 */
	public final void hideSelectedView(boolean hide) {
		selectedVisible = false ;
		if (selectedView != null) {
			if (!selectedVisible) {
				selectedView.setVisibility(View.GONE);
			}
		}
	}

    public final void bind(final ContactPhotoLoader avatarLoader,
    		SelectedContactView.OnContactClickListener listener,
    		OnClickListener saveBtnListener, int maxCount) {
    	saveButton = findViewById(R.id.saveBtn);
    	countView = (TextView) findViewById(R.id.countTv);
		setSaveButtonEnabled(false);
    	selectedView = (SelectedContactView) findViewById(R.id.selectedView);
    	if (!selectedVisible) {
    		setGravity(Gravity.CENTER_HORIZONTAL);
    		selectedView.setVisibility(View.GONE);
    	}
    	if (selectedVisible) {
	        selectedView.setAvatarLoader(avatarLoader);
	        selectedView.setOnContactClickListener(listener);
    	}
        saveButton.setOnClickListener(saveBtnListener);
		this.maxCount = maxCount;
        updateCount(0);
    }
    
    private void setSaveButtonEnabled(boolean enabled) {
    	saveButton.setEnabled(enabled);
    }
    
    private int maxCount = 0;
    /**
     * With maxCount 5 and 2 picked the label reads "(2/5)"; a maxCount of 0 or less drops the
     * limit, giving "(2)".
     */
    private void updateCount(int count) {
		if (maxCount > 0) {
			countView.setText("(" + count + "/" + maxCount + ")");
		} else {
			countView.setText("(" + count + ")");
		}
    }
    
	public final void setSelectedContacts(RecipientList rl) {
		int count = rl.size();
		if (count == 0) {
			setSaveButtonEnabled(false);
		} else {
			setSaveButtonEnabled(true);
		}
		updateCount(count);
		if (selectedVisible) {
			selectedView.setRecipients(rl);
		}
	}

	
}

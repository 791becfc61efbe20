/*
 * Compound view showing one person's avatar, name and phone, inflated into itself from
 * f2f_user_info_layout; bindPerson fills it from a ReceiptRecord.
 */
package com.quararex.qp.modules.f2f;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.youni.R;
import com.quararex.youni.main.imageloader.ContactImageView;
import com.quararex.youni.modules.PersonInfoManager;

public class PersonView extends LinearLayout {

	private ContactImageView avatarView;

	private TextView nameView;

	private TextView phoneView;

	public PersonView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);

		setOrientation(LinearLayout.VERTICAL);

		// Passing this as root attaches the inflated layout to this LinearLayout, so rootView is
		// this view and the lookups below search its children.
		View rootView = View.inflate(getContext(), R.layout.f2f_user_info_layout, this);

		this.avatarView = ((ContactImageView) rootView.findViewById(R.id.avatar_img));
		this.nameView = ((TextView) rootView.findViewById(R.id.name));
		this.phoneView = ((TextView) rootView.findViewById(R.id.phone_number));
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Picks the avatar in order: the avatar URL, then a contact id above zero with the default
	 * portrait, then the cached own photo if the phone is the user's own number; otherwise the
	 * avatar is left as it was.
	 */
	public final void bindPerson(ReceiptRecord paramReceiptRecord) {
		if (!TextUtils.isEmpty(paramReceiptRecord.avatarUrl)) {
			this.avatarView.loadImageUrl(paramReceiptRecord.avatarUrl);
		} else if (paramReceiptRecord.id > 0L) {
			avatarView.loadPhoto(paramReceiptRecord.id, R.drawable.default_portrait);
		}else {
			if (SendMoneyHelper.getSelfMobileNumber().equals(paramReceiptRecord.phone)) {
				avatarView.setImageBitmap(PersonInfoManager.getCachedPhoto(true));
			}
		}
		nameView.setText(paramReceiptRecord.name);

		// The phone TextView's display goes through a PhoneMaskTransformation built from the
		// record's phone, while the name is set directly.
		this.phoneView.setTransformationMethod(new PhoneMaskTransformation(paramReceiptRecord.phone));
	}

}

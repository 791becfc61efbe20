/*
 * Shows one payer or payee card from a ReceiptRecord. The constructor inflates the layout into
 * this view and looks up its child views. bind then fills in the avatar, name, masked phone,
 * amount and pay time from the record, and can be called again to reuse the card.
 */
package com.quararex.qp.modules.f2f;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.facepay.view.DashLineStyler;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.youni.R;
import com.quararex.youni.main.imageloader.ContactImageView;
import com.quararex.youni.modules.PersonInfoManager;

/**
 * 收款人信息展示卡片
 */
public class ReceiptPersonView extends LinearLayout {
	private ContactImageView avatarView;
	private TextView nameView;
	private TextView phoneView;
	private TextView amountView;
	private TextView payTimeView;
	public ReceiptPersonView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Inflation attaches the layout to this view, so it must happen before the findViewById
        // calls below.
        View.inflate(getContext(), R.layout.f2f_receipt_user_info, this);
        DashLineStyler.style(findViewById(R.id.dash_line));
        
        avatarView = (ContactImageView) findViewById(R.id.avatar_img);
        nameView = (TextView) findViewById(R.id.name);
        phoneView = (TextView) findViewById(R.id.phone_number);
        amountView = (TextView) findViewById(R.id.amountTv);
        payTimeView = (TextView) findViewById(R.id.paytimeTv);
	}
	/**
	 * 显示用户信息
	 * @param user 用户可见信息描述
	 */
	public final void bind(ReceiptRecord user){
        // The avatar source is picked in order: the image URL, then a photo by contact id when id
        // is positive (ReceiptRecordBuilder defaults it to -1), then the cached own photo when the
        // phone is the user's own number. If none match, the image from an earlier bind stays.
        if (!TextUtils.isEmpty(user.avatarUrl)) {
            avatarView.loadImageUrl(user.avatarUrl);
        } else if (user.id > 0) {
            avatarView.loadPhoto(user.id, R.drawable.default_portrait);
        } else {
            if (SendMoneyHelper.getSelfMobileNumber().equals(user.phone)) {
                Bitmap selfPhoto = PersonInfoManager.getCachedPhoto(true);
                avatarView.setImageBitmap(selfPhoto);
            }
        }
        
        nameView.setText(user.name);
        // The phone text is never set directly; the transformation alone supplies what is shown.
        phoneView.setTransformationMethod(new PhoneMaskTransformation(user.phone));
        amountView.setText(user.amount);
        payTimeView.setText(user.payTime);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}

package com.quararex.youni.main.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.wine.imageloader.BaseLazyLoadImageView;
import com.quararex.youni.wine.imageloader.ContactImageRegistry;

/**
 * A contact's portrait, loaded through the image loader from photo://contact/ID (or from an
 * image url); a fixed picture stands in until it is there and when there is none.
 */
public class ContactImageView extends BaseLazyLoadImageView {
	private int placeholderResId = R.drawable.default_portrait;

	public ContactImageView(Context context) {
		super(context);
	}

	public ContactImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void showPlaceholder() {
		showResource(placeholderResId, null);
	}

	@Override
	public boolean offerBitmap(Bitmap bitmap, String url) {
		if (url.equals(pendingUrl)) {
			showBitmap(bitmap, url);
			return true;
		}
		return false;
	}

	/** The photo of the contact id; defaultResId until it is loaded and when there is none. */
	public void loadPhoto(long contactId, int defaultResId) {
		placeholderResId = defaultResId;
		if (contactId == 0) {
			setPortraitResource(defaultResId);
			return;
		}
		String url = "photo://contact/" + contactId;
		ContactImageRegistry.getInstance().register(url, this);
		loadUrl(url);
	}

	/** The photo of the contact that has the number, else defaultResId. */
	public void loadByNumber(String number, int defaultResId) {
		ContactFinder.ContactInfo2 info = TextUtils.isEmpty(number) ? null : ContactFinder.findContact(number);
		if (info != null && info.id != 0) {
			loadPhoto(info.id, defaultResId);
		} else {
			setPortraitResource(defaultResId);
		}
	}

	public void setPhone(String number) {
		loadByNumber(number, R.drawable.default_portrait);
	}

	public void loadImageUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			setPortraitResource(placeholderResId);
		} else {
			loadUrl(url);
		}
	}

	/** A fixed picture; a load still under way no longer replaces it. */
	public void setPortraitResource(int resId) {
		pendingUrl = null;
		showResource(resId, null);
	}
}

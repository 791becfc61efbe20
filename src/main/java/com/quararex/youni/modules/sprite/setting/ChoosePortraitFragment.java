/*
 * Lets the user replace a contact's portrait with a picked and cropped image, or keep a text
 * initial, and returns the choice to the calling activity. The arguments carry the contact id,
 * name, an optional photo path and an auto-choose flag, and invalid ones end the activity early.
 * The view shows either the decoded photo or an initial button. A crop result in onActivityResult
 * replaces the preview and marks the photo as changed. Confirming returns the portrait bitmap or a
 * snapshot of the initial text, and when the photo changed, it first rewrites the contact's photo
 * row in the contacts provider.
 */
package com.quararex.youni.modules.sprite.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.inbox.BaseFragment;
import com.quararex.youni.modules.sprite.desktop.SpriteBitmaps;
import com.quararex.youni.modules.sprite.widget.ActionKnownImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ChoosePortraitFragment extends BaseFragment {
	
	/**
	 * Copies all intent extras into the arguments, so the PARAM_ keys read in onCreate must be on
	 * the intent that started the activity.
	 */
	static ChoosePortraitFragment newInstance(Intent intent) {
		ChoosePortraitFragment fragment = new ChoosePortraitFragment();
		fragment.setArguments(intent.getExtras());
		return fragment;
	}
	
	private long contactId;
	private String contactName;
	private String photoPath;
	private boolean autoChoose;
	/**
	 * Set only after a successful crop result, which also sets portraitBitmap; saveResultAndFinish
	 * relies on this when it compresses portraitBitmap.
	 */
	private boolean photoChanged;
	private ImageButton portraitButton;
	private TextView initialText;
	private Button initialButton;
	private ContactPhotoLoader avatarLoader;
	/**
	 * Unrounded bitmap last given to showPortrait; this, not the rounded copy on screen, is what
	 * gets returned and stored.
	 */
	private Bitmap portraitBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing id reads as 0 and a missing name as null, and either one finishes the activity
		// below.
		contactId = getArguments().getLong("PARAM_CONTACT_ID", 0l);
		contactName = getArguments().getString("PARAM_CONTACT_NAME");
		photoPath = getArguments().getString("PARAM_CONTACT_PHOTO_PATH");
		autoChoose = getArguments().getBoolean("PARAM_AUTO_CHOOSE");
		
		if (contactId != 0l && contactName != null) {
			// With autoChoose the picker opens at once, and a cancelled pick then finishes the
			// activity in onActivityResult.
			if (autoChoose) {
				pickFromGallery();
			}
			
			avatarLoader = new ContactPhotoLoader(context, 0);
		} else {
			getActivity().finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (avatarLoader != null) {
			avatarLoader.release();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are still inflated after onCreate has finished the activity, so the argument
		// check is repeated here before the fields are used.
		if (contactId == 0l || contactName == null) {
			return;
		}
		
		initialText.setText(getInitial());
		
		// 预览大头像以及初始属性
		if (!TextUtils.isEmpty(photoPath)) {
			final Bitmap portrait = BitmapFactory.decodeFile(photoPath);
			initialButton.setVisibility(View.GONE);
			showPortrait(portrait, false);
		} else {
			initialButton.setText(getInitial());
			Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			anim.setDuration(300);
			initialButton.setAnimation(anim);
			initialButton.setVisibility(View.VISIBLE);
		}
		
		if (TextUtils.isEmpty(photoPath)) {
			// no portrait photo, load desktop portrait asynchronously
			ActionKnownImageView drawableHolder = new ActionKnownImageView(context);
			drawableHolder.setDrawableSetListener(new ActionKnownImageView.DrawableSetListener() {
				@Override
				public final void onDrawableSet() {
					// Runs once the loader has put a drawable on the holder view. The bitmap is
					// then read again through the setting package's loadPhoto and faded in.
					final Bitmap b = com.quararex.youni.modules.sprite.setting.ContactPhotoLoader.loadPhoto(context, contactId);
					if (b != null) {
						showPortrait(b, true);
					}
				}
			});
			avatarLoader.setPhoto(drawableHolder, contactId, R.drawable.circle_text_bg);
		}
	}
	
	/**
	 * Displays a rounded copy, with a 300 ms fade when animated; the button stays visible
	 * afterwards.
	 */
	private void showPortrait(Bitmap b, boolean withAnimation) {
		portraitBitmap = b;
		b = SpriteBitmaps.roundBitmap(b);
		portraitButton.setImageBitmap(b);
		if (withAnimation) {
			Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			anim.setDuration(300);
			portraitButton.setAnimation(anim);
		}
		portraitButton.setVisibility(View.VISIBLE);
	}
	
	private String getInitial() {
		// Returns the last character of the name; for example, "Anna" gives "a". The name must be
		// non-empty, because the onCreate check only excludes null.
		return Character.toString(contactName.charAt(contactName.length() - 1));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_portrait, container, false);
		initialText = (TextView) view.findViewById(R.id.text_for_bitmap);
		initialButton = (Button) view.findViewById(R.id.btn_from_gallery);
		portraitButton = (ImageButton) view.findViewById(R.id.image_portrait);
		return view;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		case R.id.btn_from_gallery:
		case R.id.btn_camera:
		// The gallery, camera and portrait clicks all open the same picker.
		case R.id.image_portrait:
			pickFromGallery();
			break;
		case R.id.btn_sure: {
			// 将TextView转换成Bitmap
			if (portraitBitmap != null) {
				saveResultAndFinish(portraitBitmap, true);
			} else {
				// With no chosen photo, the initial text view is rendered through its drawing
				// cache and copied, and the copy is returned with is_bitmap false.
				View tv = getView().findViewById(R.id.text_for_bitmap);
				tv.setDrawingCacheEnabled(true);
				// 提高绘图质量
				tv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH); 
				Bitmap viewBitmap = tv.getDrawingCache(); 
				// 拷贝图像数据，防止回收
				Bitmap bitmap = Bitmap.createBitmap(viewBitmap); 
				tv.setDrawingCacheEnabled(false);
				// 回收绘图缓存
				viewBitmap.recycle();
				saveResultAndFinish(bitmap, false);
			}
			break;
		}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick in auto-choose mode finishes the activity; otherwise the
		// current preview stays.
		if (resultCode != Activity.RESULT_OK) {
			if (autoChoose) {
				getActivity().finish();
			}
			return;
		}
		switch (requestCode) {
		// Request code 0 is the one pickFromGallery uses. The cropped image arrives as a Bitmap in
		// the "data" extra because return-data is requested.
		case 0:
		case 1: {
			final Bitmap bitmap = data.getParcelableExtra("data");
			if (bitmap == null) {
				break;
			}
			photoChanged = true;
			showPortrait(bitmap, false);
		}
		}
	}
	
	private void saveResultAndFinish(Bitmap bitmap, boolean isBitmap) {
		// The result carries the bitmap, whether it is a real photo, and the name's initial.
		Intent intent = new Intent();
		intent.putExtra("data", bitmap);
		intent.putExtra("is_bitmap", isBitmap);
		intent.putExtra("name", getInitial());
		
		if (photoChanged) {
			// delete original photo
			ContentResolver resolver = context.getContentResolver();
			// Removes every photo row of the contact before the insert below, so only the photo
			// written here remains from this step.
			resolver.delete(ContactsContract.Data.CONTENT_URI,
					ContactsContract.CommonDataKinds.Photo.CONTACT_ID + "=? AND " +
							ContactsContract.Data.MIMETYPE + "=?",
							new String[] { String.valueOf(contactId),
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
			
			// get raw contact ID
			long rawContactId = 0l;
			// Only the first matching raw contact gets the new photo. When none is found,
			// rawContactId stays 0 and nothing is inserted.
			Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
					ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
			try {
				if (c != null && c.moveToFirst()) {
					rawContactId = c.getLong(0);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			
			// save photo data
			if (rawContactId != 0) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// portraitBitmap is stored as a JPEG at quality 100 in the PHOTO column.
				portraitBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				byte[] photoData = os .toByteArray();
				values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData);
				resolver.insert(ContactsContract.Data.CONTENT_URI, values);
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The result is set before finish so that the caller receives it.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	/**
	 * Asks any GET_CONTENT image handler for a 1:1 crop scaled to 120 by 120 pixels and returned
	 * inline, under request code 0. When no handler exists, a toast is shown instead.
	 */
	private void pickFromGallery() {
		try {
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 120);
			intent.putExtra("outputY", 120);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 0);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "Can't open gallery", Toast.LENGTH_LONG).show();
		}
	}
}

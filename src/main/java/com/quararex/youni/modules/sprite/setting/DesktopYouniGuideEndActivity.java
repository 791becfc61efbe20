/*
 * Final step of the desktop sprite setup: it shows the chosen recipient's portrait or name
 * initial, and on each pause it writes the sprite image and starts SpriteService. A Recipients
 * parcelable in the extras is required; otherwise the activity finishes at once. showSprite saves
 * the original portrait file, stores the contact at index 0 in SpriteSettings and remembers the
 * file path for onPause. When no photo exists, onPause builds and saves a text portrait instead.
 */
package com.quararex.youni.modules.sprite.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.modules.sprite.desktop.SpriteBitmaps;
import com.quararex.youni.modules.sprite.desktop.SpriteService;
import com.quararex.youni.modules.sprite.widget.ActionKnownImageView;
import com.quararex.youni.stats.EventLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DesktopYouniGuideEndActivity extends Activity {
	
	private Recipients recipient;
	private ContactPhotoLoader avatarLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desktop_youni_guide_finish);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
			return;
		}
		
		avatarLoader = new ContactPhotoLoader(this, R.drawable.circle_text_bg);
		// Without extras or a recipient, the activity finishes before recipient is set.
		final Recipients r = bundle.getParcelable("PARAM_RECIPIENT");
		if (r == null) {
			finish();
			return;
		}
		
		this.recipient = r;
		Bitmap b = com.quararex.youni.modules.sprite.setting.ContactPhotoLoader.loadPhoto(this, r.getContactId());
		if (b != null) {
			// show sprite
			showSprite(b);
		} else {
			// The initial is the last character of the display name and is shown in both the
			// person slot and the preview circle.
			hasPortrait = false;
			// show text initial
			final TextView initial0 = (TextView) findViewById(R.id.text_person_0);
			TextView initialPreview = (TextView) findViewById(R.id.circle_text_preview);
			final String name = r.getDisplayName();
			final String initial = Character.toString(name.charAt(name.length() - 1));
			initial0.setText(initial);
			initialPreview.setText(initial);
			
			// load portrait
			ActionKnownImageView drawableHolder = new ActionKnownImageView(this);
			// When the loader sets a drawable, the photo is read again, and if one is found it
			// replaces the initial through showSprite.
			drawableHolder.setDrawableSetListener(new ActionKnownImageView.DrawableSetListener() {
				@Override
				public final void onDrawableSet() {
					Bitmap b = com.quararex.youni.modules.sprite.setting.ContactPhotoLoader.loadPhoto(DesktopYouniGuideEndActivity.this, r.getContactId());
					if (b != null) {
						showSprite(b);
						initial0.setVisibility(View.INVISIBLE); // INVISIBLE防止布局变化
					}
				}
			});
			avatarLoader.setPhoto(drawableHolder, r.getContactId(), 0);
		}

		// show name
		TextView personName = (TextView) findViewById(R.id.person_name);
		personName.setText(r.getDisplayName());
		
		// 统计联系人数量
		EventLogger.logEvent(this, "desktop_youni_contact_count", "1");
		// 统计联系人手机号
		EventLogger.logEvent(this, "desktop_youni_contact_phone_numbers", recipient.getNumber());
	}
	
	private boolean hasPortrait;
	/**
	 * Absolute path of the saved portrait; onPause writes the sprite image next to it.
	 */
	private String spritePath;
	/**
	 * Shows a resized copy in both image views, while the unresized original is saved and
	 * registered.
	 */
	final void showSprite(Bitmap src) {
		hasPortrait = true;
		// 调整头像，放到大头像预览框内
		Bitmap resized = BitmapResizer.resize(src);
		((ImageView) findViewById(R.id.image_dest)).setImageBitmap(resized);
		((ImageView) findViewById(R.id.image_person_0)).setImageBitmap(resized);
		
		// 保存原头像
		File file = PortraitFileSaver.saveToDesktopDir(src);
		// 存放到检索表, index为0
		SpriteSettings.saveContact(this,
				0,
				this.recipient.getNumber(),
				this.recipient.getDisplayName(),
				this.recipient.getContactId(),
				file.getAbsolutePath());
		spritePath = file.getAbsolutePath();
	}
	
	@Override
	protected void onPause() {
		// Runs on every pause, so the files, the index-0 entry and the service start are all
		// redone each time, with the photo loaded afresh.
		Bitmap src = com.quararex.youni.modules.sprite.setting.ContactPhotoLoader.loadPhoto(getApplicationContext(), recipient.getContactId());
		if (src != null) {
			Bitmap original = src;
			src = SpriteBitmaps.addCircleShadow(getApplicationContext(), original);
			// The plain source is recycled once the shadowed copy exists; only the copy is written
			// below.
			original.recycle();
		} else {
			final String name = recipient.getDisplayName();
			// 生成可用作文件名的联系人名称
			final String safeName = DisplayUtils.toSafeFileName(name);
			// A text bitmap built from the file-safe name is saved as the portrait, which gives
			// spritePath a value when showSprite never ran.
			Bitmap b = SpriteBitmaps.createLargeTextBitmap(this, safeName);
			// 保存文字头像
			File file = PortraitFileSaver.saveToDesktopDir(b);
			this.spritePath = file.getAbsolutePath();
			// 存放到检索表，index为0
			SpriteSettings.saveContact(this,
					0,
					this.recipient.getNumber(),
					name,
					this.recipient.getContactId(),
					file.getAbsolutePath());
			
			// The sprite file uses a second bitmap with a text background, not the one saved
			// above.
			src = SpriteBitmaps.createTextBackgroundBitmap(getApplicationContext(), safeName);
		}
		// 保存PNG格式到.sprite文件
		FileOutputStream out = null;
		try {
			// For a spritePath P, the sprite goes to P + ".sprite" as a PNG at quality 100. An
			// unopenable path only prints the stack trace, and the service still starts.
			out = new FileOutputStream(this.spritePath + ".sprite");
			src.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 保存精灵显示状态
		SpriteSettings.setSpriteShowing(this, true);
		// 启动精灵
		startService(new Intent(this, SpriteService.class));
		super.onPause();
	}
	
	/**
	 * Every click shows the finish toast and ends the setup; finishing goes through onPause, where
	 * the sprite is written.
	 */
	public void onClick(View v) {
		Toast.makeText(this, R.string.desktop_youni_setup_finish, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
		// avatarLoader stays null when onCreate finished early for missing extras.
		if (avatarLoader != null) {
			avatarLoader.release();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}
}

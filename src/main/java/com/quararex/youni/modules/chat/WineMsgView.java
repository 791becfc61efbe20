/*
 * Chat row for a wine-type message that shows an optional thumbnail and a snippet of the body.
 * onFinishInflate must run before bind to look up the child views, and bind must run before a
 * click because onClick reads the stored message. A tap checks account state in order and opens
 * registration, login, the setup guide or the notification detail; messages without a resource id
 * get the context menu instead.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.upload.AttachmentDownloader;
import com.quararex.youni.attachment.AttachmentThumbnailLoader.ThumbnailCallback;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.guide.WineGuideActivity;
import com.quararex.youni.wine.modules.notification.NotificationHelper;

public class WineMsgView extends RelativeLayout implements View.OnClickListener,
		View.OnLongClickListener {

	ImageView image;

	TextView contentText;

	MessageItem message;

	float density;

	View container;

	public WineMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		density = getResources().getDisplayMetrics().density;
		container = findViewById(R.id.wine_container);
		image = (ImageView) findViewById(R.id.wine_image);
		contentText = (TextView) findViewById(R.id.wine_content);

	}

	/**
	 * Clears the image first so a reused row never shows the previous thumbnail. A bitmap returned
	 * at once by display is used immediately, and the callback sets one that arrives later; both
	 * paths skip null or recycled bitmaps.
	 */
	public final void bind(MessageItem item) {
		setVisibility(View.VISIBLE);
		image.setImageBitmap(null);
		if (item.getAttachmentData() != null) {
			Bitmap bitmap = item.getAttachmentData().display(image,
					new ThumbnailCallback() {

						@Override
						public void onLoaded(Bitmap bitmap) {
							if (bitmap != null && !bitmap.isRecycled()) {
								image.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null && !bitmap.isRecycled()) {
				image.setImageBitmap(bitmap);
			}
		} else {
			// With no attachment data, a download is queued only when a label exists and the
			// subject equals one of the two fixed values.
			if (item.getSubject() != null&&item.getAttachmentLabel()!=null) {
				String param = item.getSubject();
				if (param.equals("121212")||param.equals("111111")) {
					AttachmentDownloader.getInstance().enqueueDownload(
							item.getAttachmentLabel(), item.getMessageId(),
							7,
							ChatHelper.getSecondaryGestureHandler());
				}
			}
		}

		message = item;
		String title = item.getDisplayBody();
		// An empty body falls back to a default text: type 2 gets the image text, type 3 the video
		// text, and any other type the generic title.
		if (TextUtils.isEmpty(title)) {
			switch (item.attachmentInfo.type) {
			case 2:
				title = getResources().getString(
						R.string.wine_msg_body_default_image);
				break;
			case 3:
				title = getResources().getString(
						R.string.wine_msg_body_default_video);
				break;
			default:
				title = getResources().getString(R.string.wine_msg_title);
				break;
			}
		}
		// Type 1 has no picture, so the text widens to 224 dp instead of 166 dp; at density 2.0
		// that is 448 px versus 332 px.
		if (item.attachmentInfo.type == 1) {
			image.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) contentText.getLayoutParams()).width = (int) (224 * density);
		} else {
			image.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) contentText.getLayoutParams()).width = (int) (166 * density);
		}
		contentText.setText(SpanFormatter.buildSnippet(getContext(), title, 0));
		// Listeners are set on each bind, and both handlers act only on clicks on this row itself.
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == this.getId()) {
			// Checks run in order: no user id leads to registration or login, an unset "is_setup"
			// flag in "wine_settings" leads to the guide, a resource id opens the notification
			// detail, and otherwise a short toast appears.
			if (AttachmentHelper.hasResourceId(message.getSubject())) {
				String resourceId = message.attachmentInfo.wineResourceId;
				Context hostContext = getContext();
				if (hostContext != null) {
					boolean registered = false;
					SharedPreferences settings = hostContext
							.getSharedPreferences("wine_settings",
									Context.MODE_PRIVATE);
					registered = settings.getBoolean("is_setup", false);
					String userid = AccountUtils.getSelfPhoneNumber();
					if (TextUtils.isEmpty(userid)) {
						if (RegistActivity.needsRegiste(hostContext)) {
							Intent intent = new Intent(hostContext,
									RegistActivity.class);
							hostContext.startActivity(intent);
						} else {
							RegisterManager.getInstance();
							RegisterManager.launchLoginActivity(
									hostContext, true);
						}
					} else if (!registered) {
						Intent intent = new Intent(hostContext,
								WineGuideActivity.class);
						hostContext.startActivity(intent);
					} else if (!TextUtils.isEmpty(resourceId)) {
						NotificationHelper.openNotificationDetail(
								getContext(), resourceId,
								"", "", "-1");
					} else {
						Toast.makeText(getContext(), "no resource id found",
								0).show();
					}
				}
			} else {
				v.showContextMenu();
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Consumes the long click and opens the context menu only when it comes from this row.
		if (v.getId() == this.getId()) {
			v.showContextMenu();
			return true;
		}
		// Returning false leaves the long click unconsumed for any other view.
		return false;
	}

}

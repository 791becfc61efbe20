/*
 * Full-screen preview pane that shows a picked image, or hands off a contact card, before it goes
 * into a chat, and lets the user rotate, zoom, pan and inspect the image. init inflates the layout
 * into this view, routes every button to onClick(View), and routes canvas touches through a
 * GestureListener whose callbacks (onClick, onPress, onDrag, onScale, onScaleStart) edit the image
 * matrix. showImage or showMiniPage sets parent and type. Those two fields decide what send, back
 * and reselect do. Each of those actions ends up calling ChatActivity, GroupChatActivity or
 * NewMucChatActivity, chosen by parent's runtime class, and send and back finish by asking that
 * host to reload its chat.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.GestureListener;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * View plus click and gesture callbacks in one object, so the listeners registered in init all
 * point back at this instance.
 */
public class PlayImageView extends LinearLayout implements View.OnClickListener,
		GestureListener.GestureCallback {
	private ImageView image;
	private Matrix matrix;
	private ImageView rightRotateButton;
	private ImageView leftRotateButton;
	private ImageView enlargeButton;
	private ImageView shrinkButton;
	private ImageView infoIcon;
	private Button sendButton;
	private Button backButton;
	private Button mReSelect;
	private TextView mSendAtTime;
	private Uri url;
	private Context context;
	/**
	 * Stays -1 unless the two-argument constructor supplies it; it is only passed on to
	 * ChatHelper.handleMediaRequest on reselect.
	 */
	private int position = -1;
	/**
	 * Chooses the send path: 0 sends the file with its length, 3 (contact card) only clears
	 * unread, and any other value sends by path. Value 1 also replaces the title with a timestamp.
	 */
	private int type = 0;
	/**
	 * -1 means no scheduled time; setSendTime switches the label text on this value.
	 */
	private long sendTime = -1;
	/**
	 * Host activity. Its runtime class picks which of the three chat activities receives send,
	 * reload and reselect calls; if it matches none, those calls do nothing.
	 */
	private Context parent;
	LinearLayout infoLayout;
	LinearLayout functionLayout;
	TextView infoText;
	FrameLayout canvasLayout;

	private ViewGroup titleInfo;
	private ViewGroup tipLayout;
	private TextView title1, title2, tipText;
	private ImageView tipIcon;

	/**
	 * Position is kept only for handleMediaRequest when the user reselects media.
	 */
	public PlayImageView(Context context, int position) {
		super(context);
		this.context = context;
		this.position = position;
		init();
	}

	/**
	 * Inflated from XML, so position keeps its default of -1.
	 */
	public PlayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * init UI
	 */
	private void init() {
		// Both dimensions FILL_PARENT so the preview takes all the space its parent gives.
		setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and
		// findViewById on this and on view find the same children.
		View view = inflater.inflate(R.layout.chatactivity_play_image, this,
				true);

		infoLayout = (LinearLayout) view
				.findViewById(R.id.chatactivity_play_image_info_layout);
		functionLayout = (LinearLayout) view
				.findViewById(R.id.chatactivity_play_image_function_layout);
		image = (ImageView) view
				.findViewById(R.id.chatactivity_play_image_image);
		rightRotateButton = (ImageView) view
				.findViewById(R.id.chatactivity_play_image_rightrotate);
		leftRotateButton = (ImageView) view
				.findViewById(R.id.chatactivity_play_image_leftrotate);
		enlargeButton = (ImageView) view
				.findViewById(R.id.chatactivity_play_image_enlarge);
		shrinkButton = (ImageView) view
				.findViewById(R.id.chatactivity_play_image_shrink);
		sendButton = (Button) view
				.findViewById(R.id.chatactivity_play_image_send);
		backButton = (Button) view.findViewById(R.id.back);
		mReSelect = (Button) view
				.findViewById(R.id.chatactivity_play_image_reselect);
		mSendAtTime = (TextView) view.findViewById(R.id.set_send_at_time);

		infoLayout = (LinearLayout) findViewById(R.id.chatactivity_play_image_info_layout);
		functionLayout = (LinearLayout) findViewById(R.id.chatactivity_play_image_function_layout);

		infoText = (TextView) view
				.findViewById(R.id.chatactivity_play_image_info_text);
		canvasLayout = (FrameLayout) view
				.findViewById(R.id.chatactivity_play_image_canvas);

		infoIcon = (ImageView) findViewById(R.id.chatactivity_play_image_info);
		rightRotateButton.setOnClickListener(this);
		leftRotateButton.setOnClickListener(this);
		enlargeButton.setOnClickListener(this);
		shrinkButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		mReSelect.setOnClickListener(this);
		infoIcon.setOnClickListener(this);
		mSendAtTime.setOnClickListener(this);
		// Touches on the canvas go to GestureListener, which calls back into the GestureCallback
		// methods below.
		canvasLayout.setOnTouchListener(new GestureListener(this));
		// This string from a fixed file is not used; loadImage sets infoText from the shown
		// image.
		String path = AttachmentPaths.attachmentRoot + "/youni_image.jpg";
		StringBuilder sb = new StringBuilder();
		String time = BitmapUtils2.getFileTimestamp(path);
		String size = BitmapUtils2.getFileSizeKb(path);
		String resolution = BitmapUtils2.getImageDimensions(path);
		if (path != null) {
			sb.append(context.getString(R.string.show_attachment_info_name))
					.append(path).append("\n");
		}
		if (time != null) {
			sb.append(context.getString(R.string.show_attachment_info_time))
					.append(time).append("\n");
		}
		if (size != null) {
			sb.append(context.getString(R.string.show_attachment_info_size))
					.append(size).append("\n");
		}
		if (resolution != null) {
			sb.append(
					context.getString(R.string.show_attachment_info_resolution))
					.append(resolution).append("\n");
		}
		sb.toString();
		// titleInfo holds title1 (file name or timestamp), title2 (formatted size) and the tip
		// row; its visibility is toggled together with functionLayout.
		titleInfo = (ViewGroup) view.findViewById(R.id.title_info);
		title1 = (TextView) titleInfo.findViewById(R.id.title_1);
		title2 = (TextView) titleInfo.findViewById(R.id.title_2);
		tipLayout = (ViewGroup) titleInfo.findViewById(R.id.tip);
		tipText = (TextView) titleInfo.findViewById(R.id.tip_text);
		tipIcon = (ImageView) titleInfo.findViewById(R.id.icon_tip);
		tipIcon.setVisibility(View.GONE);
	}

	/**
	 * Resets sendButton because a previous send disabled it. Type 3 uses CENTER_INSIDE so the
	 * whole image fits the view without being enlarged.
	 */
	public final void showImage(Uri uri, int type, Context parent, long sendAt) {
		setSendTime(sendAt);
		this.type = type;
		if (this.type == 3) {
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		sendButton.setEnabled(true);
		loadImage(uri, parent);
	}
	
	/**
	 * Forces type 3 so a later send only clears unread and reselect opens the contact picker. The
	 * vcard URL and name go to MiniPageContactHelper right away, before any send tap, and the
	 * image and title widgets are hidden.
	 */
	public final void showMiniPage(Context parent, Handler sendHandler, String vcardUrl, String vcardName, long sendAt)
	{
		this.parent = parent;
		this.type = 3;
		setSendTime(sendAt);
		sendButton.setEnabled(true);
		image.setVisibility(View.GONE);
		title1.setVisibility(View.GONE);
		title2.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		MiniPageContactHelper.sendVCardMessage(sendHandler, vcardUrl, vcardName);
	}

	/**
	 * load imageview
	 */
	private boolean loadImage(Uri uri, Context parent) {
		this.parent = parent;
		url = uri;
		try {
			Bitmap bit = BitmapUtils2.decodeSampledBitmap(context, 256 * 1024, uri);
			int exifRotation = AttachmentHelper.getExifRotation(uri.getPath());
			if (exifRotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(exifRotation);
				Bitmap result = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),
						bit.getHeight(), matrix, true);
				image.setImageBitmap(result);
				if (!result.equals(bit)) {
					bit.recycle();
				}
			} else {
				image.setImageBitmap(bit);
			}

		}catch (Exception qe) {
			qe.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		// Titles and info come from the file path, not the decoded bitmap, so they appear even
		// when decoding failed.
		String path = url.getPath();
		File f = new File(path);
		title1.setText(f.getName());
		title2.setText(FileUtils.getFormattedSize(f));
		infoText.setText(buildInfo(path));
		// For type 1 the file name is replaced by the current local time on the 24-hour clock.
		if (type == 1) {
			Date date = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String time = formatter.format(date);
			title1.setText(time);
		}
		tipLayout.setVisibility(View.GONE);
		return true;
	}

	/**
	 * Builds the info text shown by the info icon for the file at path.
	 */
	private String buildInfo(String path) {
		StringBuilder sb = new StringBuilder();
		String time = BitmapUtils2.getFileTimestamp(path);
		String size = BitmapUtils2.getFileSizeKb(path);
		String resolution = BitmapUtils2.getImageDimensions(path);
		if (path != null) {
			sb.append(context.getString(R.string.show_attachment_info_name))
					.append(path).append("\n");
		}
		if (time != null) {
			sb.append(context.getString(R.string.show_attachment_info_time))
					.append(time).append("\n");
		}
		if (size != null) {
			sb.append(context.getString(R.string.show_attachment_info_size))
					.append(size).append("\n");
		}
		if (resolution != null) {
			sb.append(
					context.getString(R.string.show_attachment_info_resolution))
					.append(resolution).append("\n");
		}
		return sb.toString();
	}

	/**
	 * onclick of image_view
	 */
	@Override
	public void onClick() {
		if (titleInfo.getVisibility() == View.GONE) {
			titleInfo.setVisibility(View.VISIBLE);
		} else {
			titleInfo.setVisibility(View.GONE);
		}
		if (functionLayout.getVisibility() == View.GONE) {
			functionLayout.setVisibility(View.VISIBLE);
		} else {
			functionLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onPress() {
		// Takes the current image matrix at gesture start; onDrag and onScale fetch it again
		// anyway.
		matrix = image.getImageMatrix();
	}

	@Override
	public final void onScaleStart() {
		functionLayout.setVisibility(View.GONE);
		titleInfo.setVisibility(View.GONE);
	}

	@Override
	public final void onDrag(float x, float y) {
		functionLayout.setVisibility(View.GONE);
		titleInfo.setVisibility(View.GONE);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		float values[] = { 1.0f, 0, 0, 0, 1.0f, 0, 0, 0, 1.0f };
		matrix = image.getImageMatrix();
		matrix.getValues(values);
		matrix.postTranslate(x, y);
		matrix.getValues(values);
		image.setImageMatrix(matrix);
		matrix = image.getImageMatrix();
		matrix.getValues(values);
		image.invalidate();
	}

	@Override
	public final void onScale(float scaleX, float scaleY) {
		functionLayout.setVisibility(View.GONE);
		titleInfo.setVisibility(View.GONE);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		float values[] = { 1.0f, 0, 0, 0, 1.0f, 0, 0, 0, 1.0f };
		matrix = image.getImageMatrix();
		matrix.getValues(values);
		matrix.postScale(scaleX, scaleY, image.getWidth() / 2,
				image.getHeight() / 2);
		matrix.getValues(values);
		image.setImageMatrix(matrix);
		matrix = image.getImageMatrix();
		matrix.getValues(values);
		image.invalidate();
	}

	/**
	 * Any value other than -1 is shown as a formatted send time; -1 restores the prompt text.
	 */
	public final void setSendTime(long time) {
		sendTime = time;
		if (sendTime != -1) {
			mSendAtTime.setText(context.getResources().getString(
					R.string.notice_send_at_time,
					TimeFormatter.formatSendTime(context, sendTime)));
		} else {
			mSendAtTime.setText(R.string.preview_set_send_at_time);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatactivity_play_image_image: {
			if (titleInfo.getVisibility() == View.GONE) {
				titleInfo.setVisibility(View.VISIBLE);
			} else {
				titleInfo.setVisibility(View.GONE);
			}
			if (functionLayout.getVisibility() == View.GONE) {
				functionLayout.setVisibility(View.VISIBLE);
			} else {
				functionLayout.setVisibility(View.GONE);
			}
			break;
		}
		// Rotates +90 degrees about the view centre on top of any earlier rotation, zoom or pan.
		case R.id.chatactivity_play_image_leftrotate: {
			image.setScaleType(ImageView.ScaleType.MATRIX);
			matrix = image.getImageMatrix();
			matrix.postRotate(90, image.getWidth() / 2, image.getHeight() / 2);
			image.setImageMatrix(matrix);
			image.invalidate();
			break;
		}
		// Same as the left button but -90 degrees, so one tap of each restores the previous
		// orientation.
		case R.id.chatactivity_play_image_rightrotate: {
			image.setScaleType(ImageView.ScaleType.MATRIX);
			matrix = image.getImageMatrix();
			matrix.postRotate(-90, image.getWidth() / 2, image.getHeight() / 2);
			image.setImageMatrix(matrix);
			image.invalidate();
			break;
		}
		// Each tap multiplies the scale by 1.2 about the centre; one enlarge followed by one
		// shrink leaves 0.96, not 1.0.
		case R.id.chatactivity_play_image_enlarge: {
			image.setScaleType(ImageView.ScaleType.MATRIX);
			matrix = image.getImageMatrix();
			matrix.postScale(1.2f, 1.2f, image.getWidth() / 2,
					image.getHeight() / 2);
			image.setImageMatrix(matrix);
			image.invalidate();
			break;
		}
		case R.id.chatactivity_play_image_shrink: {
			image.setScaleType(ImageView.ScaleType.MATRIX);
			matrix = image.getImageMatrix();
			matrix.postScale(0.8f, 0.8f, image.getWidth() / 2,
					image.getHeight() / 2);
			image.setImageMatrix(matrix);
			image.invalidate();
			break;
		}
		case R.id.chatactivity_play_image_send: {

			// Disabled first so a double tap cannot send twice; each show re-enables it.
			sendButton.setEnabled(false);
			// The file length is narrowed to int before being passed with the path.
			if (type == 0) {
				final File f = new File(url.getPath());
				if (parent instanceof ChatActivity) {
					((ChatActivity) parent).sendMessageWithIds((int) f.length(), f.getPath(), "", 0);
				} else if (parent instanceof GroupChatActivity) {
					((GroupChatActivity) parent).sendMessageWithIds((int) f.length(), f.getPath(), "", 0);
				} else if (parent instanceof NewMucChatActivity) {
					((NewMucChatActivity) parent).sendMessageWithIds((int) f.length(), f.getPath(), "", 0);
				}
			} else if (type == 3) {
				// Only unread is cleared here; the card itself was handed off earlier in
				// showMiniPage.
				if (parent instanceof ChatActivity) {
					((ChatActivity) parent).clearUnread(0);
				} else if (parent instanceof GroupChatActivity) {
					((GroupChatActivity) parent).clearUnread(0);
				}
				else if (parent instanceof NewMucChatActivity) {
					((NewMucChatActivity) parent).clearUnread(0);
				}
			} else {
				if (parent instanceof ChatActivity) {
					((ChatActivity) parent).sendMessageTo(url.getPath(), "", 0);
				} else if (parent instanceof GroupChatActivity) {
					((GroupChatActivity) parent).sendMessageTo(url.getPath(), "", 0);
				} else if (parent instanceof NewMucChatActivity) {
					((NewMucChatActivity) parent).sendMessageTo(url.getPath(), "", 0);
				}
			}
			// Runs after every send branch. When parent matches none of the three activities,
			// nothing is sent, nothing reloads, and sendButton stays disabled.
			if (parent instanceof ChatActivity) {
				((ChatActivity) parent).reloadChat();
			} else if (parent instanceof GroupChatActivity) {
				((GroupChatActivity) parent).reloadChat();
			} else if (parent instanceof NewMucChatActivity) {
				((NewMucChatActivity) parent).reloadChat();
			}

			break;
		}
		// Back sends nothing; it only asks the host to reload its chat.
		case R.id.back: {
			if (parent instanceof ChatActivity) {
				((ChatActivity) parent).reloadChat();
			} else if (parent instanceof GroupChatActivity) {
				((GroupChatActivity) parent).reloadChat();
			} else if (parent instanceof NewMucChatActivity) {
				((NewMucChatActivity) parent).reloadChat();
			}
			break;
		}
		// Same logic as reselect(). For type 3 it opens the contact picker and reloads the host
		// chat 500 ms later through this view's message queue.
		case R.id.chatactivity_play_image_reselect: {
			if (type == 3) {
				ChatHelper.openContactSelect(parent);
				postDelayed(new Runnable() {

					@Override
					public void run() {
						if (parent instanceof ChatActivity) {
							((ChatActivity) parent).reloadChat();
						} else if (parent instanceof GroupChatActivity) {
							((GroupChatActivity) parent).reloadChat();
						} else if (parent instanceof NewMucChatActivity) {
							((NewMucChatActivity) parent).reloadChat();
						}
					}

				}, 500);
			} else {
				// isMuc is tested on the construction context, not on parent.
				boolean isMuc = context instanceof NewMucChatActivity;
				ChatHelper.handleMediaRequest(parent,
						position, isMuc);
			}
			break;
		}
		case R.id.chatactivity_play_image_info: {
			if (infoText.getVisibility() == View.GONE) {
				infoText.setVisibility(View.VISIBLE);
			} else {
				infoText.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.set_send_at_time: {
			// Opens the picker with the sendTime already chosen, or -1 when none is set.
			ChatHelper.openDateTimePicker(context, sendTime);
			break;
		}
		}
	}

	/**
	 * recycle the bitmap used as the image background
	 */
	public final void recycleBitmap() {
		Drawable drawable = image.getBackground();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			image.setBackgroundDrawable(null);
			bitmap.recycle();
		}
	}

	/**
	 * Lets code outside this view trigger the same reselect behaviour as the reselect button.
	 */
	public final void reselect() {
		if (type == 3) {
			ChatHelper.openContactSelect(parent);
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (parent instanceof ChatActivity) {
						((ChatActivity) parent).reloadChat();
					} else if (parent instanceof NewMucChatActivity) {
						((NewMucChatActivity) parent).reloadChat();
					} else if (parent instanceof GroupChatActivity) {
						((GroupChatActivity) parent).reloadChat();
					}
				}

			}, 500);
		} else {
			boolean isMuc = context instanceof NewMucChatActivity;
			ChatHelper.handleMediaRequest(parent,
					position, isMuc);
		}
	}

}

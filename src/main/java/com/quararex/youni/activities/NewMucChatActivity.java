/*
 * Runs a group chat room screen whose message list, input and sending all live in a
 * MucChatFragment. onCreate finds or adds that fragment, works out the room from the intent extras
 * and passes the room arguments to it, and most public methods here just forward to it. Tapping an
 * image plays a 200 ms zoom from the tapped view to full screen while the chat root shrinks to
 * 96%, and then opens NewPlayImageActivity with request code 81. The start and end values are
 * stored as a float[] tag on imageDetailView, so onActivityResult can play the zoom backwards
 * through CloseImageAnimation. Request codes 1801 and 1802 link payee selection to the rewards
 * screen, and while gestureRecording is set every touch is also sent out as a broadcast.
 */
package com.quararex.youni.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.qp.modules.reward.v2.RewardsActivity;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.chat.MucChatFragment;
import com.quararex.youni.main.MainActivityState;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.chat.FrameLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contacts.SelectPayeeForMucActivity;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ContactFinder.ContactInfo2;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomItem.MemberInfo;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.ActionSheet.DismissCallback;
import com.quararex.youni.wine.dialog.ActionSheet.ActionSheetListener;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.io.File;
import java.util.List;

public class NewMucChatActivity extends FragmentActivity implements ChatListCallback {

	private static final String logTag = NewMucChatActivity.class
			.getSimpleName();

	/**
	 * Assigned in onCreate and used by nearly every other method, so it must be set before any of
	 * them runs.
	 */
	private MucChatFragment chatFragment;
	/**
	 * Taken from the "entrance" extra; it stays -1 when the intent has no such extra.
	 */
	protected int entrance = -1;

	FrameLayoutThatDetectsSoftKeyboard keyboardLayout = null;

	/**
	 * Set by enableGestureRecording and cleared on every onActivityResult, so recording stops once
	 * another screen returns a result.
	 */
	private boolean gestureRecording = false;
	public boolean pendingTransition = false;
	private boolean firstInRoom = false;
	/**
	 * Delivers the delayed copy queued in dispatchTouchEvent: action 1 (MotionEvent.ACTION_UP),
	 * with the coordinates rebuilt as floats from the whole-number arg1 and arg2.
	 */
	private Handler gestureHandler = new Handler() {
		public final void handleMessage(Message msg) {
			Intent intent = new Intent("com.quararex.youni.basegesture");
			intent.putExtra("action", 1);
			intent.putExtra("x", (float) msg.arg1);
			intent.putExtra("y", (float) msg.arg2);
			sendBroadcast(intent);
		}
	};

	/**
	 * The fragment gets the first chance to use the key. If it doesn't, and the main activity is
	 * already alive, the screen just finishes; otherwise YouniActivity is brought up at index 0
	 * first, so leaving the room still lands on a main screen.
	 */
	@Override
	public void onBackPressed() {
		boolean ishandle = chatFragment.onBackPressed();
		if (!ishandle) {
			if (MainActivityState.hasActiveActivity()) {
				finish();
				return;
			}
			Intent intent = new Intent(NewMucChatActivity.this, YouniActivity.class);
			intent.putExtra("param_youni_index", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RoomItem room = null;
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ADJUST_RESIZE makes the content frame shrink when the keyboard opens, and the keyboard
		// starts out hidden.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_new_recipients);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// 如果可以查到已经添加过一个，直接获取；否则新建。
		chatFragment = (MucChatFragment) fm.findFragmentByTag(MucChatFragment.class.getSimpleName());
		// The intent extras become the fragment's arguments only when it is newly created; a
		// fragment found by its tag keeps the arguments it already had.
		if (null == chatFragment) {
			chatFragment = new MucChatFragment();
			chatFragment.setArguments(getIntent().getExtras());
			ft.add(R.id.content, chatFragment, MucChatFragment.class.getSimpleName());
		} else if (chatFragment.isDetached()) {
			ft.attach(chatFragment);
		}

		// A room that is being entered for the first time asks the fragment to show its invite
		// control.
		firstInRoom = getIntent().getBooleanExtra("first_in_room", false);
		if (firstInRoom && null != chatFragment) {
			chatFragment.setInviteVisible(firstInRoom);
		}

		keyboardLayout = (FrameLayoutThatDetectsSoftKeyboard) findViewById(R.id.content);
		// The listener is attached before the transaction is committed; it only needs the fragment
		// object, which already exists.
		keyboardLayout.setListener(chatFragment);

		// commit only schedules the transaction, so the fragment may not be attached yet when
		// setRoomArgs is called below.
		ft.commit();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		intent.getAction();
		entrance = intent.getIntExtra("entrance", -1);

		ConversationInfo item = null;
		// An "item" extra is a conversation whose address is the room JID. A room that RoomManager
		// doesn't know becomes a placeholder with status -1, which isPublicRoom does not count as
		// public.
		if (bundle != null && bundle.get("item") != null) {
			ConversationInfo conversationInfo = (ConversationInfo) bundle
					.get("item");
			item = conversationInfo;
			if (null == item)
				return;
			String roomJid = conversationInfo.address;

			room = RoomManager.getRoom(roomJid);
			if (room == null) {
				room = new RoomItem();
				room.roomJid = roomJid;
				room.status = -1;
			}
		} else if (bundle != null && bundle.get("room") != null) {
			room = (RoomItem) bundle.get("room");
		}

		// Only the "item" path supplies a starting thread id, taken from its contactId; the "room"
		// path leaves it at -1.
		long initalThreadId = -1;

		if (null != item)
			initalThreadId = item.contactId;
		// The highlight text and the _id message id (-1 when absent) are passed to the fragment
		// together with two ids looked up from the room JID.
		String name = intent.getStringExtra("highlight");
		long messageId = intent.getLongExtra("_id", -1);
		long comId = Threads.getOrCreateThreadId(getApplicationContext(),
				room.roomJid);
		long id = MucHelper
				.getThreadIdByAddress(getContentResolver(), room.roomJid);

		chatFragment.setRoomArgs(comId, id, room, initalThreadId, name,
				messageId);

		// The default display's size in pixels is read once here, and both image animations use
		// it.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	protected void onResume() {
		super.onResume();
		// The current activity is cleared in onPause only when finishing, so a screen that is
		// paused but still alive stays registered.
		ActivityStack.setCurrentActivity(this);
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected void onPause() {
		super.onPause();
		if (isFinishing())
			ActivityStack.clearCurrentActivity();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gestureRecording = false;
		// Code 81 is the image viewer. It is handled completely here and never passed to the
		// fragment, and below API 14 nothing is done for it.
		if (requestCode == 81) {
			if(Build.VERSION.SDK_INT >= 14){
			boolean close = true;
			if (data != null && imageDetailView != null && imageDetailView.getTag() != null) {
				// The viewer sets "isfirst" to ask for the reverse zoom. Without data, without a
				// saved start state, or when it is false, the screen simply snaps back to its
				// resting state.
				close = !data.getBooleanExtra("isfirst", false);
			}
			if (close) {
				final View v = findViewById(R.id.black);
				final ImageView imageDetail = (ImageView) findViewById(R.id.image_content_detail);
				final View root = findViewById(R.id.root);
				v.setVisibility(View.INVISIBLE);
				imageDetail.setVisibility(View.GONE);
				root.setX(0);
				root.setY(0);
				root.setScaleX(1.0f);
				root.setScaleY(1.0f);
			} else {
				// Slots 0 to 7 hold the full-screen state and slots 8 to 15 the state of the
				// tapped view, in the same order. The constructor call below pairs each slot k
				// with slot k+8, so every value runs from full screen back to the view.
				float[] tag = (float[]) imageDetailView.getTag();
				final float fx = tag[0];
				final float fy = tag[1];
				final float t1 = tag[2];
				final float t2 = tag[3];
				final float tx1 = tag[4];
				final float ty1 = tag[5];
				final float t3 = tag[6];
				final float t4 = tag[7];
				final float fx2 = tag[8];
				final float fy2 = tag[9];
				final float sx = tag[10];
				final float sy = tag[11];
				final float ex1 = tag[12];
				final float ey1 = tag[13];
				final float ex2 = tag[14];
				final float ey2 = tag[15];
				final View v = findViewById(R.id.black);
				final View root = findViewById(R.id.root);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// The 25 dp strip is rounded to pixels, so a density of 2 gives 50.5 and then 50.
				// The shrink centre is the middle of the area below that strip.
				int tvHeight = (int) (25 * dm.density + 0.5f);

				// This is the same 96% shrink the opening computed, so the root starts the close
				// exactly where the opening left it. With width 1080 and area height 1800, the
				// centre is (540, 900) and the translation is (21.6, 36).
				final Matrix scale = new Matrix();
				float[] ref = new float[9];
				scale.postScale(0.96f, 0.96f, screenWidth / 2,
						(screenHeight - tvHeight) / 2);
				scale.getValues(ref);
				final float tx3 = ref[2] / ref[8];
				final float ty3 = ref[5] / ref[8];
				final float t5 = ref[0];
				final float t6 = ref[4];
				v.setVisibility(View.VISIBLE);
				v.setAlpha(1f);
				DecelerateInterpolator interpolator = new DecelerateInterpolator();
				// The start time is reset so that the first frame of the close stamps a fresh one.
				animationStartTime = -1;
				imageDetailView.postDelayed(new CloseImageAnimation(this,
						interpolator, t3, ex2, t4, ey2, tx1, ex1, ty1, ey1,
						fx, fx2, fy, fy2, t1, sx, t2, sy, tx3, ty3, t5, t6,
						scale, v, root), 200);
			}
			}
			return;
		}
		// Every other request code goes to the fragment first, and then this screen checks its own
		// two codes.
		chatFragment.onActivityResult(requestCode, resultCode, data);
		// 1801 comes from openPayeeSelection. Its chosen numbers go on to openRewards, whose
		// result returns as 1802; a successful 1802 scrolls the chat to the bottom.
		if (requestCode == 1801) {
			if (resultCode == RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					String[] mobiles = b.getStringArray("recipients_numbers");
					if (mobiles != null) {
						openRewards(mobiles);
					}
				}
			}
		} else if (requestCode == 1802) {
			if (resultCode == RESULT_OK) {
				chatFragment.requestScrollBottom(true);
			}
		}
	}

	/**
	 * Only the first three arguments are passed on, and the fragment always gets 0 as its last
	 * argument.
	 */
	public final void sendMessageWithIds(int paramInt1,
			String paramString1, String paramString2, int paramInt2) {
		chatFragment.sendAttachmentById(paramInt1, paramString1, paramString2, 0);
	}

	public final void sendAttachments(List<Uri> paramList,
			String paramString) {
		chatFragment.sendUriList(paramList, paramString, 0);
	}

	public final void reloadChat() {
		chatFragment.showMessageList();
	}

	/**
	 * Closing the multi-image view reloads the chat by showing the fragment's message list again.
	 */
	@Override
	public final void closeMultiImageView() {
		reloadChat();
	}

	/**
	 * The fragment's draft subject is what the image viewer receives as "identifyNumber".
	 */
	public final String getIdentifyNumber() {
		return chatFragment.getDraftSubject();
	}

	public final long getThreadId() {
		return chatFragment.getRoomId();
	}

	/**
	 * The fragment's messageAdapter field is returned directly, so the caller sees the same
	 * adapter the list uses.
	 */
	@Override
	public final ListAdapter getListAdapter() {
		return chatFragment.messageAdapter;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch is broadcast with its action code and float coordinates, and normal dispatch
		// still runs afterwards whether recording is on or off.
		if (gestureRecording) {
			Intent intent = new Intent("com.quararex.youni.basegesture");
			intent.putExtra("action", ev.getAction());
			intent.putExtra("x", ev.getX());
			intent.putExtra("y", ev.getY());
			sendBroadcast(intent);
			// On ACTION_UP a delayed copy is also queued through gestureHandler.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				// Putting the coordinates in arg1 and arg2 drops the fraction, so x = 123.7 comes
				// back as 123.0 after 500 ms.
				Message msg = gestureHandler.obtainMessage(0, (int) ev.getX(),
						(int) ev.getY());
				gestureHandler.sendMessageDelayed(msg, 500);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The fragment is reset on every key press before the action sheet sees the key; if the sheet
	 * uses the key, it goes no further.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		chatFragment.reset();

		if (actionSheet != null) {
			boolean result = actionSheet.handleKeyDown(keyCode, event);
			if (result) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public final void enableGestureRecording() {
		gestureRecording = true;
	}

	public final void setInputText(String paramString) {
		chatFragment.sendTypedText(paramString);
	}

	/**
	 * The fragment's sendPendingCard always gets 0; paramInt is not passed on.
	 */
	public final void clearUnread(int paramInt) {
		chatFragment.sendPendingCard(0);
	}

	public final void sendMessageTo(String paramString1,
			String paramString2, int paramInt) {
		chatFragment.sendAttachmentPair(paramString1, paramString2, 0);
	}

	public int screenWidth;
	public int screenHeight;
	/**
	 * Set only by the animated open and null until then, which is why onActivityResult checks it
	 * before reading its tag.
	 */
	ImageView imageDetailView;

	/**
	 * Opens the image viewer; on API 14+ the image zooms out of the tapped view first.
	 */
	public final void openImageWithAnimation(View view, final String filename,
			final String shortUrl, boolean animation) {
		if (animation && Build.VERSION.SDK_INT >= 14) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			final View v = findViewById(R.id.black);
			imageDetailView = (ImageView) findViewById(R.id.image_content_detail);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// fromy measures the view's top from below the 25 dp strip, matching the area the
			// image fills.
			int tvHeight = (int) (25 * dm.density + 0.5f);
			final float fromx = location[0];
			final float endx = 0;
			final float fromy = location[1] - tvHeight;
			final float endy = 0;

			// With the pivot at 0,0, scaling the full-screen image view by the view's share of the
			// screen makes it cover the tapped view exactly; a view 270 px wide on a 1080 px
			// screen gives 0.25.
			final float fromScaleX = 1 * (view.getWidth() * 1f / screenWidth);
			final float endScaleX = 1f;
			final float fromScaleY = 1 * (view.getHeight() * 1f / (screenHeight - tvHeight));
			final float endScaleY = 1f;
			Bitmap bitmap = null;
			String filePath = null;
			// The full attachment is preferred over the thumbnail. If neither file exists, bitmap
			// stays null and the viewer opens without the zoom.
			if (new File(AttachmentPaths.attachmentImageDir, filename).exists()) {
				filePath = new File(AttachmentPaths.attachmentImageDir,
						filename).getAbsolutePath();
				bitmap = BitmapUtils2.decodeSampledBitmap(
						NewMucChatActivity.this, 640000, Uri
								.fromFile(new File(
										AttachmentPaths.attachmentImageDir,
										filename)));
			} else if (new File(AttachmentPaths.thumbnailDir, filename)
					.exists()) {
				filePath = new File(AttachmentPaths.thumbnailDir, filename)
						.getAbsolutePath();
				bitmap = BitmapUtils2.decodeSampledBitmap(
						NewMucChatActivity.this, 640000, Uri
								.fromFile(new File(
										AttachmentPaths.thumbnailDir, filename)));
			}

			Bitmap bitmap2 = bitmap;
			if (bitmap != null) {
				// Decoded pixels are turned upright by the angle stored in the EXIF data.
				int degree = BitmapUtils2.readExifRotation(filePath);
				if (degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					// createBitmap may return the same instance, so the original is recycled only
					// when a different bitmap came back.
					if (bitmap != null && !bitmap.equals(bitmap2)) {
						bitmap2.recycle();
					} else {
						bitmap = bitmap2;
					}
				}
			}

			if (bitmap != null) {

				imageDetailView.setImageBitmap(bitmap);
				imageDetailView.setVisibility(View.VISIBLE);
				imageDetailView.setPivotX(0);
				imageDetailView.setPivotY(0);
				imageDetailView.setScaleX(fromScaleX);
				imageDetailView.setScaleY(fromScaleY);
				imageDetailView.setX(fromx);
				imageDetailView.setY(fromy);
				imageDetailView.setScaleType(ScaleType.MATRIX);
				// The fit matrix places the picture as it looked inside the tapped view. Its
				// translation and scale become the starting inner matrix values fx2, fy2, sx and
				// sy.
				Matrix imageMatrix = BitmapUtils2.createFitMatrix(bitmap,
						screenWidth, screenHeight - tvHeight, view.getWidth(),
						view.getHeight());
				imageDetailView.setImageMatrix(imageMatrix);
				final Matrix scale = new Matrix();
				float[] ref = new float[9];
				imageMatrix.getValues(ref);
				final float fx2 = ref[2] / ref[8];
				final float fy2 = ref[5] / ref[8];
				final float sx = ref[0];
				final float sy = ref[4];

				// The end inner matrix centres the bitmap and scales it by the smaller ratio
				// around the area's centre, so it fits inside. An 800x600 bitmap in a 1080x1800
				// area is translated by (140, 600), and the ratios 1.35 and 3.0 give 1.35, ending
				// at tx1 = 0 and ty1 = 495.
				scale.postTranslate(
						(screenWidth - bitmap.getWidth()) / 2,
						(screenHeight - tvHeight - bitmap.getHeight()) / 2);

				float scaleImgWidth = screenWidth * 1f / bitmap.getWidth();
				float scaleImgHeight = (screenHeight - tvHeight) * 1f
						/ bitmap.getHeight();

				float endScale = scaleImgWidth < scaleImgHeight ? scaleImgWidth
						: scaleImgHeight;
				scale.postScale(endScale, endScale, screenWidth / 2,
						(screenHeight - tvHeight) / 2);
				scale.getValues(ref);
				final float tx1 = ref[2] / ref[8];
				final float ty1 = ref[5] / ref[8];
				final float t5 = ref[0];
				final float t6 = ref[4];
				// The black layer starts fully transparent and fades in as the zoom runs.
				v.setAlpha(0f);
				v.setVisibility(View.VISIBLE);
				final View root = findViewById(R.id.root);

				// A separate matrix shrinks the screen by 4% around the same centre. Its translate
				// and scale drive the chat root shrinking behind the image.
				Matrix rootMatrix = new Matrix();
				rootMatrix.postScale(0.96f, 0.96f, screenWidth / 2,
						(screenHeight - tvHeight) / 2);
				rootMatrix.getValues(ref);
				final float tx3 = ref[2] / ref[8];
				final float ty3 = ref[5] / ref[8];
				final float t3 = ref[0];
				final float t4 = ref[4];
				// Each slot k (0 to 7) holds the full-screen value and slot k+8 holds the in-view
				// value of the same property: position, view scale, inner translation and inner
				// scale.
				float[] tag = new float[] { endx, endy, 1.0f, 1.0f, tx1, ty1,
						t5, t6, fromx, fromy, fromScaleX, fromScaleY, fx2, fy2,
						sx, sy };
				imageDetailView.setTag(tag);
				Interpolator interpolator = new DecelerateInterpolator();
				final Interpolator fInterpolator = interpolator;
				// The open and close animations share animationStartTime, so it is reset before
				// every run.
				animationStartTime = -1;
				imageDetailView.post(new Runnable() {
					@Override
					public void run() {
						// The first frame stamps the start time. Progress f is the elapsed time
						// over 200 ms, capped at 1.
						if (animationStartTime == -1) {
							animationStartTime = System.currentTimeMillis();
						}
						float f = (System.currentTimeMillis() - animationStartTime) / 200f;
						if (f > 1) {
							f = 1;
						}
						// The decelerated fraction i moves every value in a straight line from its
						// start to its end: the inner matrix, the view's position and scale, the
						// black alpha and the root's shrink.
						float i = fInterpolator.getInterpolation(f);
						float ax = sx + (t5 - sx) * i;
						float ay = sy + (t6 - sy) * i;
						float bx = fx2 + (tx1 - fx2) * i;
						float by = fy2 + (ty1 - fy2) * i;
						float cx = fromx + (endx - fromx) * i;
						float cy = fromy + (endy - fromy) * i;
						float cax = fromScaleX + (endScaleX - fromScaleX) * i;
						float cay = fromScaleY + (endScaleY - fromScaleY) * i;
						float black = 1f * i;

						float r1 = 0 + (tx3 - 0) * i;
						float r2 = 0 + (ty3 - 0) * i;
						// The root starts at 1.0 and ends exactly at t3.
						float r3 = 1.0f + (t3 - 1.0f) * i;
						float r4 = 1.0f + (t4 - 1.0f) * i;

						imageDetailView.setX(cx);
						imageDetailView.setY(cy);
						imageDetailView.setScaleX(cax);
						imageDetailView.setScaleY(cay);
						// The inner matrix is rebuilt each frame as a scale about the origin
						// followed by a translation, the same form the values were read from.
						scale.reset();
						scale.postScale(ax, ay, 0, 0);
						scale.postTranslate(bx, by);
						imageDetailView.setImageMatrix(scale);
						v.setAlpha(black);
						root.setX(r1);
						root.setY(r2);
						root.setScaleX(r3);
						root.setScaleY(r4);
						// Frames are reposted until f reaches 1, so the last frame shows the exact
						// end state. The viewer then opens with no transition, directly over the
						// zoomed image.
						if (f < 1) {
							imageDetailView.post(this);
						} else {
							Intent v = new Intent(NewMucChatActivity.this, NewPlayImageActivity.class);
							v.putExtra("short_url", shortUrl);
							v.putExtra("filename", filename);
							v.putExtra("threadId", getThreadId());
							v.putExtra("identifyNumber",
									getIdentifyNumber());
							startActivityForResult(v, 81);
							overridePendingTransition(0, 0);
						}
					}
				});
			} else {
				// When no bitmap could be decoded, the call repeats with animation off and takes
				// the plain path below.
				openImageWithAnimation(view, filename, shortUrl, false);
			}
		} else {
			// The plain path tells the viewer animation is false and uses a resource transition
			// instead of the zoom.
			Intent v = new Intent(NewMucChatActivity.this,
					NewPlayImageActivity.class);
			v.putExtra("short_url", shortUrl);
			v.putExtra("filename", filename);
			v.putExtra("identifyNumber",
					chatFragment.getDraftSubject());
			v.putExtra("threadId", chatFragment.getRoomId());
			v.putExtra("animation", false);
			startActivityForResult(v, 81);
			overridePendingTransition(R.anim.play_image_open_enter, R.anim.play_image_open_enter);
		}
	}

	/**
	 * The busy state and selection mode both come from the fragment's batch mode.
	 */
	@Override
	public final boolean isBusy() {
		return chatFragment.isBatchMode();
	}

	@Override
	public final boolean isShowingThread(long paramLong) {
		return chatFragment.isSameRoom(paramLong);
	}

	@Override
	public final String getMessageProtocol(long paramLong) {
		return chatFragment.getTitleById(paramLong);
	}

	public final void setBusy(boolean paramBoolean) {
		chatFragment.setBatchMode(paramBoolean);
	}

	public final ListView getMessageList() {
		return chatFragment.getMessageList();
	}

	/**
	 * A null room counts as not public; only status 0 counts as public.
	 */
	public final boolean isPublicRoom() {
		return chatFragment.getRoom() != null && 0 == chatFragment.getRoom().status;
	}

	public final void openPayeeSelection() {
		Intent i = new Intent(NewMucChatActivity.this, SelectPayeeForMucActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("room", chatFragment.getRoom());
		i.putExtras(b);
		startActivityForResult(i, 1801);
	}

	/**
	 * The chosen numbers are sent as receivers and the room JID as the carrier id, and the result
	 * returns as 1802.
	 */
	private void openRewards(String[] mobiles) {
		Intent intent = new Intent(this, RewardsActivity.class);
		intent.putExtra("extra_receivers", mobiles);
		intent.putExtra("extra_carrierid", chatFragment.getRoom().roomJid);
		startActivityForResult(intent, 1802);
	}

	/**
	 * Kept only while a sheet is showing, so onKeyDown can pass keys to it; a click or a cancel
	 * clears it.
	 */
	private ActionSheet actionSheet;

	/**
	 * Cases 0 to 3 below match positions in the full menu array, which must have at least four
	 * entries. The shorter lists rely on the non-admin branches of cases 0 and 1 doing what cases
	 * 2 and 3 do: for a contact who isn't an admin, the list is {2, 3}, so tapping the first item
	 * (which = 0, not admin) opens the user info page, just as case 2 would.
	 */
	public final void showAvatarMenu(final MemberInfo memberInfo) {
		chatFragment.hideKeyboard();
		
		final String[] menu_not_solid = getResources().getStringArray(R.array.chat_click_avatar_menu);
		String[] items = menu_not_solid;
		final boolean admin = memberInfo.admin;
		// A positive memberId marks the member as a contact.
		if (memberInfo.memberId > 0) { // is contact
			if (!admin) {
				items = new String[] { menu_not_solid[2], menu_not_solid[3] };
			}
		} else {
			if (admin) {
				items = new String[] { menu_not_solid[0], menu_not_solid[1], menu_not_solid[2] };
			} else {
				items = new String[] { menu_not_solid[2] };
			}
		}
		actionSheet = ActionSheet.newInstance(items, new ActionSheetListener() {
			@Override
			public void onClick(ActionSheet dialog, int which) {
				Intent nativeIntent = null;
				switch (which) {
				case 0:
					if (admin) {
						openRewards(new String[] { memberInfo.phone });
					} else {
						nativeIntent = new Intent(NewMucChatActivity.this, UserInfoWallActivity.class);
						nativeIntent.putExtra("mobile", memberInfo.phone);
						nativeIntent.putExtra("isContact", memberInfo.memberId > 0);
						nativeIntent.putExtra("isYouni", memberInfo.admin);
						startActivity(nativeIntent);
					}
					break;
				case 1:
					if (admin) {
						// Nothing opens unless the contact is found and has a non-empty sdid.
						ContactInfo2 contactInfo = ContactFinder.findContact(memberInfo.phone);
						if (contactInfo != null && !TextUtils.isEmpty(contactInfo.sdid)) {
							nativeIntent = new Intent(NewMucChatActivity.this, WineUserInfoPageActivity.class);
							nativeIntent.putExtra("user_sdid", contactInfo.sdid);
							nativeIntent.putExtra("name", contactInfo.nickName);
							startActivity(nativeIntent);
						}
					} else {
						ConversationInfo conversation = new ConversationInfo();
						conversation.address = memberInfo.phone;
						conversation.isRobot = true;
						nativeIntent = new Intent(getApplicationContext(), ChatActivity.class);
						nativeIntent.putExtra("item", conversation);
						startActivity(nativeIntent);
					}
					break;
				case 2:
					nativeIntent = new Intent(NewMucChatActivity.this, UserInfoWallActivity.class);
					nativeIntent.putExtra("mobile", memberInfo.phone);
					nativeIntent.putExtra("isContact", memberInfo.memberId > 0);
					nativeIntent.putExtra("isYouni", memberInfo.admin);
					startActivity(nativeIntent);
					break;
				case 3:
					ConversationInfo conversation2 = new ConversationInfo();
					conversation2.address = memberInfo.phone;
					conversation2.isRobot = true;
					nativeIntent = new Intent(getApplicationContext(), ChatActivity.class);
					nativeIntent.putExtra("item", conversation2);
					startActivity(nativeIntent);
					break;
				default:
					break;
				}
	
				// Cleared after any choice, so later keys go straight to the activity.
				actionSheet = null;
			}
		}, new DismissCallback() {
			@Override
			public void onCancel() {
				actionSheet = null;
			}
		});
		actionSheet.show(getSupportFragmentManager());
	}

	@Override
	public final void deleteCheckedMessages(int paramInt) {
		chatFragment.updateStatus(paramInt);
	}

	@Override
	public final void resendMessage(boolean paramBoolean) {
		chatFragment.resendMessage(paramBoolean);
	}

	@Override
	public final void deleteSelectedMessage() {
		chatFragment.deleteSelectedMessage();
	}

	@Override
	public final boolean isSelectionMode() {
		return chatFragment.isBatchMode();
	}

	/** The room screen has no commands of its own for system messages' buttons. */
	@Override
	public final void handleCommand(int command) {
	}

	/**
	 * The start time of whichever image animation is running; -1 means the next frame stamps it.
	 */
	long animationStartTime = -1;

	/**
	 * Plays the opening zoom backwards. Each field named tagK holds slot K of the stored tag, and
	 * every pair tagK and tag(K+8) runs from the full-screen value to the in-view value.
	 */
	static final class CloseImageAnimation implements Runnable
	{
		final NewMucChatActivity activity;
		private final DecelerateInterpolator interpolator;
		private final float tag6;
		private final float tag14;
		private final float tag7;
		private final float tag15;
		private final float tag4;
		private final float tag12;
		private final float tag5;
		private final float tag13;
		private final float tag0;
		private final float tag8;
		private final float tag1;
		private final float tag9;
		private final float tag2;
		private final float tag10;
		private final float tag3;
		private final float tag11;
		private final float fitX;
		private final float fitY;
		private final float fitScaleX;
		private final float fitScaleY;
		private final Matrix matrix;
		private final View blackView;
		private final View rootView;

		/**
		 * The arguments come in pairs (start, end) from tag slots 6/14, 7/15, 4/12, 5/13, 0/8,
		 * 1/9, 2/10 and 3/11, followed by the root's 96% translation and scale.
		 */
		CloseImageAnimation(NewMucChatActivity activity1, DecelerateInterpolator interpolator1, float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7, 
						float f8, float f9, float f10, float f11, float f12, float f13, float f14, float f15, float f16, float f17, float f18,float f19 , Matrix matrix1, View view, View view1)
		{
			super();
			activity = activity1;
			interpolator = interpolator1;
			tag6 = f;
			tag14= f1;
			tag7= f2;
			tag15= f3;
			tag4= f4;
			tag12= f5;
			tag5= f6;
			tag13= f7;
			tag0= f8;
			tag8= f9;
			tag1= f10;
			tag9= f11;
			tag2= f12;
			tag10= f13;
			tag3= f14;
			tag11= f15;
			fitX= f16;
			fitY= f17;
			fitScaleX= f18;
			fitScaleY= f19;
			matrix = matrix1;
			blackView= view;
			rootView= view1;

		}

		@Override
		public final void run() {
			// Timing works as in the opening: a 200 ms run measured from the shared start time and
			// capped at 1.
			if (activity.animationStartTime == -1) {
				activity.animationStartTime = System.currentTimeMillis();
			}
			float f = (System.currentTimeMillis() - activity.animationStartTime) / 200f;
			if (f > 1) {
				f = 1;
			}
			float i = interpolator.getInterpolation(f);

			float ax = tag6 + (tag14 - tag6) * i;
			float ay = tag7 + (tag15 - tag7) * i;
			float bx = tag4 + (tag12 - tag4) * i;
			float by = tag5 + (tag13 - tag5) * i;
			float cx = tag0 + (tag8 - tag0) * i;
			float cy = tag1+ (tag9 - tag1) * i;
			float cax = tag2 + (tag10 - tag2) * i;
			float cay = tag3 + (tag11 - tag3) * i;
			// The black layer fades from opaque to clear.
			float black = (1 - i) * 1f;

			// The root grows back from the 96% shrink to position 0 and scale 1.
			float r1 = fitX + (0 - fitX) * i;
			float r2 = fitY + (0 - fitY) * i;
			float r3 = fitScaleX + (1 - fitScaleX ) * i;
			float r4 = fitScaleY + (1 - fitScaleY) * i;

			activity.imageDetailView.setX(cx);
			activity.imageDetailView.setY(cy);
			activity.imageDetailView.setScaleX(cax);
			activity.imageDetailView.setScaleY(cay);
			matrix.reset();
			matrix.postScale(ax, ay, 0, 0);
			matrix.postTranslate(bx, by);
			activity.imageDetailView.setImageMatrix(matrix);
			blackView.setAlpha(black);
			rootView.setX(r1);
			rootView.setY(r2);
			rootView.setScaleX(r3);
			rootView.setScaleY(r4);
			// Once the last frame has drawn the image back over the tapped view, the image is
			// hidden and the black layer is made invisible.
			if (f < 1) {
				activity.imageDetailView.post(this);
			} else {
				activity.imageDetailView.setVisibility(View.GONE);
				blackView.setVisibility(View.INVISIBLE);
			}
		}

	}
}

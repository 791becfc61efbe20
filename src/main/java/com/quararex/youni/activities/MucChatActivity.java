/*
 * Drives a group chat screen on top of BaseChatActivity. onCreate works out the room and thread
 * from the launching intent, may fill the composer with a forwarded message or shared image, then
 * builds the message list, registers a broadcast receiver, connects the shared MucConnection and
 * applies the room state. The state held in currentRoom (-1, 0 or 1) decides in refreshRoomState
 * whether the composer shows or a read-only warning replaces it, and broadcast handling reloads or
 * replaces currentRoom and calls refreshRoomState again. onResume checks membership again and may
 * ask for verification. The gallery and settings sub-pages report back through onActivityResult
 * with request codes 2 and 1.
 */
package com.quararex.youni.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.store.message.MessageManager;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.model.AttachmentInfo;
import com.quararex.youni.attachment.model.AttachmentStore;
import com.quararex.youni.attachment.util.AttachmentTypeUtils;
import com.quararex.youni.ActivityTracker;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.ChatBgLinearLayout;
import com.quararex.youni.modules.WarningTipView;
import com.quararex.youni.modules.backpicture.BackPictureManager;
import com.quararex.youni.modules.list.ForwardItem;
import com.quararex.youni.modules.chat.ChatActions;
import com.quararex.youni.modules.message.ChatMessage;
import com.quararex.youni.modules.ModuleHelper;
import com.quararex.youni.modules.ProfileHelper;
import com.quararex.youni.modules.minipage.ContactCardParser;
import com.quararex.youni.modules.selectfile.SelectFileUtils;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.network.MucConnection;
import com.quararex.youni.providers.ContactsProvider2;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.io.File;
import java.util.HashMap;

public class MucChatActivity extends BaseChatActivity {
	private boolean enabled = true;
	/**
	 * Room shown on this screen. When no stored room matches a jid, a placeholder with only the
	 * jid and state -1 is used. refreshRoomState treats 0 as usable, 1 as read-only with the
	 * kicked tip, and -1 as having no room info.
	 */
	private RoomItem currentRoom;
	private BroadcastReceiver roomReceiver;
	private MucConnection mucConnection = null;
	/**
	 * True until the first real resize of the root layout, so the stored background is drawn once,
	 * when the layout's size is known.
	 */
	private boolean autoBackgroundEnabled = true;
	/**
	 * Background name last chosen; it is compared with "resource_default_1" and empty to set the
	 * default background style.
	 */
	private String backgroundName = null;
	/**
	 * Tip view currently in use, or null after state 0 dismissed it; each branch that shows a tip
	 * looks it up again by id.
	 */
	WarningTipView warningTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_chat_activity);

		// Runs after setContentView because it looks up the root layout by id to attach the resize
		// listener.
		initChatBackground();

		// 初始化房间信息并确定进入方式
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		entrance = intent.getIntExtra("entrance", -1);

		// 通过群内部，直接进入群聊窗口
		ForwardItem forwardItem = null;
		// Entered from a forwarded item: threadId is parsed from the item's string, so a
		// non-numeric value makes Long.parseLong throw here.
		if (extras != null && extras.get("item") != null) {
			forwardItem = (ForwardItem) extras.get("item");
			if (forwardItem != null) {
				threadId = Long.parseLong(forwardItem.threadId);
				String roomJid = forwardItem.address;
				currentRoom = RoomItem.load(this, roomJid);
				if (currentRoom == null) {
					currentRoom = new RoomItem();
					currentRoom.jid = roomJid;
					currentRoom.state = -1;
				}
			}
		} else if (extras != null && extras.get("room") != null) {
			// Entered with a room object; the thread id comes from the "threadId" extra.
			currentRoom = (RoomItem) extras.get("room");
			long thread_id = extras.getLong("threadId");
			// getLong returns 0 when the extra is absent, so 0 is treated as "not supplied" and
			// the id is looked up from the room jid instead.
			if (thread_id == 0) {
				thread_id = android.b.a_2.f.a(getApplicationContext(),
						currentRoom.jid);
			}
			threadId = thread_id;
		}
		// Only the forwarded-item path supplies a title for the list adapter built later in
		// initChatList.
		if (forwardItem != null) {
			itemTitle = forwardItem.title;
		}

		// 初始化了
		initialized = true;

		// A "sms_body" extra wins over "_id"; a forwarded message is only loaded when no body text
		// was passed.
		String txt = intent.getStringExtra("sms_body");
		if (txt != null) {
			composer.setText(txt);
		} else {
			long id = intent.getLongExtra("_id", -1);
			if (id != -1) {
				ChatMessage message = MessageManager.getInstance().getMessage(Long.toString(id));
				if (message != null) {
					String message_content = message.getBody();
					// Two copies of the body: message_content is trimmed of a leading link and
					// used for attachments and contact cards, while message_content2 is trimmed of
					// a marker span and used for plain text and locations.
					String message_content2 = message.getBody();
					if (!TextUtils.isEmpty(message_content)) {
						int start = 0, end = 0;
						boolean isLink = false;
						// Each branch matches one bracket style, with or without inner spaces, at
						// the very start of the body. start ends up just past the opening bracket
						// and end at the closing bracket.
						if (message_content.startsWith("[http://n.sdo.com/")) {
							start = message_content.indexOf("[http://n.sdo.com/") + 1;
							end = message_content.indexOf("]");
							isLink = true;
						} else if (message_content
								.startsWith("[ http://n.sdo.com/")) {
							start = message_content.indexOf("[ http://n.sdo.com/") + 1;
							end = message_content.indexOf(" ]") + 1;
							isLink = true;
						} else if (message_content
								.startsWith("<http://n.sdo.com/")) {
							start = message_content.indexOf("<http://n.sdo.com/") + 1;
							end = message_content.indexOf(">");
							isLink = true;
						} else if (message_content
								.startsWith("< http://n.sdo.com/")) {
							start = message_content.indexOf("< http://n.sdo.com/") + 1;
							end = message_content.indexOf(" >") + 1;
							isLink = true;
						} else if (message_content
								.startsWith("{http://n.sdo.com/")) {
							start = message_content.indexOf("{http://n.sdo.com/") + 1;
							end = message_content.indexOf("}");
							isLink = true;
						} else if (message_content
								.startsWith("{ http://n.sdo.com/")) {
							start = message_content.indexOf("{ http://n.sdo.com/") + 1;
							end = message_content.indexOf(" }") + 1;
							isLink = true;
						} else if (message_content
								.startsWith("(http://n.sdo.com/")) {
							start = message_content.indexOf("(http://n.sdo.com/") + 1;
							end = message_content.indexOf(")");
							isLink = true;
						} else if (message_content
								.startsWith("( http://n.sdo.com/")) {
							start = message_content.indexOf("( http://n.sdo.com/") + 1;
							end = message_content.indexOf(" )") + 1;
							isLink = true;
						} else if (message_content
								.startsWith("|http://n.sdo.com/")) {
							start = message_content.indexOf("|http://n.sdo.com/") + 1;
							end = message_content.indexOf(" |") + 1;
							isLink = true;
						} else if (message_content
								.startsWith("| http://n.sdo.com/")) {
							start = message_content.indexOf("| http://n.sdo.com/") + 1;
							end = message_content.indexOf(" |") + 1;
							isLink = true;
						} else {
							// Body with no leading link: the span runs from the first char 0 to
							// the next one. If either is missing, indexOf returns -1 and the range
							// check below rejects it.
							int firstPos = message_content.indexOf(0);
							int lastPos = message_content.indexOf(0, firstPos+1);
							start = firstPos;
							end = lastPos;
						}
						// A missing or reversed range leaves the text untouched except for the
						// optional "[name]" prefix taken from the intent.
						if (start == -1 || end == -1 || end <= start) {
							String name = intent
									.getStringExtra("forward_message_name");
							if (!TextUtils.isEmpty(name)) {
								message_content2 = "[" + name + "]"
										+ message_content2;
							}
						} else {
							if (isLink) {
								// Removes the whole bracketed link. For "[X]ab(c)" with "[X"
								// matching: start 1, end 2, so substring(0, 0) + substring(3)
								// gives "ab(c)".
								message_content = message_content.substring(0,
										--start)
										+ message_content.substring(++end);
								// Then cuts from the last "(" onward: "ab(c)" has "(" at 2 and
								// becomes "ab". A "(" at index 0 empties the text, and no "("
								// keeps it as is.
								int index = message_content.lastIndexOf("(");
								if (index > 0) {
									message_content = message_content
											.substring(0, index);
								} else if (index != -1) {
									message_content = "";
								}
							} else {
								// Drops the span between the two char-0 markers, both included.
								// For "a\0b\0c", start 1 and end 3 give "a" + "c" = "ac", which
								// then gets the "[name]" prefix if one was passed.
								message_content2 = message_content2.substring(
										0, start)
										+ message_content2.substring(end + 1,
												message_content2.length());
								String name = intent
										.getStringExtra("forward_message_name");
								if (!TextUtils.isEmpty(name)) {
									message_content2 = "[" + name + "]"
											+ message_content2;
								}
							}
						}
					}

					// 确定消息的消息类型并设置转发内容
					if (AttachmentTypeUtils.isLocation(message_content2)) {

						// 为位置消息
						forwardContent = message_content2;
						// A location is forwarded as text only, so any previous attachment is
						// cleared.
						attachment = null;
						// replaceAll reads the default emotion text as a regular expression. The
						// bracketed maps link is only stripped when that text occurred in the
						// body.
						String EMOTION_PHONE_KEYWORD = EmotionManager.getDefaultEmotionText();
						if (message_content2 != null
								&& message_content2
										.indexOf(EMOTION_PHONE_KEYWORD) != -1) {
							String stripped = message_content2.replaceAll(
									EMOTION_PHONE_KEYWORD, "");
							int start, end;
							if ((start = stripped
									.indexOf("[http://maps.google.com/maps")) != -1) {
								// end is measured in the rest of the string and shifted back by
								// start. For stripped "ab[M]cd" with "[M" matching: start 2
								// becomes 3, "]" sits at 1 in "M]cd", so end is 4, and
								// substring(0, 2) + substring(5) gives "abcd". Without a "]", end
								// becomes start - 1 and nothing is cut.
								end = stripped.substring(++start)
										.indexOf("]")
										+ start;
								if (end > start) {
									message_content2 = stripped
											.substring(0, --start)
											+ stripped.substring(end + 1);
								}
							}
						}

						// If stripping left nothing, the localized "my location" text is shown.
						if (TextUtils.isEmpty(message_content2)) {
							message_content2 = getString(R.string.emotion_location_mylocation);
						}

						composer.setAttachment(8, null, message_content2);
					} else {
						// forwarded marks that an attachment branch handled the message. The text
						// and contact-card fallback below runs only when it stayed false.
						String attachmentPath = message.getAttachmentPath();
						// 附件已处理时不再按文本或名片转发
						boolean forwarded = false;

						if (attachmentPath != null) {

							// 为文件类型
							if (AttachmentTypeUtils.isFile(attachmentPath)) {
								forwarded = true;

								forwardContent = message_content;

								// 设置回显信息
								AttachmentInfo info = AttachmentStore
										.find(this, attachmentPath);
								// Uses the stored size first and measures the file on disk when
								// that size is 0. Any size that is not positive makes info null,
								// and the toast below reports it.
								int fileSize = 0;
								// The file path is the attachment path with its first 15
								// characters dropped; the same offset is applied to info.getPath()
								// below.
								String filePath = attachmentPath
										.substring(15);
								// With a remote URL the forward reuses it; without one a
								// local-only file attachment is created. Either way the new name
								// is ":" + current millis + ":" + path.
								if (info != null && info.getRemoteUrl() != null) {
									fileSize = info.getSize();
									if (fileSize == 0) {
										fileSize = (int) FileUtils.getFileSize(filePath);
									}
									if (fileSize > 0) {
										try {
											info = AttachmentTypeUtils
													.createFile(
															this,
															fileSize,
															":"
																	+ System
																			.currentTimeMillis()
																	+ ":"
																	+ filePath,
															info.getRemoteUrl());
										} catch (AttachmentException e) {
											info = null;
											e.printStackTrace();
										}
									} else {
										info = null;
									}
								} else {
									fileSize = (int) FileUtils.getFileSize(filePath);
									if (fileSize > 0) {
										try {
											info = AttachmentTypeUtils
													.createLocalFile(this, fileSize, ":"
															+ System
																	.currentTimeMillis()
															+ ":" + filePath);
										} catch (AttachmentException e) {
											info = null;
											e.printStackTrace();
										}
									} else {
										info = null;
									}
								}

								// Every creation failure ends here: the user gets a toast and
								// attachment is left as it was.
								if (info == null) {
									Toast.makeText(this,
											R.string.can_not_forward,
											Toast.LENGTH_SHORT).show();
								} else {
									attachment = info;
									Bitmap bp = null;
									// Only file type 2 gets a preview image, built with
									// ThumbnailUtils, which needs API level 8 or higher.
									if (SelectFileUtils.getFileType(new File(info.getPath()
											.substring(15))) == 2) {
										if (Build.VERSION.SDK_INT >= 8) {
											bp = ThumbnailUtils
													.createVideoThumbnail(info
															.getPath()
															.substring(15), 3);
										}
									}

									Uri uri = null;
									if (bp != null) {
										// The thumbnail is written to file_icon.png, and the URI
										// points at that file, so the bitmap can be recycled right
										// after the save.
										BitmapUtils2.saveBitmap(AppContext.getInstance(), bp, "file_icon.png");
										uri = Uri
												.fromFile(new File(
														BitmapUtils2.storageDir,
														"file_icon.png"));
										bp.recycle();
									}

									if (TextUtils.isEmpty(message_content)) {

										String size = FileUtils.formatSize(info.getSize());
										String filePathString = info.getPath()
												.substring(15);
										String fileName = filePathString
												.substring(filePathString
														.lastIndexOf(File.separator) + 1);
										// Long names keep at most 15 characters before the
										// extension. "averylongfilename_report.pdf" (dot at 24)
										// becomes "averylongfilena...pdf" with the dot kept,
										// giving "averylongfilena....pdf". A name without an
										// extension becomes its first 15 characters plus "...".
										if (fileName.length() > 15) {
											int lastStartIndex = fileName
													.lastIndexOf(".");
											if (lastStartIndex > 0) {
												fileName = fileName.substring(
														0,
														Math.min(
																lastStartIndex,
																15))
														+ "..."
														+ fileName
																.substring(lastStartIndex);
											} else {
												fileName = fileName
														.substring(0, 15)
														+ "...";
											}
										}
										String tempContent = getString(
												R.string.file_preview_info,
												fileName, size);
										composer.setAttachment(3, uri, tempContent);
									} else {

										composer.setAttachment(3, uri, message_content);
									}
								}
							}
							// 是否为图片类型
							else if (AttachmentTypeUtils
									.isImage(attachmentPath)) {
								forwarded = true;

								forwardContent = message_content;

								// 设置回显信息
								AttachmentInfo info = AttachmentStore
										.find(this, attachmentPath);
								Uri uri = null;
								boolean bigPic = false;
								// A remote copy keeps its stored height and width and counts as
								// the large image. Otherwise the bitmap is read from disk.
								if (info != null && info.getRemoteUrl() != null) {
									bigPic = true;
									try {
										info = AttachmentTypeUtils
												.createImage(this, info.getHeight(),
														info.getWidth(),
														attachmentPath,
														info.getRemoteUrl());
									} catch (AttachmentException e) {
										info = null;
										e.printStackTrace();
									}
								} else {
									// Tries the large-image directory first and falls back to the
									// normal one. bigPic records which one held the bitmap so the
									// preview URI uses the same directory.
									Bitmap bp = BitmapUtils2.loadBitmapFile(attachmentPath,
											AttachmentPaths.largeImageDir);
									if (bp == null) {
										bigPic = false;
										bp = BitmapUtils2.loadBitmapFile(attachmentPath,
												AttachmentPaths.imageDir);
									} else {
										bigPic = true;
									}

									try {
										info = AttachmentTypeUtils
												.createImageFromBitmap(this, bp);
									} catch (AttachmentException e) {
										info = null;
										e.printStackTrace();
									}

								}

								if (info == null) {
									Toast.makeText(this,
											R.string.can_not_forward,
											Toast.LENGTH_SHORT).show();
								} else {
									attachment = info;
									// The preview is read from the directory that bigPic chose,
									// using the new attachment's path.
									uri = Uri
											.fromFile(bigPic ? new File(
													AttachmentPaths.largeImageDir,
													info.getPath())
													: new File(
															AttachmentPaths.imageDir,
															info.getPath()));

									if (TextUtils.isEmpty(message_content)) {

										String size = FileUtils.formatSize(info.getSize());
										message_content = getString(
												R.string.attachment_preview_info_size,
												size);
									}
									composer.setAttachment(1, uri, message_content);
								}
							}
							// 是否为声音类型
							else if (AttachmentTypeUtils
									.isAudio(attachmentPath)) {
								forwarded = true;

								forwardContent = message_content;

								// 设置回显信息
								int duration = 0;
								// The duration is read from the name: the digits after the last
								// '_' up to five characters before the end. For "v_42abcde": index
								// 1, len 9, substring(2, 4) = "42". When the span is empty or
								// there is no '_', the duration stays 0.
								int index = attachmentPath.lastIndexOf('_');
								int len = attachmentPath.length();
								if (index != -1 && index + 1 < len - 5) {
									String size = attachmentPath.substring(++index, len - 5);
									duration = Integer.parseInt(size);
								}

								AttachmentInfo info = AttachmentStore
										.find(this, attachmentPath);
								if (info != null && info.getRemoteUrl() != null) {
									try {
										info = AttachmentTypeUtils
												.createAudio(this, duration,
														attachmentPath,
														info.getRemoteUrl());
									} catch (AttachmentException e) {
										info = null;
										e.printStackTrace();
									}
								} else {
									try {
										info = AttachmentTypeUtils
												.createLocalAudio(this, duration,
														attachmentPath);
									} catch (AttachmentException e) {
										info = null;
										e.printStackTrace();
									}
								}

								if (info == null) {
									Toast.makeText(this,
											R.string.can_not_forward,
											Toast.LENGTH_SHORT).show();
								} else {
									attachment = info;
									if (TextUtils.isEmpty(message_content)) {
										String size = FileUtils.formatSize(info.getSize());
										message_content = getString(
												R.string.attachment_preview_info_size,
												size);
									}

									composer.setAttachment(2, null, message_content);
								}
							}
							// 是否为视频类型
							else if (AttachmentTypeUtils
									.isVideo(attachmentPath)) {
								forwarded = true;

								forwardContent = message_content;

								// 设置回显信息
								int duration = 0;
								int index = attachmentPath.lastIndexOf('_');
								int len = attachmentPath.length();
								if (index != -1 && index + 1 < len - 5) {
									String size = attachmentPath.substring(++index, len - 5);
									duration = Integer.parseInt(size);
								}

								AttachmentInfo info = AttachmentStore
										.find(this, attachmentPath);
								// The remote path needs both the media URL and the thumbnail URL;
								// otherwise the clip and its jpg sibling are copied locally.
								if (info != null && info.getRemoteUrl() != null
										&& info.getThumbnailUrl() != null) {
									try {
										info = AttachmentTypeUtils
												.createVideo(this, duration,
														attachmentPath,
														info.getRemoteUrl(), info.getThumbnailUrl());
									} catch (AttachmentException e) {
										info = null;
										e.printStackTrace();
									}
								} else {
									// One timestamp names both copies, so the clip and its ".jpg"
									// preview share a base name. The sibling path comes from
									// replacing "3gp" or "mp4" with "jpg" in the attachment path.
									long time = System.currentTimeMillis();

									if (attachmentPath.endsWith(".3gp")) {
										FileUtils.copyFile(
												attachmentPath,
												AttachmentPaths.videoDir,
												time + ".3gp",
												AttachmentPaths.videoDir);
										FileUtils.copyFile(
												attachmentPath.replace("3gp",
														"jpg"),
												AttachmentPaths.videoDir,
												time + ".jpg",
												AttachmentPaths.videoDir);
									} else {
										FileUtils.copyFile(
												attachmentPath,
												AttachmentPaths.videoDir,
												time + ".mp4",
												AttachmentPaths.videoDir);
										FileUtils.copyFile(
												attachmentPath.replace("mp4",
														"jpg"),
												AttachmentPaths.videoDir,
												time + ".jpg",
												AttachmentPaths.videoDir);
									}
									try {
										info = AttachmentTypeUtils
												.createLocalVideo(this, duration,
														attachmentPath);
									} catch (AttachmentException e) {
										info = null;
										e.printStackTrace();
									}
								}

								if (info == null) {
									Toast.makeText(this,
											R.string.can_not_forward,
											Toast.LENGTH_SHORT).show();
								} else {
									attachment = info;
									// The preview is the jpg sibling in the video directory, found
									// by the same extension swap on the new attachment's path.
									Uri uri = Uri
											.fromFile(info.getPath().endsWith(".mp4") ? new File(
													AttachmentPaths.videoDir,
													info.getPath().replace("mp4",
															"jpg"))
													: new File(
															AttachmentPaths.videoDir,
															info.getPath().replace(
																	"3gp",
																	"jpg")));
									if (TextUtils.isEmpty(message_content)) {
										String size = FileUtils.formatSize(info.getSize());
										int picwidth = info.getWidth();
										int picheight = info.getHeight();
										message_content = getString(
												R.string.attachment_preview_info,
												size, picwidth, picheight);
									}
									composer.setAttachment(4, uri, message_content);
								}
							}
							// 是否为电子名片
							else if (AttachmentTypeUtils
									.isVcard(attachmentPath)) {
								// A vCard is forwarded only when its file is in the vCard
								// directory, and then as plain composer text with no attachment.
								// Otherwise forwarded stays false and the text fallback runs.
								if (FileUtils.existsInDir(attachmentPath,
										AttachmentPaths.vcardDir)) {
									forwarded = true;
									String content = AttachmentTypeUtils
											.readVcard(attachmentPath);
									composer.setText(content);
								}
							}
							// 是否为表情
							else if (AttachmentTypeUtils
									.isEmotion(attachmentPath)) {
								forwarded = true;
								forwardContent = message_content;
								String filePath = AttachmentPaths.emotionDir
										+ File.separator + attachmentPath;
								AttachmentInfo info = new AttachmentInfo();
								// inJustDecodeBounds makes decodeFile fill in only outWidth and
								// outHeight, without allocating pixels, which is enough for the
								// attachment's dimensions.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(filePath, options);
								info.setHeight(options.outHeight);
								info.setWidth(options.outWidth);
								info.setFileName(attachmentPath);
								info.setSize((int) FileUtils.getFileSize(filePath));
								// The resource path is set only when the emotion file name splits
								// into exactly three parts; the third part names the file under
								// "emotion/".
								String sets[] = EmotionUtils.splitEmoFileName(attachmentPath);
								if (sets.length == 3) {
									info.setResourcePath("emotion" + "/" + sets[2]);
								}
								attachment = info;
								Uri uri = Uri.fromFile(new File(AttachmentPaths.emotionDir, info.getPath()));
								if (TextUtils.isEmpty(null)) {
									String size = FileUtils.formatSize(info.getSize());
									message_content = getString(R.string.attachment_preview_info_size, size);
									composer.setAttachment(1, uri, message_content);
								} else {
									composer.setAttachment(1, uri, null);
								}
							}
						}
						// Without a handled attachment, a body starting with the contact-card
						// prefix is parsed into a card, and anything else goes in as plain text.
						if (!forwarded) {
							if (message_content.startsWith("youni名片")) {
								forwardContent = message_content;
								if (message_content.startsWith("youni名片")) {
									HashMap<String, String> cardmap = ContactCardParser
											.parse(message_content);
									final String name = cardmap.get("姓名");
									final String number = cardmap.get("电话");
									if (!TextUtils.isEmpty(number)) {
										// Posted to the composer's queue so the card is set after
										// views that are still being laid out are ready. It is
										// skipped when the parsed map has no phone number.
										composer.post(new Runnable() {

											@Override
											public void run() {
												composer.setContactCard(recipient,
														name, number);
											}

										});

									}
								}
							} else {
								// Uses the copy with markers trimmed and the optional "[name]"
								// prefix.
								composer.setText(message_content2);
							}
						}
					}
				}
			} else {
				// 用于接受来自聊天中的转发图片
				if (intent.getBooleanExtra("forward_image",
						false)) {
					// 图片类型
					Uri uri = null;
					// Shared image from another chat: the preview shows at once, and the
					// attachment is built off the UI thread.
					Bundle bundle = intent.getExtras();
					if (bundle.containsKey(Intent.EXTRA_STREAM)) {
						uri = (Uri) bundle
								.getParcelable(Intent.EXTRA_STREAM);
					}
					if (uri != null) {
						composer.setAttachment(1, uri, "");
						// Send stays disabled until the background build succeeds. On failure it
						// stays disabled and an unsupported-format toast is shown.
						composer.setSendEnabled(false);
						final Uri u = uri;
						new Thread(new Runnable() {
							@Override
							public void run() {
								attachment = ChatActions.createImageAttachment(u.getPath());
								if (attachment == null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													MucChatActivity.this,
													R.string.unsupported_attachment_format,
													Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// 已经准备好了，点击发送按钮
											composer.setSendEnabled(true);
										}
									});
								}
							}
						}).start();
					}

				}
			}
		}

		// Built after the intent is read, because the adapter uses itemTitle and the intent's
		// "highlight" extra.
		initChatList();

		// 初始化广播
		roomReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(intent);
			}

		};

		// Every listed action goes to handleBroadcast, which passes it to the base class first and
		// then handles the room-specific ones.
		IntentFilter intentf = new IntentFilter();
		intentf.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
		intentf.addAction("com.youni.muc.OCCUPANT_CHANGE_ACTION");
		intentf.addAction("com.youni.muc.ROOM_NAME_CHANGE_ACTION");
		intentf.addAction("com.youni.muc.MUC_INIT_SUCCESS_ACTION");
		intentf.addAction("com.youni.muc.ROOM_MSG_REMIND_CHANGE_ACTION");
		intentf.addAction("com.quararex.youni.action.switching");
		intentf.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
		intentf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentf.addAction("service_connected");
		intentf.addAction("com.quararex.youni.action_wallpaper_changed");
		intentf.addAction("audio_record_method_changed");
		intentf.addAction("com.youni.muc.ROOM_CHANGE");
		intentf.addAction("com.quararex.youni.action.CONTACT_PHOTO_CHANGE");
		
		registerReceiver(roomReceiver, intentf);
		// The shared group connection is started here if it exists but is not connected, so the
		// state checks below may find it still disconnected.
		mucConnection = ((AppContext) getApplication()).getMucConnection();
		if (mucConnection != null && !mucConnection.isConnected()) {
			mucConnection.connect();
		}

		// The settings button and the room state are applied before the session is set up below.
		updateMucSettingsVisibility();
		
		// 刷新群状态
		refreshRoomState();

		// For a usable room, fresh room info is requested only when connected, and the room is
		// saved either way.
		if (currentRoom.state == 0) {
			if (mucConnection != null && mucConnection.isConnected()) {
				mucConnection.requestRoomInfo(currentRoom.jid);
			}
			RoomItem.save(this, currentRoom);
		}

		// Group mode addresses the chat by room jid: the session's number and room jid are both
		// that jid, and no single contact is set.
		composer.setMucMode(true);
		session.setContact(null);
		session.setNumber(currentRoom.jid);
		session.setRoomJid(currentRoom.jid);
		session.setThreadId(threadId);
		session.setMucMode(true);
		chatBar.refresh();
		View tab_title = findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
		ModuleHelper.init(this, false);

	}

	/**
	 * Applies currentRoom's state to the UI. -1 and 1 hide the composer, details and gallery click
	 * and show a warning. 0 shows them and may warn about a missing profile photo or name. A null
	 * room leaves the UI unchanged.
	 */
	private void refreshRoomState() {
		if (currentRoom != null) {
			titleView.setText(currentRoom.getDisplayName(this));
			if (currentRoom.state == -1) {
				composer.setVisibility(View.GONE);
				showNoRoomInfoMode();
				detailView.setVisibility(View.GONE);
				galleryButton.setOnClickListener(null);
				detailArrow.setVisibility(View.GONE);
				warningTip = (WarningTipView) findViewById(R.id.chat_warning);
				// Tip choice for state -1: disconnected gives a network-failure tip; connected
				// with "muc_init_status" still "0" gives the syncing tip; connected with any other
				// status gives the no-data tip; no connection object gives the generic tip.
				String muc_init_status = AppContext.getPreference("muc_init_status",
						"0");
				if (mucConnection != null && !mucConnection.isConnected()) {
					warningTip
							.setTip(this, R.string.no_room_info_network_fail);
				} else {
					if (mucConnection != null && mucConnection.isConnected()) {
						if ("0".equals(muc_init_status)) {
							warningTip.setTip(this,
									R.string.no_room_info_syncing);
						} else {
							warningTip.setTip(this,
									R.string.no_room_info_sync_null);
						}
					} else {
						warningTip.setTip(this, R.string.no_room_info);
					}
				}
				warningTip.setVisibility(View.VISIBLE);
				warningTip.setTipType(0);
				warningTip.show();
			} else if (currentRoom.state == 1) {
				composer.setVisibility(View.GONE);
				showReadOnlyMode();
				detailView.setVisibility(View.GONE);
				galleryButton.setOnClickListener(null);
				detailArrow.setVisibility(View.GONE);
				updateMucSettingsVisibility();
				warningTip = (WarningTipView) findViewById(R.id.chat_warning);
				warningTip.setTip(this, R.string.muc_kicked_tip);
				warningTip.setVisibility(View.VISIBLE);
				warningTip.setTipType(0);
				warningTip.show();
			} else if (currentRoom.state == 0) {
				composer.setVisibility(View.VISIBLE);
				
				inputDisabled = false;
				sendDisabled = false;

				detailView.setVisibility(View.VISIBLE);
				galleryButton.setOnClickListener(this);
				detailArrow.setVisibility(View.VISIBLE);
				updateMucSettingsVisibility();
				if (warningTip != null) {
					warningTip.dismiss();
					warningTip = null;
				}
				// Only one reminder is shown: a missing self photo is checked first, and the self
				// name only when the photo exists.
				boolean hasSelfPhoto = false;
				File selfPhotoFile = new File(FileUtils.getPhotoFilePath());
				if (selfPhotoFile.exists()) {
					hasSelfPhoto = true;
				}
				if (!hasSelfPhoto) {
					warningTip = (WarningTipView) findViewById(R.id.chat_warning);
					warningTip.setTip(this, R.string.muc_check_self_photo);
					warningTip.setVisibility(View.VISIBLE);
					warningTip.setTipType(0);
					warningTip.show();
				} else {
					boolean hasSelfName = false;
					if (!TextUtils.isEmpty(ProfileHelper.getSelfName())) {
						hasSelfName = true;
					}
					if (!hasSelfName) {
						warningTip = (WarningTipView) findViewById(R.id.chat_warning);
						warningTip.setTip(this, R.string.muc_check_self_name);
						warningTip.setVisibility(View.VISIBLE);
						warningTip.setTipType(0);
						warningTip.show();
					}
				}
				// The 200 ms delay lets the list settle before scrolling to the newest message.
				composer.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollToBottom(true);
					}
				}, 200);

			}

		}
	}

	/**
	 * The settings button is visible only while the connection is up and the room is in state 0; a
	 * null connection or room hides it.
	 */
	@Override
	protected final void updateMucSettingsVisibility() {
		if (mucConnection != null && mucConnection.isConnected() && currentRoom != null
				&& currentRoom.state == 0) {
			settingsButton.setVisibility(View.VISIBLE);
		} else {
			settingsButton.setVisibility(View.GONE);
		}
	}
	
	// 用于处理刷新
	@Override
	protected final void handleBroadcast(Intent intent) {
		
		// The base class handles the broadcast first; the branches below add room-specific work
		// and match on the action string.
		super.handleBroadcast(intent);
		String action = intent.getAction();
		
		// Only a wallpaper change for this chat's normalized number, or for the default wallpaper,
		// repaints the background.
		if ("com.quararex.youni.action_wallpaper_changed".equals(action)) {
			String number = intent
				.getStringExtra("number");
			if (TextUtils.isEmpty(number))
				return;
			if (number
					.equals(PhoneNumberUtils2.normalize(session
					.getNumber()))
					|| number
							.equals("default_wallpaper")) {
				backgroundName = BackPictureManager
						.applyBackground(this, session
								.getNumber(),
								(ChatBgLinearLayout) findViewById(R.id.root),
								0);
				// The default background style is used when no background is set or the built-in
				// "resource_default_1" is chosen.
				if ("resource_default_1".equals(backgroundName)
						|| TextUtils.isEmpty(backgroundName)) {
					backgroundStyle.setDefault(true);
				} else {
					backgroundStyle.setDefault(false);
				}
			}
		} else if ("com.youni.muc.MUC_INIT_SUCCESS_ACTION".equals(action)) {
			// Group initialization finished: the room is loaded again from storage, with the same
			// placeholder fallback as in onCreate.
			String roomJid = currentRoom.jid;
			currentRoom = RoomItem.load(this, currentRoom.jid);
			if (currentRoom == null) {
				currentRoom = new RoomItem();
				currentRoom.jid = roomJid;
				currentRoom.state = -1;
			}
			// 设置群名称
			titleView.setText(currentRoom.getDisplayName(this));
			refreshRoomState();
		} else if ("com.youni.muc.OCCUPANT_CHANGE_ACTION"
				.equals(intent.getAction())) {
			String roomJid = intent.getStringExtra("room_jid");
			// Only occupant changes for this room's jid reload it; null or empty jids are ignored.
			if (currentRoom != null && roomJid != null
					&& roomJid.length() != 0
					&& roomJid.equals(currentRoom.jid)) {
				currentRoom = RoomItem.load(this, roomJid);
				if (currentRoom == null) {
					currentRoom = new RoomItem();
					currentRoom.jid = roomJid;
					currentRoom.state = -1;
				}
				// 设置群名称
				titleView.setText(currentRoom.getDisplayName(this));
				refreshRoomState();
			}
		}
		else if ("com.youni.muc.ROOM_NAME_CHANGE_ACTION"
				.equals(intent.getAction())) {
			String roomJid = intent.getStringExtra("room_jid");
			// A name or avatar change updates only the fields in memory and the title; it does not
			// call refreshRoomState or save anything.
			if (roomJid != null && roomJid.length() != 0
					&& roomJid.equals(currentRoom.jid)) {
				String roomName = intent.getStringExtra("room_name");
				if (roomName != null) {
					currentRoom.name = roomName;
					// 设置群名称
					titleView.setText(currentRoom.getDisplayName(this));
				}
				String roomAvatarUrl = intent.getStringExtra("avatar_url");
				if (roomAvatarUrl != null) {
					currentRoom.avatarUrl = roomAvatarUrl;
				}
			}
		} else if ("com.youni.muc.MUC_HAS_CHANGE_ACTION"
				.equals(intent.getAction())) {
			// Reloads the room by its current jid, with the usual placeholder fallback.
			String roomJid = currentRoom.jid;
			currentRoom = RoomItem.load(this, roomJid);
			if (currentRoom == null) {
				currentRoom = new RoomItem();
				currentRoom.jid = roomJid;
				currentRoom.state = -1;
			}
			// 设置群名称
			titleView.setText(currentRoom.getDisplayName(this));
			refreshRoomState();
		} else if ("com.youni.muc.ROOM_MSG_REMIND_CHANGE_ACTION"
				.equals(intent.getAction())) {
			String roomJid = intent.getStringExtra("room_jid");
			boolean roomMsgRemind = intent.getBooleanExtra("room_msg_remind",
					false);
			// The "room_jid" extra is compared without a null check, so this action is expected to
			// carry it.
			if (roomJid.equals(currentRoom.jid)) {
				currentRoom.msgRemind = roomMsgRemind;
			}
		} else if ("com.youni.muc.ROOM_CHANGE".equals(intent
				.getAction())) {
			Bundle icicle = intent.getExtras();
			if (icicle != null) {
				RoomItem room = (RoomItem) icicle.getParcelable("room");
				// The room from the broadcast replaces currentRoom outright when its jid matches,
				// and refreshRoomState then sets the title and UI from it.
				if (room != null && room.jid
						.equals(currentRoom.jid)) {
					if (room.name != null 
							&& !room.name.equals(currentRoom.name)) {
						titleView.setText(room.getDisplayName(this));
					}
					currentRoom = room;
					refreshRoomState();
				}
			}
		}else if("com.quararex.youni.action.CONTACT_PHOTO_CHANGE".equals(action)){
			// Contact photos are drawn by the list rows, so redrawing the adapter picks up the new
			// image.
			if(listAdapter != null){
				listAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Builds the group-mode adapter over the base class's message cursor with the intent's
	 * highlight text, then resets loadedCount to zero and calls the message observer once by hand.
	 */
	@Override
	protected final void initChatList() {
		super.initChatList();
		highlight = getIntent().getStringExtra("highlight");

		listAdapter = new MessageListAdapter(
				this, messageCursor, 0,
				recipient, itemTitle, highlight, true);
		listAdapter.setHandler(messageHandler);
		listView.setAdapter(listAdapter);
		loadedCount = 0;
		messageObserver.onChange(false);
	}

	@Override
	protected final void initChatBackground() {
		super.initChatBackground();
		// The grey-line drawable is applied at once; the stored background waits for the first
		// resize, when the width and height are known.
		final ChatBgLinearLayout layout = (ChatBgLinearLayout) findViewById(R.id.root);
		ViewUtils.applyBackground(this, layout, R.drawable.bg_greyline);
		layout.setOnResizeListener(new ChatBgLinearLayout.OnResizeListener() {

			@Override
			public void onResize(boolean resized, int wight, int height) {
				if (resized) {
					// The flag is cleared before drawing, so later resizes reuse backgroundName
					// instead of looking it up and drawing again.
					if (autoBackgroundEnabled) {
						autoBackgroundEnabled = false;
						backgroundName = BackPictureManager
								.getBackgroundName(MucChatActivity.this,
										session.getNumber(), 0);
						BackPictureManager
								.drawBackground(MucChatActivity.this, layout, wight,
										height, backgroundName);
					}

					// The style flag is set again on every resize, with the same rule as the
					// wallpaper broadcast.
					if ("resource_default_1".equals(backgroundName)
							|| TextUtils.isEmpty(backgroundName)) {
						backgroundStyle.setDefault(true);
					} else {
						backgroundStyle.setDefault(false);
					}
				}
			}
		});
	}

	/**
	 * After the base class, starts a single-chat send to the given number with the localized
	 * upgrade reminder as the body and "muc_remind_upgrade" set to 1. An empty number skips this.
	 */
	@Override
	protected final void sendUpgradeRemind(String number) {
		super.sendUpgradeRemind(number);
		if (TextUtils.isEmpty(number))
			return;
		Intent intent = new Intent();
		intent.setAction("com.quararex.youni.chat.send");
		intent.setType("chat/single");
		intent.putExtra("number", number);
		intent.putExtra("muc_remind_upgrade", 1);
		// The room's reminder time is updated before the send activity starts.
		currentRoom.updateRemindTime(this);
		intent.putExtra("sms_body",
				getString(R.string.muc_chat_activity_remind_upgrade));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.remove(this);
		// Undoes the registration from onCreate; the null check covers a destroy that happens
		// before the receiver exists.
		if (roomReceiver != null) {
			unregisterReceiver(roomReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only when "sms_safe" is 0 and "sms_safe_range" is 1; both default to "1" and are
		// parsed as integers.
		if (Integer.valueOf(AppContext.getPreference(
				"sms_safe", "1")).intValue() == 0
				&& Integer
						.valueOf(AppContext
								.getPreference("sms_safe_range", "1")).intValue() == 1) {
			Cursor c = null;

			try {
				// Looks for a protected-contact row whose phone column holds the room jid with
				// type 1. A match, with a service present that reports not verified, opens
				// verification with request code 25.
				c = this.getContentResolver().query(
						ContactsProvider2.SContacts.CONTENT_URI,
						null,
						"scontact_type=1 AND scontact_phone=?",
						new String[] { currentRoom.jid }, null);
				if (c != null && c.getCount() > 0) {
					if (((AppContext) this.getApplicationContext())
							.getService() != null) {
						try {
							if (((AppContext) this
									.getApplicationContext()).getService()
									.isVerified() == false) {
								Intent i = new Intent();
								i.setClass(this, VerifyActivity.class);
								i.putExtra("key_from_setting",
										true);
								this.startActivityForResult(
										i, 25);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception i) {
				i.printStackTrace();
			} finally {
				// The cursor is closed whether the query or the service call failed, because any
				// exception is caught above.
				if (c != null) {
					c.close();
				}
			}
		}

		// Membership is checked on every resume, so a removal is seen when returning from a
		// sub-page.
		checkSelfInRoom();
		if (EmotionPackageManagerActivity.isChanged()) {
			listView.invalidateViews();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.add(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Batch operations are removed from the message menu on group chats.
		menu.removeItem(R.id.menu_message_batch_opertations);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_muc_detail_gallery:
			// 打开群相册
			galleryButton.setClickable(false);
			// The gallery button stays unclickable until request code 2 returns, which blocks
			// double opening.
			Intent i = new Intent(this, MucGalleryActivity.class);
			i.putExtra("room", (Parcelable) currentRoom);
			openingSubPage = true;
			startActivityForResult(i, 2);
			overridePendingTransition(0, 0);
			break;
		// Settings open only when the room has a known owner; otherwise the click does nothing.
		case R.id.btn_muc_settings:
			// 打开群设置
			if (currentRoom.owner != null) {
				Intent settingsIntent = new Intent(this, MucSettingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("room", currentRoom);
				settingsIntent.putExtras(bundle);
				openingSubPage = true;
				startActivityForResult(settingsIntent, 1);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from settings closes this chat as well.
		if (requestCode == 1) {
			// 群设置返回值
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == 2) {
			// Clickability comes back whatever the gallery returned. With RESULT_OK,
			// "next_operation" 1 closes the chat and 2 opens settings as request 1.
			galleryButton.setClickable(true);
			if (resultCode == RESULT_OK) {
				int next = data.getIntExtra("next_operation", 0);
				if (next == 1) {
					finish();
				} else if (next == 2) {
					Intent intent111 = new Intent(this,
							MucSettingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("room", currentRoom);
					intent111.putExtras(bundle);
					openingSubPage = true;
					startActivityForResult(intent111, 1);
				}
			}
		}
	}

	/**
	 * Returns false without changing the UI unless the room is in state 0. When self is not found
	 * among the members, the screen turns read-only with the "not in room" tip.
	 */
	private boolean checkSelfInRoom() {
		String[] contacts = currentRoom.getMembers();
		boolean isSelfInRoom = false;

		if (currentRoom.state != 0) {
			return false;
		}

		String self = AccountUtils.getSelfPhoneNumber();
		if (self != null && self.length() > 0 && contacts != null) {
			for (String number : contacts) {
				// Matches when either number ends with the other, so "+15550001" and "5550001"
				// count as the same member. An empty or missing self number or member list leaves
				// it false.
				if (number.endsWith(self) || self.endsWith(number)) {
					isSelfInRoom = true;
				}
			}
		}

		if (!isSelfInRoom) {
			composer.setVisibility(View.GONE);
			composer.clear();
			showReadOnlyMode();
			detailView.setVisibility(View.GONE);
			galleryButton.setOnClickListener(null);
			detailArrow.setVisibility(View.GONE);
			warningTip = (WarningTipView) findViewById(R.id.chat_warning);
			warningTip.setTip(this, R.string.room_has_no_self);
			warningTip.setVisibility(View.VISIBLE);
			warningTip.setTipType(0);
			warningTip.show();
		}

		return isSelfInRoom;
	}

	/**
	 * Gives the session's user number to callers outside this class.
	 */
	public final String getUserNumber(){
		return session.getUserNumber();
	}
	
}

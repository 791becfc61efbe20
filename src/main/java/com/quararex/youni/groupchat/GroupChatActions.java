/*
 * Runs the group-membership actions against the server: agreeing to a member as a user or as the
 * room owner, and refusing a user. Each method builds the matching request and hands it to
 * RequestDispatcher.send with a ResultCallback. It returns handle.getResult() from a TaskHandle
 * that the callback settles with fail or succeed. Failures show a toast through ArchiveHelper. On
 * code 200 the agree actions rewrite the JSON subject stored in the Threads.YmsColumns row so that
 * its status becomes 0.
 */
package com.quararex.youni.groupchat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.PromiseTask;
import com.quararex.youni.utils.TaskUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatActions {
	private static final String TAG = GroupChatActions.class.getSimpleName();

	/**
	 * Same as agreeMemberWithCallback, with no callback to run after success.
	 */
	public static PromiseTask.ActionResult agreeMember(final Context context,
			final String roomJid, final String memberPhone,
			final long rowId, final String subject) {
		return GroupChatActions.agreeMemberWithCallback(null,
				context, roomJid, memberPhone, rowId, subject);
	}

	/**
	 * subject must be the JSON object text stored for row rowId. On code 200 its status is
	 * rewritten, the room's download is cancelled, and callback runs before the handle succeeds.
	 */
	public static PromiseTask.ActionResult agreeMemberWithCallback(
			final Runnable callback, final Context context,
			final String roomJid, final String memberPhone,
			final long rowId, final String subject) {
		TaskUtils.TaskHandle taskHandle = new TaskUtils.TaskHandle();
		// An Activity context ties the handle to that Activity; any other context gets an unbound
		// handle.
		if (context instanceof Activity) {
			taskHandle = new TaskUtils.TaskHandle((Activity) context);
		}
		final TaskUtils.TaskHandle handle = taskHandle;
		final UserAgreeRequest request = new UserAgreeRequest();
		request.setRoomJid(roomJid);
		request.setMemberPhone(memberPhone);
		RequestDispatcher.send(request,
				new ResultCallback() {

					// A cancelled request counts as a network failure.
					@Override
					public final void onCancelled() {
						ArchiveHelper.showToast(context,
								context.getString(R.string.network_exception));
						handle.fail();
					}

					@Override
					public final void onResult(
							final BaseRequest httpreq,
							final BaseResponse response) {
						if (response == null) {
							ArchiveHelper.showToast(context,
									context.getString(R.string.network_exception));
							handle.fail();
							return;
						}
						try {
							// A response of another type is treated like a network failure instead
							// of being cast.
							if (!(response instanceof UserAgreeResponse)) {
								ArchiveHelper.showToast(context,
										context.getString(R.string.network_exception));
								handle.fail();
								return;
							}
							UserAgreeResponse resp = (UserAgreeResponse) response;
							int resultCode = resp.getResultCode();
							switch (resultCode) {
							case 200:
								try {
									// For example, a subject of {"type":1,"status":1} is written
									// back as {"type":1,"status":0}. If the subject does not
									// parse, the JSONException is only printed, nothing is
									// updated, and the handle still succeeds after the switch.
									JSONObject json = new JSONObject(subject);
									json.put("status", 0); // 已同意
									ContentValues values = new ContentValues();
									values.put("subject", json.toString());
									// The selection matches only the row whose _id equals rowId,
									// and values holds just the subject column.
									context.getContentResolver().update(Threads.YmsColumns.CONTENT_URI,
											values,
											BaseColumns._ID + "=" + rowId, null);
									// A null network API skips the download cancel.
									ServiceProxy networkApi = ((AppContext) context
											.getApplicationContext()).getNetworkApi();
									if (networkApi != null) {
										networkApi.cancelDownload(roomJid);
									}
									if (callback != null) {
										callback.run();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 4004: // 群组不存在或退出
								ArchiveHelper.showToast(context,
										R.string.group_agree_error_not_exist);
                                handle.fail();
                                return;
							// Any other code shows the error text followed by the number; for code
							// 500 the toast is the message plus "500".
							default:
								ArchiveHelper
										.showToast(
												context,
												context.getString(R.string.sms_bs_error_msg)
														+ resultCode);
                                handle.fail();
                                return;
                            }
						} catch (Throwable e) {
							// Unexpected errors, such as one from the content update, fail the
							// handle and are then rethrown to whoever invoked onResult.
							ArchiveHelper.showToast(context,
									context.getString(R.string.network_exception));
							handle.fail();
							throw e;
						}
						// Reached only through case 200; the failing cases return first.
						handle.succeed(new Object[0]);
					}
				}, context, true, false);
		// The returned result belongs to the handle, which the callback settles with succeed or
		// fail.
		return handle.getResult();
	}

	/**
	 * Owner-side variant of agreeing to a member. It sends an OwnerAgreeRequest and on code 200
	 * rewrites the stored subject to status 0, but it cancels no download.
	 */
	public static PromiseTask.ActionResult ownerAgreeMember(Context context,
			final String roomJid, final String memberPhone,
			final long rowId, final String subject) {
		TaskUtils.TaskHandle taskHandle = new TaskUtils.TaskHandle();
		if (context instanceof Activity) {
			taskHandle = new TaskUtils.TaskHandle((Activity) context);
		}
		final TaskUtils.TaskHandle handle = taskHandle;
		final Runnable callback = null;
		final Context context2 = context;
		OwnerAgreeRequest request = new OwnerAgreeRequest();
		request.setRoomJid(roomJid);
		request.setMemberPhone(memberPhone);
		RequestDispatcher.send(request,
				new ResultCallback() {

					@Override
					public final void onCancelled() {
						ArchiveHelper.showToast(context2,
								context2.getString(R.string.network_exception));
						handle.fail();
					}

					@Override
					public final void onResult(
							final BaseRequest httpreq,
							final BaseResponse response) {
						if (response == null) {
							ArchiveHelper.showToast(context2,
									context2.getString(R.string.network_exception));
							handle.fail();
							return;
						}
						try {
							if (!(response instanceof OwnerAgreeResponse)) {
								ArchiveHelper.showToast(context2,
										context2.getString(R.string.network_exception));
								handle.fail();
								return;
							}
							OwnerAgreeResponse resp = (OwnerAgreeResponse) response;
							int resultCode = resp.getResultCode();
							switch (resultCode) {
							case 200:
								try {
									// Same status rewrite as in agreeMemberWithCallback; a subject
									// that fails to parse still leads to succeed.
									JSONObject json = new JSONObject(subject);
									json.put("status", 0); // 已同意
									ContentValues values = new ContentValues();
									values.put("subject", json.toString());
									context2.getContentResolver().update(Threads.YmsColumns.CONTENT_URI,
											values,
											BaseColumns._ID + "=" + rowId, null);
									if (callback != null) {
										callback.run();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 4004: // 群组不存在或退出
								ArchiveHelper.showToast(context2,
										R.string.group_agree_error_not_exist);
                                handle.fail();
                                return;
							default:
								ArchiveHelper
										.showToast(
												context2,
												context2.getString(R.string.sms_bs_error_msg)
														+ resultCode);
                                handle.fail();
                                return;
                            }
						} catch (Throwable e) {
							ArchiveHelper.showToast(context2,
									context2.getString(R.string.network_exception));
							handle.fail();
							throw e;
						}
						handle.succeed(new Object[0]);
					}

				}, context, true, false);
		return handle.getResult();
	}

	/**
	 * Refuses a user in roomJid. ownerRefuse is passed as the roomOwner flag, which makes the
	 * request send refuseUserPhone instead of the user's own number.
	 */
	public static PromiseTask.ActionResult refuseUser(Context context,
			String userPhone, String roomJid, boolean ownerRefuse,
			String refuseUserPhone) {
		TaskUtils.TaskHandle taskHandle = new TaskUtils.TaskHandle();
		if (context instanceof Activity) {
			taskHandle = new TaskUtils.TaskHandle((Activity) context);
		}
		final TaskUtils.TaskHandle handle = taskHandle;
		final Context context2 = context;
		RefuseUserRequest request = new RefuseUserRequest();
		request.setRoomJid(roomJid);
		request.setUserPhone(userPhone);
		request.setRoomOwner(ownerRefuse);
		request.setRefuseUserPhone(refuseUserPhone);

		RequestDispatcher.send(request,
				new ResultCallback() {

					@Override
					public final void onCancelled() {
						ArchiveHelper.showToast(context2,
								context2.getString(R.string.network_exception));
						handle.fail();
					}

					@Override
					public final void onResult(
							final BaseRequest httpreq,
							final BaseResponse response) {
						if (response == null) {
							ArchiveHelper.showToast(context2,
									context2.getString(R.string.network_exception));
							handle.fail();
							return;
						}

						try {
							if (!(response instanceof RefuseUserResponse)) {
								ArchiveHelper.showToast(context2,
										context2.getString(R.string.network_exception));
								handle.fail();
							} else {

								// A non-200 code fails the handle without a toast, unlike the
								// agree actions.
								if (((RefuseUserResponse) response)
										.getResultCode() != 200)
								{
									handle.fail();
									return;
								}

								handle.succeed(new Object[0]);
								return;
							}
						} catch (Throwable e) {
							ArchiveHelper.showToast(context2,
									context2.getString(R.string.network_exception));
							handle.fail();
							throw e;
						}
					}

				}, context, true, false);
		return handle.getResult();
	}

}

/*
 * Builds and sends the app's HTTP calls to its account, feed, message-backup, emoticon, update and
 * validation services, and turns each reply body back into a typed response object. A sender
 * method typically assembles a URL, often with an encrypted account or phone parameter from the
 * helper methods. It then fills an HttpRequest with the request message, content type and body,
 * and runs it on an HttpAsyncTask with the caller's listener. When required credentials are
 * missing, most senders instead call the listener at once with a locally made HttpResponse.
 * parseResponse picks a response class from the runtime type of the request message, decodes the
 * raw bytes as UTF-8, parses them and records outcome codes on the HttpResponse through
 * setBodyLength. The request types the senders place in setMessage appear among the types
 * parseResponse tests, so the two halves must be changed together when a request or response class
 * is added.
 */
package com.quararex.youni.net;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.http.MultipartForm;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.backup.BackupRequest;
import com.quararex.youni.modules.backup.BackupResponse;
import com.quararex.youni.modules.backup.ContactListParser;
import com.quararex.youni.modules.backup.TimeListParser;
import com.quararex.youni.news.channel.ChannelListResponse;
import com.quararex.youni.news.channel.PhoneCrcRequest;
import com.quararex.youni.news.channel.ResultResponse;
import com.quararex.youni.news.channel.SubscribeRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.ViewUtils;

import java.io.UnsupportedEncodingException;

/**
 * Has only static members and no fields, so it keeps no state between calls; key material, tokens
 * and account numbers are read afresh from AppInfo, SecurityManager and AccountUtils on every
 * call.
 */
public final class ApiRequests {
	/**
	 * Turns the raw reply bytes bs for a request message into a response object on response. The
	 * else-if chain is tested top to bottom and only the first matching type runs, so moving a
	 * branch can change which parser handles a message that matches two tests. Outcomes are
	 * recorded through setBodyLength: 9 when the status text carries an HTML or WML type, 7 when a
	 * parsed code is 99, 8 when it is -1, and 2 when decoding or parsing throws. A message of no
	 * listed type leaves response untouched.
	 */
	public static void parseResponse(Object message,
			HttpResponse response, byte[] bs) {
		// Branches like this one apply every check: HTML rejection first, then parse, then
		// result-code mapping. For a body parsed to result code 99 the response gets body length 7
		// and still receives the parsed object, so a listener can read both.
		if (ContactListRequest.class.isInstance(message)) {
			try {
				String str = new String(bs, "utf-8");
				// The bytes are decoded before this check, so a decoding failure is reported as 2
				// even for an HTML page; when this check hits, setMessage is not called here and
				// the response keeps whatever message it already had.
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					ContactListResponse responseObj = new ContactListResponse();
					responseObj.parseResponse(str);
					// Codes other than 99 and -1, for example 0, leave the body length as it was
					// and only attach the parsed object.
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (AccountRequest.class.isInstance(message)) {
			try {
				String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					AccountInfoResponse2 responseObj = new AccountInfoResponse2();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (TimeStampRequest.class.isInstance(message)) {
			try {
				String str = new String(bs, "utf-8");
				String key = SecurityManager
						.getStoredDes();
				// A null key skips decryption, and the UTF-8 text decoded above goes to
				// FriendListResponse unchanged.
				if (key != null) {
					try {
						// Decryption works on the original bytes bs, not on str, so the earlier
						// UTF-8 decode has no effect on what is decrypted.
						str = DesCipher.decryptToString(
								bs, key);
					} catch (Exception e) {
						// keep the plain text when decryption fails
					}
				}
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					FriendListResponse responseObj = new FriendListResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (MobileQueryRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					AccountInfoResponse responseObj = new AccountInfoResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (SimpleRequest.class.isInstance(message)) {
			RawBytesRequest responseObj = new RawBytesRequest();
			responseObj.setPayload(bs);
			response.setMessage(responseObj);
		} else if (ByteArrayRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					ResultCodeResponse responseObj = new ResultCodeResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (UrlEncodedParamsRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					StatusCodeResponse responseObj = new StatusCodeResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (UpdateCheckRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					UpdateCheckResponse responseObj = new UpdateCheckResponse();
					responseObj.parseResponse(str);
					if (responseObj.getSuccess() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getSuccess() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (RawStringRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				RawStringResponse responseObj = new RawStringResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (DeviceInfoRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				DeviceInfoResponse responseObj = new DeviceInfoResponse();
				responseObj.parseResponse(str);
				if (responseObj.getResultCode() == 99) {
					response.setBodyLength(7);
				} else if (responseObj.getResultCode() == -1) {
					response.setBodyLength(8);
				}
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (DefaultRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				ContactsMd5Response responseObj = new ContactsMd5Response();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof TimestampHolder) {
			try {
				final String str = new String(bs, "utf-8");
				ResultPicRequest responseObj = new ResultPicRequest();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (AccountKeyRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				ObjectResultResponse responseObj = new ObjectResultResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof SendMessagesRequest) {
			try {
				final String str = new String(bs, "utf-8");
				BackupResultResponse responseObj = new BackupResultResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof EmptyRequest) {
			try {
				final String str = new String(bs, "utf-8");
				DecryptedResultResponse responseObj = new DecryptedResultResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof ServiceSizeRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ServiceSizeRequest requestObj = (ServiceSizeRequest) message;
				IntArrayResponse responseObj = new IntArrayResponse(
						new int[requestObj.getSessionSize()]);
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof EmptyResponse) {
			try {
				final String str = new String(bs, "utf-8");
				BackupTimeResponse responseObj = new BackupTimeResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof SignedQueryRequest) {
			try {
				final String str = new String(bs, "utf-8");
				TimedResultResponse responseObj = new TimedResultResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof DefaultRequest2) {
			try {
				final String str = new String(bs, "utf-8");
				EncryptedResponse responseObj = new EncryptedResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof SessionRequest) {
			try {
				final String str = new String(bs, "utf-8");
				RawResultResponse responseObj = new RawResultResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof AppTipsRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ArrayResultResponse responseObj = new ArrayResultResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof TimestampedUrlRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ListCoverRequest responseObj = new ListCoverRequest();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof PackageTokenRequest) {
			try {
				final String str = new String(bs, "utf-8");
				DescThumbRequest responseObj = new DescThumbRequest();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof ClientInfoRequest) {
			try {
				final String str = new String(bs, "utf-8");
				TimestampResponse responseObj = new TimestampResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof FeedCommentsRequest) {
			try {
				final String str = new String(bs, "utf-8");
				CommentCountResponse responseObj = new CommentCountResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof FeedCommentRequest) {
			try {
				final String str = new String(bs, "utf-8");
				CommentResponse responseObj = new CommentResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof FeedSyncRequest) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					FeedListResponse responseObj = new FeedListResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof FeedListRequest) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					FeedCommentsResponse responseObj = new FeedCommentsResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof ImagePostRequest) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					FeedCreateResponse responseObj = new FeedCreateResponse();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof FeedIdRequest) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					ResultCodeResponse3 responseObj = new ResultCodeResponse3();
					responseObj.parseResponse(str);
					if (responseObj.getResultCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getResultCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof DeviceBindRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ShakeResponse responseObj = new ShakeResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof SmsRequest) {
			try {
				final String str = new String(bs, "utf-8");
				if (isHtmlResponse(response)) {
					response.setBodyLength(9);
				} else {
					ErrorCodeResponse responseObj = new ErrorCodeResponse();
					responseObj.parseResponse(str);
					if (responseObj.getErrorCode() == 99) {
						response.setBodyLength(7);
					} else if (responseObj.getErrorCode() == -1) {
						response.setBodyLength(8);
					}
					response.setMessage(responseObj);
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (PhoneCrcRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				ChannelListResponse responseObj = new ChannelListResponse();
				responseObj.parseResponse(str);
				if (responseObj.getResultCode() == 99) {
					response.setBodyLength(7);
				} else if (responseObj.getResultCode() == -1) {
					response.setBodyLength(8);
				}
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (SubscribeRequest.class.isInstance(message)) {
			try {
				final String str = new String(bs, "utf-8");
				ResultResponse responseObj = new ResultResponse();
				responseObj.parseResponse(str);
				if (responseObj.getResultCode() == 99) {
					response.setBodyLength(7);
				} else if (responseObj.getResultCode() == -1) {
					response.setBodyLength(8);
				}
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof PhoneStatusRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ProfileGroupsResponse responseObj = new ProfileGroupsResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof PhoneRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ProfileDetailResponse responseObj = new ProfileDetailResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof DataPushRequest) {
			try {
				final String str = new String(bs, "utf-8");
				OperationResponse responseObj = new OperationResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof DataSendRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ActionResponse responseObj = new ActionResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof DataPostRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ResultCodeResponse2 responseObj = new ResultCodeResponse2();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof GroupJsonRequest) {
			try {
				final String str = new String(bs, "utf-8");
				StatusResponse responseObj = new StatusResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof BaseUrlRequest) {
			try {
				final String str = new String(bs, "utf-8");
				DefaultGroupsResponse responseObj = new DefaultGroupsResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof TagRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ProfilesResponse responseObj = new ProfilesResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof TokenRequest) {
			try {
				final String str = new String(bs, "utf-8");
				NameDecryptResponse responseObj = new NameDecryptResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof FriendPageRequest) {
			try {
				final String str = new String(bs, "utf-8");
				MutualFriendsResponse responseObj = new MutualFriendsResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof UdidRequest) {
			try {
				final String str = new String(bs, "utf-8");
				SuccessMessageResponse responseObj = new SuccessMessageResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof EmptyBodyRequest) {
			try {
				final String str = new String(bs, "utf-8");
				ClientConfigResponse responseObj = new ClientConfigResponse();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof SettingsSyncRequest) {
			try {
				final String str = new String(bs, "utf-8");
				SimpleResultResponse2 responseObj = new SimpleResultResponse2();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);

				// Only a zero code clears the preferences; any other code, including 99 or -1,
				// leaves all four keys in place, and no body length is set for them here.
				if (responseObj.getResultCode() == 0) {
					SettingsSyncRequest requestObj = (SettingsSyncRequest) message;
					// Each field is checked on its own, so a request that carried only theme and
					// font size clears just those two keys.
					if (requestObj.getFavContacts() != null) {
						AppContext
								.removePreference("prepare_upload_fav_contacts");
					}
					if (requestObj.getDtpContacts() != null) {
						AppContext
								.removePreference("prepare_upload_dtp_contacts");
					}
					if (requestObj.getTheme() != null) {
						AppContext.removePreference("prepare_upload_theme");
					}
					if (requestObj.getFontSize() != null) {
						AppContext.removePreference("prepare_upload_fontsize");
					}
				}
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof BackupRequest) {
			try {
				final String str = new String(bs, "utf-8");
				BackupRequest requestObj = (BackupRequest) message;
				BackupResponse responseObj;
				if (requestObj.getState() == 0) {
					responseObj = new BackupResponse(new ContactListParser());
				} else {
					responseObj = new BackupResponse(new TimeListParser());
				}
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		} else if (message instanceof MultipartForm) {
			try {
				final String str = new String(bs, "utf-8");
				// The form supplies its own response object through getBody, so the reply is
				// parsed into that object and the same instance is attached to response.
				ApiMessage responseObj = ((MultipartForm) message).getBody();
				responseObj.parseResponse(str);
				response.setMessage(responseObj);
			} catch (UnsupportedEncodingException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			} catch (GroupChatException e) {
				response.setBodyLength(2);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends message as a GET to url with no credentials added. The query text from buildQuery is
	 * placed in the request body as UTF-8 bytes rather than appended to url, and objArray is
	 * passed through as request params. A null query leaves the body unset.
	 */
	public static void sendGetRequest(String url, SimpleRequest message,
			HttpCallback<SimpleRequest, RawBytesRequest> listener,
			Object[] objArray, Context context) {
		HttpRequest<SimpleRequest> request = new HttpRequest<SimpleRequest>(url);
		request.setParams(objArray);
		request.setMessage(message);
		request.setMethod("GET");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<SimpleRequest, RawBytesRequest> task = new HttpAsyncTask<SimpleRequest, RawBytesRequest>(
				context);
		task.setListener(listener);
		// The listener is typed to receive a RawBytesRequest, which matches the SimpleRequest
		// branch of parseResponse that wraps the reply bytes without decoding them.
		task.execute(request);
	}

	// Treats HTML or WML content types as an unusable (e.g. gateway) response.
	private static boolean isHtmlResponse(HttpResponse response) {
		// Looks at the status text for the type markers; a null status text counts as not HTML,
		// and a match anywhere in the text, not only at the start, counts.
		return response.getStatusText() != null
				&& (response.getStatusText().indexOf("text/html") != -1 || response
						.getStatusText().indexOf("text/vnd.wap.wml") != -1);
	}

	/**
	 * Returns "phone=" followed by the user's own phone number, encrypted with the key from
	 * AppInfo.getAppLabel and then passed through CryptoUtils.encode. Returns null when no phone
	 * number is stored or UTF-8 encoding fails; callers test the result with TextUtils.isEmpty.
	 */
	public static String getPhoneParams() {
		String phone = AccountUtils.getSelfPhoneNumber();
		String result = null;
		if (!TextUtils.isEmpty(phone)) {
			try {
				// The key is fetched on each call rather than cached, so every request uses
				// whatever getAppLabel returns at that moment.
				byte[] key = AppInfo.getAppLabel(AppContext
						.getInstance());
				result = "phone="
						+ CryptoUtils.encode(CryptoUtils.encrypt(key,
								phone.getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same steps as getPhoneParams for the account number, under the name numAccount; null when no
	 * account is stored or encoding fails.
	 */
	public static String getAccountParams() {
		String numAccount = AccountUtils.getNumAccount();
		String result = null;
		if (!TextUtils.isEmpty(numAccount)) {
			try {
				byte[] key = AppInfo.getAppLabel(AppContext
						.getInstance());
				result = "numAccount="
						+ CryptoUtils.encode(CryptoUtils.encrypt(key,
								numAccount.getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds numAccount=<encrypted account>&crc=<md5>&t=<current time in milliseconds>. Unlike
	 * getAccountParams, it returns an empty string, not null, when no account is stored, and null
	 * only when UTF-8 encoding fails; TextUtils.isEmpty treats both the same.
	 */
	public static String getSignedParams() {
		String numAccount = AccountUtils.getNumAccount();
		String result = null;
		// equalsIgnoreCase against an empty string matches only the empty string, so this is a
		// plain null-or-empty test.
		if (null == numAccount || "".equalsIgnoreCase(numAccount)) {
			return "";
		}
		try {
			byte[] key = AppInfo.getAppLabel(AppContext
					.getInstance());
			// The crc is the MD5 of the account number followed by the key bytes read as UTF-8
			// text, so it changes if either one changes; t is taken at call time, so two calls a
			// moment apart can return different strings.
			result = "numAccount="
					+ CryptoUtils.encode(CryptoUtils.encrypt(key,
							numAccount.getBytes("utf-8")))
					+ "&"
					+ "crc="
					+ Md5Util.md5(numAccount + new String(key, "utf-8"))
					+ "&t="
					+ System.currentTimeMillis();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Like getSignedParams without the crc: numAccount=<encrypted account>&token=true&t=<current
	 * time in milliseconds>. Returns an empty string when no account is stored and null when UTF-8
	 * encoding fails.
	 */
	public static String getTokenParams() {
		String numAccount = AccountUtils.getNumAccount();
		String result = null;
		if (null == numAccount || "".equalsIgnoreCase(numAccount)) {
			return "";
		}
		try {
			byte[] key = AppInfo.getAppLabel(AppContext
					.getInstance());
			result = "numAccount="
					+ CryptoUtils.encode(CryptoUtils.encrypt(key,
							numAccount.getBytes("utf-8"))) + "&token=true"
					+ "&t=" + System.currentTimeMillis();
		} catch (UnsupportedEncodingException e) {
			// result stays null
		}

		return result;
	}

	/**
	 * Encrypts and encodes a single value with the same key and steps as the account helpers, but
	 * returns only the encoded value with no name= prefix; null for null or empty input.
	 */
	public static String encodeParam(String param) {
		String encodedParam = null;
		if (!TextUtils.isEmpty(param)) {
			try {
				byte[] key = AppInfo.getAppLabel(AppContext
						.getInstance());
				encodedParam = CryptoUtils.encode(CryptoUtils.encrypt(key,
						param.getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return encodedParam;
	}

	/**
	 * Uploads the message's payload bytes as they are to uu.do, with signed account params in the
	 * URL. Without an account it makes no network call and instead calls the listener
	 * synchronously, on the caller's thread, with a new response whose body length is 7.
	 */
	public static void uploadUserData(ByteArrayRequest message,
			HttpCallback<ByteArrayRequest, ResultCodeResponse> listener,
			Object[] objArray, Context context) {
		String params = getSignedParams();
		if (TextUtils.isEmpty(params)) {
			// This request object has no URL; only its message is set, which is what the listener
			// can use to tell which call it belongs to.
			HttpRequest<ByteArrayRequest> request = new HttpRequest<ByteArrayRequest>();
			request.setMessage(message);
			HttpResponse result = new HttpResponse();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = (new StringBuilder("http://account.service.example/uu.do?"))
				.append(params).toString();
		HttpRequest<ByteArrayRequest> request = new HttpRequest<ByteArrayRequest>(
				url);
		// The payload is sent with an octet-stream type, and nothing in this method encrypts it.
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/octet-stream");
		request.setBody(message.getPayload());
		HttpAsyncTask<ByteArrayRequest, ResultCodeResponse> task = new HttpAsyncTask<ByteArrayRequest, ResultCodeResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Posts the message's query text as a form body to ur.do. The mobile number is appended to the
	 * URL as given, not through getPhoneParams, and there is no credential check, so the call runs
	 * even when no account is stored.
	 */
	public static void lookupPhoneNumber(AccountRequest message,
			HttpCallback<AccountRequest, AccountInfoResponse2> listener,
			Object[] objArray, Context context) {
		String url = (new StringBuilder("http://account.service.example/ur.do?"))
				.append("phone=").append(message.getMobile()).toString();
		// When hasMarsSdid is true the flag is appended; for example, mobile 123 gives a URL
		// ending ur.do?phone=123&mars2normal=true.
		if (message.hasMarsSdid()) {
			url = (new StringBuilder(String.valueOf(url))).append(
					"&mars2normal=true").toString();
		}
		HttpRequest<AccountRequest> request = new HttpRequest<AccountRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<AccountRequest, AccountInfoResponse2> task = new HttpAsyncTask<AccountRequest, AccountInfoResponse2>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Needs both the account params and the phone params; if either is empty, the listener is
	 * called at once with body length 7 and params set to null. Otherwise the encrypted account
	 * goes in the URL, while the phone params and a token are stored on the message before its
	 * query text is built and sent as a form body.
	 */
	public static void fetchEmoDetail(PackageTokenRequest message,
			HttpCallback<PackageTokenRequest, DescThumbRequest> listener,
			Object[] objArray, Context context) {
		String numParams = getAccountParams();
		String phoneParams = getPhoneParams();
		String token = SecurityManager.getStoredToken();
		if (TextUtils.isEmpty(numParams) || TextUtils.isEmpty(phoneParams)) {
			HttpRequest<PackageTokenRequest> request = new HttpRequest<PackageTokenRequest>();
			request.setMessage(message);
			request.setParams(null);
			HttpResponse<DescThumbRequest> result = new HttpResponse<DescThumbRequest>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		// When no token is stored, a fixed literal is used in its place, so the request is still
		// sent.
		if (TextUtils.isEmpty(token)) {
			token = "ljd";
		}
		String url = "http://emoticons.service.example/emo/get-detail?" + numParams;
		// These setters run before buildQuery below, because the body is built from the message
		// only once.
		message.setBaseUrl(phoneParams);
		message.setToken(token);
		HttpRequest<PackageTokenRequest> request = new HttpRequest<PackageTokenRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<PackageTokenRequest, DescThumbRequest> task = new HttpAsyncTask<PackageTokenRequest, DescThumbRequest>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Uploads the contact text from buildQuery, DES-encrypted with the stored key, to ca.do with
	 * the owner id and token params in the URL, and marks the request as sent. Three local failure
	 * paths call the listener without any network access: a missing account gives body length 7,
	 * while an empty query or an exception during encryption gives a fresh response with no body
	 * length set.
	 */
	public static void syncContactsByMd5(
			ContactListRequest message,
			HttpCallback<ContactListRequest, ContactListResponse> listener,
			Object[] objArray, Context context) {
		getSignedParams();
		String tokenParams = getTokenParams();
		if (TextUtils.isEmpty(tokenParams)) {
			HttpRequest<ContactListRequest> request = new HttpRequest<ContactListRequest>();
			request.setMessage(message);
			HttpResponse result = new HttpResponse();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = "http://account.service.example/ca.do?md5contacts="
				+ message.getOwnerId() + "&" + tokenParams;
		HttpRequest<ContactListRequest> request = new HttpRequest<ContactListRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setSent(true);
		String md5Contacts = message.buildQuery();
		if (!TextUtils.isEmpty(md5Contacts)) {
			try {
				try {
					String key = SecurityManager.getStoredDes();
					// Uses the key from SecurityManager.getStoredDes, the same key parseResponse
					// tries when decoding TimeStampRequest replies; the encrypted text is turned
					// into UTF-8 bytes and then passed through ViewUtils.encodeBytes.
					String string = DesCipher
							.encryptString(md5Contacts, key);
					// A null result from encryptString leaves the body unset, but the request is
					// still sent below.
					if (string != null) {
						request.setBody(ViewUtils.encodeBytes(string
								.getBytes("utf-8")));
					}
				} catch (Exception e1) {
					// Any exception from key lookup, encryption or encoding lands here: the
					// listener gets a new request carrying only the message together with an empty
					// response, and the partly built request is dropped.
					e1.printStackTrace();
					HttpRequest<ContactListRequest> request2 = new HttpRequest<ContactListRequest>();
					request2.setMessage(message);
					HttpResponse<ContactListResponse> result = new HttpResponse<ContactListResponse>();
					listener.onResponse(request2, result);
					return;
				}
			} catch (Exception e) {
				// the failure callback itself threw; report once more
				e.printStackTrace();
				HttpRequest<ContactListRequest> request2 = new HttpRequest<ContactListRequest>();
				request2.setMessage(message);
				HttpResponse<ContactListResponse> result = new HttpResponse<ContactListResponse>();
				listener.onResponse(request2, result);
				return;
			}
			HttpAsyncTask<ContactListRequest, ContactListResponse> task = new HttpAsyncTask<ContactListRequest, ContactListResponse>(
					context);
			task.setListener(listener);
			task.execute(request);
		} else {
			// An empty or null query text is reported the same way as an encryption failure, with
			// no body length set.
			HttpRequest<ContactListRequest> request2 = new HttpRequest<ContactListRequest>();
			request2.setMessage(message);
			HttpResponse<ContactListResponse> result = new HttpResponse<ContactListResponse>();
			listener.onResponse(request2, result);
		}
	}

	/**
	 * Same upload as syncContactsByMd5, with an extra cover flag in the URL; here objArray is
	 * passed through as request params instead of null.
	 */
	public static void syncContactsByMd5WithCover(
			ContactListRequest message,
			HttpCallback<ContactListRequest, ContactListResponse> listener,
			Object[] objArray, Context context, boolean cover) {
		getSignedParams();
		String tokenParams = getTokenParams();
		if (TextUtils.isEmpty(tokenParams)) {
			HttpRequest<ContactListRequest> request = new HttpRequest<ContactListRequest>();
			request.setMessage(message);
			HttpResponse result = new HttpResponse();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		// When cover is true the URL gets &cover=true&fullCover=true; when false it gets only
		// &cover=true, so this method always sends the cover flag.
		String url = "http://account.service.example/ca.do?md5contacts="
				+ message.getOwnerId() + "&" + tokenParams
				+ (cover ? "&cover=true&fullCover=true" : "&cover=true");
		HttpRequest<ContactListRequest> request = new HttpRequest<ContactListRequest>(
				url);
		request.setParams(objArray);
		request.setMessage(message);
		request.setSent(true);
		String md5Contacts = message.buildQuery();
		if (!TextUtils.isEmpty(md5Contacts)) {
			try {
				try {
					String key = SecurityManager.getStoredDes();
					String string = DesCipher
							.encryptString(md5Contacts, key);
					if (string != null) {
						request.setBody(ViewUtils.encodeBytes(string
								.getBytes("utf-8")));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					// Same failure reporting as in syncContactsByMd5: a fresh response with no
					// body length set, and nothing is sent.
					HttpRequest<ContactListRequest> request2 = new HttpRequest<ContactListRequest>();
					request2.setMessage(message);
					HttpResponse<ContactListResponse> result = new HttpResponse<ContactListResponse>();
					listener.onResponse(request2, result);
					return;
				}
			} catch (Exception e) {
				// the failure callback itself threw; report once more
				e.printStackTrace();
				HttpRequest<ContactListRequest> request2 = new HttpRequest<ContactListRequest>();
				request2.setMessage(message);
				HttpResponse<ContactListResponse> result = new HttpResponse<ContactListResponse>();
				listener.onResponse(request2, result);
				return;
			}
			HttpAsyncTask<ContactListRequest, ContactListResponse> task = new HttpAsyncTask<ContactListRequest, ContactListResponse>(
					context);
			task.setListener(listener);
			task.execute(request);
		} else {
			HttpRequest<ContactListRequest> request2 = new HttpRequest<ContactListRequest>();
			request2.setMessage(message);
			HttpResponse<ContactListResponse> result = new HttpResponse<ContactListResponse>();
			listener.onResponse(request2, result);
		}
	}

	/**
	 * Encrypts the backup text with the app-label key, encodes it with ViewUtils.encodeBytes and
	 * posts it to backupMessages. The URL carries the account params, the timestamp, total and
	 * sequence, and a fixed v=0.0.1.
	 */
	public static void uploadMessageBackup(SendMessagesRequest message,
			HttpCallback<SendMessagesRequest, BackupResultResponse> listener,
			Object[] objArray, Context context) {
		// prepare runs first, before the credential check, so it happens even when the call fails
		// for lack of an account, and before the timestamp, total, seq and query text are read
		// below.
		message.prepare();
		String params = getAccountParams();
		if (TextUtils.isEmpty(params)) {
			HttpRequest<SendMessagesRequest> request = new HttpRequest<SendMessagesRequest>();
			request.setMessage(message);
			HttpResponse<BackupResultResponse> result = new HttpResponse<BackupResultResponse>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		// With account params P, timestamp 1000, total 5 and seq 2, the URL ends
		// ?P&t=1000&total=5&seq=2&v=0.0.1.
		String url = (new StringBuilder(
				"http://messages.service.example/services/message/backupMessages?"))
				.append(params).append("&t=").append(message.getTimestamp())
				.append("&total=").append(message.getTotal()).append("&seq=")
				.append(message.getSeq()).append("&v=0.0.1").toString();
		HttpRequest<SendMessagesRequest> request = new HttpRequest<SendMessagesRequest>(url);
		request.setParams(null);
		request.setMessage(message);
		String body = message.buildQuery();
		if (!TextUtils.isEmpty(body)) {
			try {
				try {
					byte[] key = AppInfo.getAppLabel(AppContext
							.getInstance());
					// Unlike the contact sync, which uses the stored DES key, this body is
					// encrypted with the same app-label key that the URL helpers use.
					byte[] data = CryptoUtils.encrypt(key, body.getBytes("utf-8"));
					// A null result leaves the body unset, yet the request is still sent below.
					if (data != null) {
						request.setBody(ViewUtils.encodeBytes(data));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					HttpRequest<SendMessagesRequest> request2 = new HttpRequest<SendMessagesRequest>();
					request2.setMessage(message);
					HttpResponse<BackupResultResponse> result = new HttpResponse<BackupResultResponse>();
					listener.onResponse(request2, result);
					return;
				}
			} catch (Exception e) {
				// the failure callback itself threw; report once more
				e.printStackTrace();
				HttpRequest<SendMessagesRequest> request2 = new HttpRequest<SendMessagesRequest>();
				request2.setMessage(message);
				HttpResponse<BackupResultResponse> result = new HttpResponse<BackupResultResponse>();
				listener.onResponse(request2, result);
				return;
			}
			HttpAsyncTask<SendMessagesRequest, BackupResultResponse> task = new HttpAsyncTask<SendMessagesRequest, BackupResultResponse>(
					context);
			task.setListener(listener);
			task.execute(request);
		} else {
			// An empty query text is reported with a fresh response and no body length set, unlike
			// the missing-account path, which sets 7.
			HttpRequest<SendMessagesRequest> request2 = new HttpRequest<SendMessagesRequest>();
			request2.setMessage(message);
			HttpResponse<BackupResultResponse> result = new HttpResponse<BackupResultResponse>();
			listener.onResponse(request2, result);
		}
	}

	/**
	 * Posts the message's query text to user/extra.do with signed params. Unlike the form senders,
	 * it sets no content type here. A missing account gives an immediate response with body length
	 * 7.
	 */
	public static void fetchExtraUserInfo(DeviceInfoRequest message,
			HttpCallback<DeviceInfoRequest, DeviceInfoResponse> listener,
			Object[] objArray, Context context) {
		String params = getSignedParams();
		if (TextUtils.isEmpty(params)) {
			HttpRequest<DeviceInfoRequest> request = new HttpRequest<DeviceInfoRequest>();
			request.setMessage(message);
			HttpResponse<DeviceInfoResponse> result = new HttpResponse<DeviceInfoResponse>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = "http://account.service.example/user/extra.do?" + params;
		HttpRequest<DeviceInfoRequest> request = new HttpRequest<DeviceInfoRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<DeviceInfoRequest, DeviceInfoResponse> task = new HttpAsyncTask<DeviceInfoRequest, DeviceInfoResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Posts a form body to comment/count with token params. objArray is attached both to the real
	 * request and to the early-failure request, so the listener sees the caller's params on either
	 * path.
	 */
	public static void fetchCommentCount(FeedCommentsRequest message,
			HttpCallback<FeedCommentsRequest, CommentCountResponse> listener,
			Object[] objArray, Context context) {
		getSignedParams();
		String tokenParams = getTokenParams();
		if (TextUtils.isEmpty(tokenParams)) {
			HttpRequest<FeedCommentsRequest> request = new HttpRequest<FeedCommentsRequest>();
			request.setMessage(message);
			request.setParams(objArray);
			HttpResponse<CommentCountResponse> result = new HttpResponse<CommentCountResponse>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = (new StringBuilder(
				"http://feed.service.example/comment/count"))
				.append("?").append(tokenParams).toString();
		HttpRequest<FeedCommentsRequest> request = new HttpRequest<FeedCommentsRequest>(
				url);
		request.setParams(objArray);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<FeedCommentsRequest, CommentCountResponse> task = new HttpAsyncTask<FeedCommentsRequest, CommentCountResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Same pattern as fetchCommentCount, sent to feed/comment and parsed into CommentResponse.
	 */
	public static void fetchComments(FeedCommentRequest message,
			HttpCallback<FeedCommentRequest, CommentResponse> listener,
			Object[] objArray, Context context) {
		getSignedParams();
		String tokenParams = getTokenParams();
		if (TextUtils.isEmpty(tokenParams)) {
			HttpRequest<FeedCommentRequest> request = new HttpRequest<FeedCommentRequest>();
			request.setMessage(message);
			request.setParams(objArray);
			HttpResponse<CommentResponse> result = new HttpResponse<CommentResponse>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = (new StringBuilder(
				"http://feed.service.example/feed/comment"))
				.append("?").append(tokenParams).toString();
		HttpRequest<FeedCommentRequest> request = new HttpRequest<FeedCommentRequest>(
				url);
		request.setParams(objArray);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<FeedCommentRequest, CommentResponse> task = new HttpAsyncTask<FeedCommentRequest, CommentResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Form post to feed/list with token params; objArray is not set as params on either path.
	 */
	public static void fetchFeedList(FeedSyncRequest message,
			HttpCallback<FeedSyncRequest, FeedListResponse> listener,
			Object[] objArray, Context context) {
		getSignedParams();
		String tokenParams = getTokenParams();
		if (TextUtils.isEmpty(tokenParams)) {
			HttpRequest<FeedSyncRequest> request = new HttpRequest<FeedSyncRequest>();
			request.setMessage(message);
			HttpResponse<FeedListResponse> result = new HttpResponse<FeedListResponse>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = (new StringBuilder(
				"http://feed.service.example/feed/list"))
				.append("?").append(tokenParams).toString();
		HttpRequest<FeedSyncRequest> request = new HttpRequest<FeedSyncRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<FeedSyncRequest, FeedListResponse> task = new HttpAsyncTask<FeedSyncRequest, FeedListResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Form post to get_user_profile.do with the signed params appended directly. There is no
	 * early-callback path, so the request is sent even when getSignedParams returns an empty
	 * string, which leaves a URL ending in ?.
	 */
	public static void fetchUserProfile(PhoneStatusRequest message,
			HttpCallback<PhoneStatusRequest, ProfileGroupsResponse> listener,
			Object[] objArray, Context context) {
		String url = "http://account.service.example/mp/get_user_profile.do?"
				+ getSignedParams();
		HttpRequest<PhoneStatusRequest> request = new HttpRequest<PhoneStatusRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<PhoneStatusRequest, ProfileGroupsResponse> task = new HttpAsyncTask<PhoneStatusRequest, ProfileGroupsResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Same shape as fetchUserProfile, sent to get_fixed_infos.do with the same direct use of the
	 * signed params.
	 */
	public static void fetchFixedInfos(TagRequest message,
			HttpCallback<TagRequest, ProfilesResponse> listener,
			Object[] objArray, Context context) {
		String url = "http://account.service.example/mp/get_fixed_infos.do?"
				+ getSignedParams();
		HttpRequest<TagRequest> request = new HttpRequest<TagRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<TagRequest, ProfilesResponse> task = new HttpAsyncTask<TagRequest, ProfilesResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Same shape as fetchUserProfile, sent to minipage/getmutual and parsed into
	 * MutualFriendsResponse.
	 */
	public static void fetchMutualFriends(FriendPageRequest message,
			HttpCallback<FriendPageRequest, MutualFriendsResponse> listener,
			Object[] objArray, Context context) {
		String url = "http://friend.service.example/minipage/getmutual?"
				+ getSignedParams();
		HttpRequest<FriendPageRequest> request = new HttpRequest<FriendPageRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<FriendPageRequest, MutualFriendsResponse> task = new HttpAsyncTask<FriendPageRequest, MutualFriendsResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Sends the message's query text with an octet-stream type to user/cfg.do, with signed params
	 * in the URL, but only when that text is neither null nor exactly "{}". Otherwise nothing is
	 * sent and the listener is never called, so the pending-upload preferences that parseResponse
	 * clears stay as they are.
	 */
	public static void uploadUserConfig(
			SettingsSyncRequest message,
			HttpCallback<SettingsSyncRequest,
					SimpleResultResponse2> listener, Object[] objArray,
			Context context) {
		String url = "http://account.service.example/user/cfg.do?" + getSignedParams();
		HttpRequest<SettingsSyncRequest> request = new HttpRequest<SettingsSyncRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/octet-stream");
		String body = message.buildQuery();
		// The "{}" test is an exact string match, so "{ }" with a space inside is still sent.
		if (body != null && (!"{}".equals(body))) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpAsyncTask<SettingsSyncRequest, SimpleResultResponse2> task = new HttpAsyncTask<SettingsSyncRequest, SimpleResultResponse2>(
					context);
			task.setListener(listener);
			task.execute(request);
		}
	}

	/**
	 * Needs no account: it picks the language of the update page from the device locale and posts
	 * the message's query text as a form body.
	 */
	public static void checkUpdate(
			UpdateCheckRequest message,
			HttpCallback<UpdateCheckRequest
					, UpdateCheckResponse> listener,
			Object[] objArray, Context context) {
		String loc = context.getResources().getConfiguration()
				.locale.toString();
		String url = "http://update.service.example/smooth/update.htm?local=";
		// Only locale strings that start with zh_ get cn: zh_CN and zh_TW give cn, while en_US and
		// a bare zh with no country give en.
		if (loc == null || loc.startsWith("zh_")) {
			url = url + "cn";
		} else {
			url = url + "en";
		}
		HttpRequest<UpdateCheckRequest> request = new HttpRequest<UpdateCheckRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<UpdateCheckRequest, UpdateCheckResponse> task = new HttpAsyncTask<UpdateCheckRequest, UpdateCheckResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * The value sent as imei is whatever getAppVersion returns on the message, appended to the URL
	 * without encoding; no account is needed for this call.
	 */
	public static void validateImei(SessionRequest message,
			HttpCallback<SessionRequest, RawResultResponse> listener,
			Object[] objArray, Context context) {
		String imei = message.getAppVersion();
		String url = "http://validate.service.example/weboa/services/validate.shtml?imei="
				+ imei;
		HttpRequest<SessionRequest> request = new HttpRequest<SessionRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<SessionRequest, RawResultResponse> task = new HttpAsyncTask<SessionRequest, RawResultResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Form post to feed/publish with token params. A missing account gives an immediate response
	 * with body length 7, the same value the ImagePostRequest branch of parseResponse sets for a
	 * result code of 99.
	 */
	public static void publishFeed(ImagePostRequest message,
			HttpCallback<ImagePostRequest,
					FeedCreateResponse> listener, Object[] objArray,
			Context context) {
		getSignedParams();
		String tokenParams = getTokenParams();
		if (TextUtils.isEmpty(tokenParams)) {
			HttpRequest<ImagePostRequest> request = new HttpRequest<ImagePostRequest>();
			request.setMessage(message);
			HttpResponse<FeedCreateResponse> result = new HttpResponse<FeedCreateResponse>();
			result.setBodyLength(7);
			listener.onResponse(request, result);
			return;
		}
		String url = (new StringBuilder(
				"http://feed.service.example/feed/publish"))
				.append("?").append(tokenParams).toString();
		HttpRequest<ImagePostRequest> request = new HttpRequest<ImagePostRequest>(
				url);
		request.setParams(null);
		request.setMessage(message);
		request.setContentType("application/x-www-form-urlencoded");
		String body = message.buildQuery();
		if (body != null) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		HttpAsyncTask<ImagePostRequest, FeedCreateResponse> task = new HttpAsyncTask<ImagePostRequest, FeedCreateResponse>(
				context);
		task.setListener(listener);
		task.execute(request);
	}

	/**
	 * Posts the message's query text to uf.do with signed params. When no account is stored, or
	 * the query text is empty, it returns without sending and without calling the listener, unlike
	 * most senders here.
	 */
	public static void uploadFriends(
			MobileQueryRequest message,
			HttpCallback<MobileQueryRequest,
					AccountInfoResponse> listener, Object[] objArray,
			Context context) {
		if (TextUtils.isEmpty(getSignedParams())) {
			return;
		}
		// getSignedParams is called a second time here, so the check above and the URL come from
		// two separate calls whose t values can differ by a few milliseconds.
		String url = "http://account.service.example/uf.do?" + getSignedParams();
		HttpRequest<MobileQueryRequest> request = new HttpRequest<MobileQueryRequest>(
				url);
		request.setParams(null);
		request.setContentType("application/x-www-form-urlencoded");
		request.setMessage(message);
		String body = message.buildQuery();
		if (!TextUtils.isEmpty(body)) {
			try {
				request.setBody(body.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpAsyncTask<MobileQueryRequest, AccountInfoResponse> task = new HttpAsyncTask<MobileQueryRequest, AccountInfoResponse>(
					context);
			task.setListener(listener);
			task.execute(request);
		}
	}
}

/*
 * Routes request objects to HTTP execution and turns raw replies into typed response objects. A
 * static table pairs each request class with the response class to instantiate; a second,
 * initially empty table pairs request classes with URLs and is exposed through getUrlByRequest.
 * send and sendSync fill in a missing URL from that table and hand the request to a RequestTask.
 * onResponse records the HTTP code, screens a 200 body and then lets the response parse it, while
 * onStreamResponse only records code and state. buildSignedQuery builds an account-signed query
 * string and logResponse dumps a reply to a file.
 */
package com.quararex.youni.http;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.qp.facepay.net.NearbyPayeeRequest;
import com.quararex.qp.facepay.net.NearbyPayeeResponse;
import com.quararex.qp.facepay.net.PayResultResponse;
import com.quararex.qp.facepay.net.PositionUploadRequest;
import com.quararex.qp.api2.CommodityListRequest;
import com.quararex.qp.api2.PurchaseRecordsResponse;
import com.quararex.qp.api2.UserCommodityRequest;
import com.quararex.qp.modules.transaction.PurchaseListRequest;
import com.quararex.qp.modules.transaction.PurchaseListResponse;
import com.quararex.youni.AppContext;
import com.quararex.youni.groupchat.ApplyJoinRequest;
import com.quararex.youni.groupchat.ApplyJoinResponse;
import com.quararex.youni.groupchat.InviteUserRequest;
import com.quararex.youni.groupchat.InviteUserResponse;
import com.quararex.youni.groupchat.OwnerAgreeRequest;
import com.quararex.youni.groupchat.OwnerAgreeResponse;
import com.quararex.youni.groupchat.RefuseUserRequest;
import com.quararex.youni.groupchat.RefuseUserResponse;
import com.quararex.youni.groupchat.UserAgreeEnableQuery;
import com.quararex.youni.groupchat.UserAgreeEnableQueryResponse;
import com.quararex.youni.groupchat.UserAgreeEnableRequest;
import com.quararex.youni.groupchat.UserAgreeEnableResponse;
import com.quararex.youni.groupchat.UserAgreeRequest;
import com.quararex.youni.groupchat.UserAgreeResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.chat.AccountInfoResponse;
import com.quararex.youni.modules.chat.MobileQueryRequest;
import com.quararex.youni.modules.muc.CheckRoomNameRequest;
import com.quararex.youni.modules.muc.CheckRoomNameResponse;
import com.quararex.youni.modules.muc.api.RoomReportRequest;
import com.quararex.youni.modules.muc.api.RoomSearchRequest;
import com.quararex.youni.modules.muc.api.RoomSearchResponse;
import com.quararex.youni.modules.muc.api.SimpleResponse;
import com.quararex.youni.modules.profile.AccountQueryResponse;
import com.quararex.youni.modules.profile.ProfileRequest;
import com.quararex.youni.modules.share.ForwardRewardRequest;
import com.quararex.youni.modules.share.ShareResponse;
import com.quararex.youni.modules.share.ShareResultResponse;
import com.quararex.youni.modules.share.ShareStatusRequest;
import com.quararex.youni.net.InviteContactsRequest;
import com.quararex.youni.net.InvitePhonesRequest;
import com.quararex.youni.net.LocationUploadRequest;
import com.quararex.youni.net.NickUpdateRequest;
import com.quararex.youni.net.NoOpResponse;
import com.quararex.youni.net.ResultCodeHandler;
import com.quararex.youni.net.ResultCodeParser;
import com.quararex.youni.net.ResultCodeStringResponse;
import com.quararex.youni.net.ServiceCallRequest;
import com.quararex.youni.net.SimpleResultResponse;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.wine.api.AreaCheckRequest;
import com.quararex.youni.wine.api.AreaCheckResponse;
import com.quararex.youni.wine.api.CancelLikeRequest;
import com.quararex.youni.wine.api.CancelLikeResponse;
import com.quararex.youni.wine.api.CommentListResponse;
import com.quararex.youni.wine.api.EmptyBodyRequest;
import com.quararex.youni.wine.api.EmptyRequest;
import com.quararex.youni.wine.api.ErrorResponse;
import com.quararex.youni.wine.api.FeedCommentRequest;
import com.quararex.youni.wine.api.FeedCommentResponse;
import com.quararex.youni.wine.api.FeedDetectRequest;
import com.quararex.youni.wine.api.FeedDetectResponse;
import com.quararex.youni.wine.api.FileSegmentRequest;
import com.quararex.youni.wine.api.ForwardCountResponse;
import com.quararex.youni.wine.api.ForwardPostRequest;
import com.quararex.youni.wine.api.ForwardRequest;
import com.quararex.youni.wine.api.ForwardResponse;
import com.quararex.youni.wine.api.ForwardRewardReissueRequest;
import com.quararex.youni.wine.api.ForwardUsersResponse;
import com.quararex.youni.wine.api.FriendHistoryRequest;
import com.quararex.youni.wine.api.FriendListRequest;
import com.quararex.youni.wine.api.FriendRemoveRequest;
import com.quararex.youni.wine.api.FriendSyncResponse;
import com.quararex.youni.wine.api.FriendsResponse;
import com.quararex.youni.wine.api.ImagePostResponse;
import com.quararex.youni.wine.api.ImageSegmentRequest;
import com.quararex.youni.wine.api.ImageUploadResponse;
import com.quararex.youni.wine.api.ImageUploadResult;
import com.quararex.youni.wine.api.LikeResponse;
import com.quararex.youni.wine.api.LikeUsersResponse;
import com.quararex.youni.wine.api.LoggingReturnCodeResponse;
import com.quararex.youni.wine.api.MediaListResponse;
import com.quararex.youni.wine.api.MultiSegmentRequest;
import com.quararex.youni.wine.api.NearbyPostRequest;
import com.quararex.youni.wine.api.NearbyStatRequest;
import com.quararex.youni.wine.api.NewResourceResponse;
import com.quararex.youni.wine.api.PostImageRequest;
import com.quararex.youni.wine.api.PostListRequest;
import com.quararex.youni.wine.api.PostTextRequest;
import com.quararex.youni.wine.api.PostVideoRequest;
import com.quararex.youni.wine.api.PublicRoomRequest;
import com.quararex.youni.wine.api.PublicRoomsResult;
import com.quararex.youni.wine.api.RecommendUsersResponse;
import com.quararex.youni.wine.api.RegisterResponse;
import com.quararex.youni.wine.api.RemoveCommentRequest;
import com.quararex.youni.wine.api.RemoveResourceRequest;
import com.quararex.youni.wine.api.RemoveResourceResponse;
import com.quararex.youni.wine.api.ResourceDetailRequest;
import com.quararex.youni.wine.api.ResourceFeedResponse;
import com.quararex.youni.wine.api.ResourceHistoryRequest;
import com.quararex.youni.wine.api.ResourceListRequest;
import com.quararex.youni.wine.api.ResourceListResponse;
import com.quararex.youni.wine.api.ResourceMessagesRequest;
import com.quararex.youni.wine.api.ResourcePageRequest;
import com.quararex.youni.wine.api.ResourceRequest;
import com.quararex.youni.wine.api.ResultCodeResponse;
import com.quararex.youni.wine.api.ResultCodeResponse2;
import com.quararex.youni.wine.api.ResultCodeResponse3;
import com.quararex.youni.wine.api.ResultStatusResponse;
import com.quararex.youni.wine.api.ReturnCodeResponse;
import com.quararex.youni.wine.api.ShareReportRequest;
import com.quararex.youni.wine.api.TagPostRequest;
import com.quararex.youni.wine.api.TagsResponse;
import com.quararex.youni.wine.api.TextPostResponse;
import com.quararex.youni.wine.api.TrailAwardRequest;
import com.quararex.youni.wine.api.UidRequest;
import com.quararex.youni.wine.api.UrlResponse;
import com.quararex.youni.wine.api.UserInfoRequest;
import com.quararex.youni.wine.api.UserInfoResponse;
import com.quararex.youni.wine.api.UserListRequest;
import com.quararex.youni.wine.api.UserRegisterRequest;
import com.quararex.youni.wine.api.UserSdidRequest;
import com.quararex.youni.wine.api.UserStatRequest;
import com.quararex.youni.wine.api.UserTagsRequest;
import com.quararex.youni.wine.api.VideoPostResponse;
import com.quararex.youni.wine.api.VideoUploadResponse;
import com.quararex.youni.wine.modules.exchange.AddFriendLegacyResponse;
import com.quararex.youni.wine.modules.exchange.AddFriendRequest;
import com.quararex.youni.wine.modules.exchange.AddFriendResponse;
import com.quararex.youni.wine.modules.exchange.AddFriendResultRequest;
import com.quararex.youni.wine.modules.timeline.actions.FollowingFeedRequest;
import com.quararex.youni.wine.modules.userlist.BlackListRequest;
import com.quararex.youni.wine.modules.userlist.BlackListResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDispatcher {

    private static final String TAG = RequestDispatcher.class.getSimpleName();

    /**
     * Keyed by exact request class and consulted only when a request has no URL of its own.
     */
    private static Map<Class, String> urlByRequest = new HashMap();

    /**
     * Keyed by exact request class, so a subclass of a listed request gets no response unless
     * listed too. Several requests share one response type: six feed requests all map to
     * ResourceFeedResponse.
     */
    private static Map<Class, Class> responseTypeByRequest = new HashMap();

    /**
     * Gates the file dump of ResourceFeedResponse bodies in onResponse.
     */
    private static boolean logEnabled = false;

    static {
        responseTypeByRequest.put(EmptyRequest.class, ImageUploadResponse.class);
        responseTypeByRequest.put(EmptyBodyRequest.class, VideoUploadResponse.class);

        responseTypeByRequest.put(ForwardRequest.class, ForwardResponse.class);
        responseTypeByRequest.put(FeedCommentRequest.class, FeedCommentResponse.class);
        responseTypeByRequest.put(PostTextRequest.class, TextPostResponse.class);
        responseTypeByRequest.put(PostImageRequest.class, ImagePostResponse.class);
        responseTypeByRequest.put(PostVideoRequest.class, VideoPostResponse.class);

        responseTypeByRequest.put(UidRequest.class, UserInfoResponse.class);
        responseTypeByRequest.put(UserInfoRequest.class, ResultCodeResponse3.class);
        responseTypeByRequest.put(UserListRequest.class, FriendsResponse.class);
        responseTypeByRequest.put(UserSdidRequest.class, TagsResponse.class);
        responseTypeByRequest.put(UserTagsRequest.class, ResultStatusResponse.class);

        responseTypeByRequest.put(PostListRequest.class, ResourceFeedResponse.class);
        responseTypeByRequest.put(ForwardPostRequest.class, ResourceFeedResponse.class);
        responseTypeByRequest.put(ResourceListRequest.class, CommentListResponse.class);
        responseTypeByRequest.put(TagPostRequest.class, ResourceFeedResponse.class);
        responseTypeByRequest.put(ResourceDetailRequest.class, ResourceListResponse.class);
        responseTypeByRequest.put(ResourcePageRequest.class, ResourceFeedResponse.class);

        responseTypeByRequest.put(ResourceMessagesRequest.class, LikeUsersResponse.class);
        responseTypeByRequest.put(ResourceRequest.class, ForwardCountResponse.class);
        responseTypeByRequest.put(CancelLikeRequest.class, LikeResponse.class);
        responseTypeByRequest.put(RemoveResourceRequest.class, CancelLikeResponse.class);

        responseTypeByRequest.put(PurchaseListRequest.class, PurchaseListResponse.class);
        // Fully qualified because a different ResourceListResponse is imported from the wine api
        // package.
        responseTypeByRequest.put(UserCommodityRequest.class, com.quararex.qp.api2.ResourceListResponse.class);
        responseTypeByRequest.put(CommodityListRequest.class, PurchaseRecordsResponse.class);

        responseTypeByRequest.put(FriendHistoryRequest.class, RecommendUsersResponse.class);
        responseTypeByRequest.put(FileSegmentRequest.class, UrlResponse.class);
        responseTypeByRequest.put(ImageSegmentRequest.class, ImageUploadResult.class);
        responseTypeByRequest.put(ResourceHistoryRequest.class, ForwardUsersResponse.class);
        responseTypeByRequest.put(ShareStatusRequest.class, ShareResponse.class);
        responseTypeByRequest.put(InviteContactsRequest.class, ResultCodeHandler.class);
        responseTypeByRequest.put(MobileQueryRequest.class, AccountInfoResponse.class);
        responseTypeByRequest.put(ForwardRewardReissueRequest.class, ResultCodeResponse.class);
        responseTypeByRequest.put(ShareReportRequest.class, ReturnCodeResponse.class);
        responseTypeByRequest.put(ForwardRewardRequest.class, ShareResultResponse.class);
        responseTypeByRequest.put(MultiSegmentRequest.class, MediaListResponse.class);
        responseTypeByRequest.put(RemoveCommentRequest.class, RemoveResourceResponse.class);

        responseTypeByRequest.put(FollowingFeedRequest.class, ResourceFeedResponse.class);
        responseTypeByRequest.put(BlackListRequest.class, BlackListResponse.class);
        responseTypeByRequest.put(ProfileRequest.class, AccountQueryResponse.class);
        responseTypeByRequest.put(UserRegisterRequest.class, ResultCodeResponse2.class);
        responseTypeByRequest.put(AreaCheckRequest.class, AreaCheckResponse.class);
        responseTypeByRequest.put(FriendListRequest.class, FriendSyncResponse.class);
        responseTypeByRequest.put(FriendRemoveRequest.class, ErrorResponse.class);
        responseTypeByRequest.put(NearbyPostRequest.class, ResourceFeedResponse.class);
        responseTypeByRequest.put(UserStatRequest.class, RegisterResponse.class);
        responseTypeByRequest.put(NearbyStatRequest.class, NewResourceResponse.class);
        responseTypeByRequest.put(TrailAwardRequest.class, LoggingReturnCodeResponse.class);

        responseTypeByRequest.put(AddFriendRequest.class, AddFriendResponse.class);
        responseTypeByRequest.put(AddFriendResultRequest.class, AddFriendLegacyResponse.class);

        responseTypeByRequest.put(NickUpdateRequest.class, ResultCodeParser.class);
        responseTypeByRequest.put(InvitePhonesRequest.class, ResultCodeStringResponse.class);
        responseTypeByRequest.put(OwnerAgreeRequest.class, OwnerAgreeResponse.class);
        responseTypeByRequest.put(UserAgreeRequest.class, UserAgreeResponse.class);
        responseTypeByRequest.put(ApplyJoinRequest.class, ApplyJoinResponse.class);
        responseTypeByRequest.put(RoomReportRequest.class, SimpleResponse.class);

        responseTypeByRequest.put(InviteUserRequest.class, InviteUserResponse.class);
        responseTypeByRequest.put(RoomSearchRequest.class, RoomSearchResponse.class);
        responseTypeByRequest.put(CheckRoomNameRequest.class, CheckRoomNameResponse.class);
        // Written fully qualified since these two classes are not imported.
        responseTypeByRequest.put(com.quararex.youni.requests.AddOccupantNameRequest.class,
                com.quararex.youni.requests.AddOccupantNameResponse.class);
        responseTypeByRequest.put(UserAgreeEnableRequest.class, UserAgreeEnableResponse.class);
        responseTypeByRequest.put(UserAgreeEnableQuery.class, UserAgreeEnableQueryResponse.class);
        responseTypeByRequest.put(RefuseUserRequest.class, RefuseUserResponse.class);

        responseTypeByRequest.put(PublicRoomRequest.class, PublicRoomsResult.class);

        responseTypeByRequest.put(FeedDetectRequest.class, FeedDetectResponse.class);
        responseTypeByRequest.put(ServiceCallRequest.class, NoOpResponse.class);

        responseTypeByRequest.put(LocationUploadRequest.class, SimpleResultResponse.class);
        responseTypeByRequest.put(PositionUploadRequest.class, PayResultResponse.class);
        responseTypeByRequest.put(NearbyPayeeRequest.class, NearbyPayeeResponse.class);
    }

    /**
     * Returns the live map rather than a copy, so entries a caller puts into it are seen by send
     * and sendSync.
     */
    public static Map<Class, String> getUrlByRequest() {
        return urlByRequest;
    }

    /**
     * Asynchronous send. TextUtils.isEmpty treats null and "" alike, and either is filled from
     * urlByRequest and written back onto the request, so later sends of the same object skip the
     * lookup. With no registered URL it logs an error and returns without invoking callback. The
     * request becomes the single element of the array RequestTask.execute takes, with cache-only
     * mode turned off.
     */
    public static void send(BaseRequest request, ResultCallback callback, Context context,
            boolean withProgress, boolean fileDownload) {
        if (TextUtils.isEmpty(request.getUrl())) {
            String url = urlByRequest.get(request.getClass());
            if (url == null) {
                DebugLog.logError();
                StringBuilder b = new StringBuilder();
                b.append("invalid url for req message:");
                b.append(request.getClass().toString());
                return;
            } else {
                request.setUrl(url);
            }
        }

        BaseRequest[] requests = {
                request
        };

        RequestTask task = new RequestTask(context);
        task.setListener(callback, withProgress);
        task.setCacheOnly(false);
        task.execute(requests);
    }

    /**
     * Blocking counterpart of send with the same URL resolution; returns what
     * RequestTask.sendRequest yields, or null when no URL is found.
     */
    public static BaseResponse sendSync(BaseRequest request, Context context) {
        if (TextUtils.isEmpty(request.getUrl())) {
            String url = urlByRequest.get(request.getClass());
            if (url == null) {
                DebugLog.logError();
                StringBuilder b = new StringBuilder();
                b.append("invalid url for req message:");
                b.append(request.getClass().toString());
                return null;
            } else {
                request.setUrl(url);
            }
        }

        BaseRequest[] requests = {
                request
        };

        RequestTask task = new RequestTask(context);
        return task.sendRequest(requests);
    }

    /**
     * Only a 200 reply goes beyond recording the code. A 200 HTML or WML reply gets state 6 and is
     * not parsed; any other 200 reply is decoded as UTF-8 and screened for resultCode before the
     * response's own parseBody runs.
     */
    public static void onResponse(BaseResponse response, int responseCode, String contentType,
            byte[] body) {
        if (response == null) {
            return;
        }

        // Debug dump limited to feed responses while logEnabled is set.
        if (logEnabled && ResourceFeedResponse.class.isInstance(response)) {
            String logStr = null;

            try {
                logStr = new String(body, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                logStr = e1.toString();
            }

            logResponse(response, responseCode, logStr);
        }

        try {
            // Set first so the code is kept even when the body is skipped or parsing throws.
            response.setHttpCode(responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (isHtmlContentType(contentType)) {
                    response.setParseState(6);
                } else {
                    // A 200 non-HTML reply needs a body: a null array makes this constructor throw
                    // NullPointerException, which none of the catch blocks here handle.
                    String bodyString = new String(body, "utf-8");
                    // do fast check on the resultCode before parsing
                    try {
                        // The stripped copy is used only for this check so JSONObject accepts the
                        // text.
                        String trimbodyString = bodyString.replaceAll("\010", "")
                                .replaceAll("\011", "").replaceAll("\014", "");
                        JSONObject jo = new JSONObject(trimbodyString);
                        // getInt throws JSONException when the key is absent or not numeric, so a
                        // reply without a numeric resultCode also ends in state 5.
                        int resultCode = jo.getInt("resultCode");
                        // Both codes take the same path: call SecurityManager.asyncGetDes, mark
                        // state 5 and log an authFilter event. Any other code leaves the state as
                        // it was.
                        if (resultCode == -40000000) {
                            SecurityManager.getInstance().asyncGetDes();
                            response.setParseState(5);
                            EventLogger.log(AppContext.getInstance(), "timeline_access",
                                    "authFilter", "resultCode:" + resultCode);
                        } else if (resultCode == -40000001) {
                            SecurityManager.getInstance().asyncGetDes();
                            response.setParseState(5);
                            EventLogger.log(AppContext.getInstance(), "timeline_access",
                                    "authFilter", "resultCode:" + resultCode);
                        }
                    } catch (JSONException e) {
                        response.setParseState(5);
                        e.printStackTrace();
                    }
                    // Runs in every 200 non-HTML case, even after state 5, and gets the unstripped
                    // text; subclasses can read getParseState or call stripControlChars
                    // themselves. An HttpException is printed and swallowed.
                    response.parseBody(bodyString);

                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the HTTP code and marks HTML or WML 200 replies with state 6; body and contentLength
     * are not read here, and any exception is printed.
     */
    public static void onStreamResponse(BaseResponse response, int responseCode,
            String contentType, InputStream body, int contentLength) {
        if (response == null) {
            return;
        }

        try {
            response.setHttpCode(responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (isHtmlContentType(contentType)) {
                    response.setParseState(6);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the mapped response and calls its begin hook; null when the request class has no
     * mapped type. Unlike the other send methods it does no URL resolution and starts no
     * RequestTask.
     */
    public static BaseResponse send(BaseRequest request) {
        BaseResponse response = newResponse(request);
        if (response == null) {
            return null;
        }

        response.begin();

        return response;
    }

    /**
     * Same lookup as the one-argument send but leaves begin uncalled.
     */
    public static BaseResponse create(BaseRequest request) {
        return newResponse(request);
    }

    /**
     * Substring match, so "text/html; charset=utf-8" returns true; null or empty returns false.
     */
    private static boolean isHtmlContentType(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return false;
        }

        if (contentType.indexOf("text/html") != -1
                || contentType.indexOf("text/vnd.wap.wml") != -1) {
            return true;
        }

        return false;
    }

    /**
     * Instantiates reflectively by the request's runtime class, so each mapped response type needs
     * an accessible no-argument constructor. An instantiation failure is printed and reported as
     * null, just like an unmapped request.
     */
    private static BaseResponse newResponse(BaseRequest request) {
        Class type = responseTypeByRequest.get(request.getClass());

        if (type == null) {
            return null;
        } else {
            try {
                return (BaseResponse)type.newInstance();
            } catch (InstantiationException ie) {
                ie.printStackTrace();
            } catch (IllegalAccessException ie) {
                ie.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds numAccount=<encrypted account>&crc=<MD5>&t=<current millis> with the key from
     * AppInfo.getAppLabel; for account "123" at t=1000 the result has the shape
     * numAccount=X&crc=Y&t=1000. Returns "" when the account is null or empty, and null if UTF-8
     * conversion throws.
     */
    public static String buildSignedQuery() {
        String numAccount = AccountUtils.getNumAccount();
        if (null == numAccount || "".equalsIgnoreCase(numAccount)) {
            return "";
        }

        String rt = null;
        try {
            byte[] key = AppInfo.getAppLabel(AppContext.getInstance());
            long t = System.currentTimeMillis();
            // The account bytes are encrypted with the key and CryptoUtils.encode turns the cipher
            // bytes into the text placed after numAccount=.
            String signText = CryptoUtils.encode(CryptoUtils.encrypt(key, numAccount.getBytes("utf-8")));
            String sign = "numAccount=" + signText;
            // The crc hashes the account followed by the key bytes read as UTF-8 text.
            sign += "&crc=" + Md5Util.md5(numAccount + new String(key, "utf-8"));
            sign += "&t=" + t;
            rt = sign;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return rt;
    }

    /**
     * Writes one block, bracketed by time-stamped start and end markers, holding the HTTP code,
     * the response's content type, length, encoding and str, to timelineresp.txt through
     * FileUtils2.writeFile. The text becomes bytes in the platform default charset.
     */
    public static void logResponse(BaseResponse response, int code, String str) {
        AccountUtils.getSelfPhoneNumber();
        // One Date formats both markers, so the start and end stamps are identical.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());

        FileUtils2.writeFile(
                null,
                new StringBuffer().append("-----" + dateFormat.format(date) + " start" + "\n")
                        .append("httpRespCode" + code + "\n")
                        .append("contentType" + response.getContentType() + "\n")
                        .append("contentLength" + response.getContentLength() + "\n")
                        .append("contentEncoding" + response.getContentEncoding() + "\n")
                        .append("content = " + str)
                        .append("-----" + dateFormat.format(date) + " end" + "\n\n\n").toString()
                        .getBytes(), "timelineresp.txt");
    }
}

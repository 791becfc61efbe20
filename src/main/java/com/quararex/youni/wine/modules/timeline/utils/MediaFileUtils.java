/*
 * Maps media URLs to local cache files, builds share text and a JSON file descriptor for feed
 * resources, and splits an outgoing chat message between recipients who report the app as
 * installed and recipients who must be invited. Strings that start with "/" are used as file paths
 * unchanged. Any other non-empty string is hashed with MD5 into StoragePaths.imageDir, or into
 * videoDir with an ".mp4" suffix, so the same URL always maps to the same file. prepareAttachments
 * sends one synchronous account query per non-robot recipient through RequestDispatcher and
 * rewrites the message it is given. VideoShareRequest reads a cached video back through that same
 * mapping to start a chat-send intent.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.chat.AccountInfoResponse;
import com.quararex.youni.modules.chat.MobileQueryRequest;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.model.AppDetail;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class MediaFileUtils {

	public static File getCacheFile(Context context, String url) {
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}

		if (url.startsWith("http")) {
			File file = new File(StoragePaths.imageDir);
			// The directory is created on first use, so a caller can write to the returned path
			// without creating its parent first.
			if (!file.exists()) {
				file.mkdirs();
			}

			String filename = DigestUtils.md5Hex(url);
			return new File(file, filename);
		}

		// Absolute local paths are returned as they are, whether or not the file exists, so
		// callers still need to check exists().
		if (url.startsWith("/")) {
			return new File(url);
		}

		// Relative strings that are not URLs are hashed into the same image directory as the http
		// branch.
		File file = new File(StoragePaths.imageDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		String filename = DigestUtils.md5Hex(url);
		return new File(file, filename);
	}

	/**
	 * Gives the same mapping as getCacheFile without needing a Context, so both methods resolve a
	 * given url to the same file.
	 */
	public static File getUrlCacheFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		if (url.startsWith("http")) {
			File file = new File(StoragePaths.imageDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			return new File(file, DigestUtils.md5Hex(url));
		}

		if (url.startsWith("/")) {
			return new File(url);
		}

		File file = new File(StoragePaths.imageDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(file, DigestUtils.md5Hex(url));
	}

	/**
	 * Same rules as getCacheFile but uses the video directory and adds ".mp4".
	 * VideoShareRequest.sendVideo looks up its file by passing a resource id here as the key.
	 */
	public static File getVideoCacheFile(Context context, String url) {
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}

		if (url.startsWith("http")) {
			File file = new File(StoragePaths.videoDir);
			if (!file.exists()) {
				file.mkdirs();
			}

			String filename = DigestUtils.md5Hex(url) + ".mp4";
			return new File(file, filename);
		}

		if (url.startsWith("/")) {
			return new File(url);
		}

		File file = new File(StoragePaths.videoDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		String filename = DigestUtils.md5Hex(url) + ".mp4";
		return new File(file, filename);
	}

	/**
	 * Below API 8 the app's external cache path is built by hand under
	 * Android/data/<package>/cache. Otherwise it comes from Context.getExternalCacheDir(), which
	 * returns null when external storage is unavailable.
	 */
	public static File getCacheDir(Context context) {
		final boolean API_VERSION_LESS_THAN_8 = Build.VERSION.SDK_INT < 8;
		
		if (API_VERSION_LESS_THAN_8) {
			String cacheRootPath = context.getApplicationInfo().packageName;
			File cacheDir = new File(Environment.getExternalStorageDirectory(), String.format(
					"/Android/data/%s/cache", cacheRootPath));
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			return cacheDir;
		} else {
			return context.getExternalCacheDir();
		}
	}

	/**
	 * The share text is a localized prefix with the feed URL from buildShareUrl appended.
	 */
	public static String buildShareText(Context ctx, WineResource resource) {
		String text = ctx.getString(R.string.wine_share_content_to_user_without_youni)
				+ buildShareUrl(ctx, resource);

		return text;
	}
	
	public static String buildShareUrl(Context ctx, WineResource resource) {
		String url = ActivityStack.getUiPreferences(ctx).getString(
				"url_for_feed", "");
		if (TextUtils.isEmpty(url))
			url = "http://feeds.example/s/r";
		url += "?id=" + resource.resourceId;
		return url;
	}

    /**
     * Returns the message to send as plain share text to recipients that report the app installed,
     * or null when there are none. Either way the passed message may be changed in place: its
     * body, subject, attachment and recipient fields are rewritten. Group case: all installed
     * returns the same message as text only; a mix returns a text copy for the installed users and
     * narrows the original to the invited ones; all invited returns null and leaves the message
     * untouched. Single case: returns the message as text when installed, and null for robots or
     * users not installed.
     */
    public static MessageObject prepareAttachments(Context context, WineResource resource, MessageObject message) {
        MessageObject forInstaller = null;
        // Signed parameters are appended each time the method runs and are shared by every lookup
        // in this call.
        String URL = "http://address.feeds.example/uf.do?" + ApiRequests.getSignedParams();
        String text = MediaFileUtils.buildShareText(context, resource);

        if (message.isGroupMember()) {
            String[] addrs = message.getGroupAddresses();
            List<String> invitedUsers = new ArrayList<String>();
            List<String> installedUsers = new ArrayList<String>();
            for (int i = 0; i < addrs.length; i++) {
                String addr = addrs[i];
                ContactFinder.ContactInfo2 info = ContactFinder.findContact(addr);
                // Robot contacts skip the network lookup and always count as invite targets.
                if (info != null && info.isRobot) {
                    invitedUsers.add(addr);
                    continue;
                }
                MobileQueryRequest request = new MobileQueryRequest(addr);
                request.setContentType("application/x-www-form-urlencoded");
                request.setUrl(URL);
                AccountInfoResponse response = (AccountInfoResponse) RequestDispatcher.sendSync(request, context);
                // Starts as true, so a null response or a non-zero result code counts the
                // recipient as installed. Only a successful response saying not installed moves
                // them to the invite list.
                boolean installed = true;
                if (response != null && response.getResultCode() == 0) {
                    AppDetail detail = response.getAccountInfo();
                    installed = detail != null && detail.isInstalled();
                }
                if (installed) {
                    installedUsers.add(addr);
                } else {
                    invitedUsers.add(addr);
                }
            }
            // Nobody needs an invite, so the original message is reused as the text share for the
            // whole group.
            if (invitedUsers.isEmpty()) {
                message.setBody(text);
                message.setAttachment(null);
                message.setSubject(null);
                forInstaller = message;
            } else if (!installedUsers.isEmpty()) {
                forInstaller = message.copy();
                String[] installed = installedUsers.toArray(new String[0]);
                // With several installed users the copy stays a group and its primary address is
                // the one MessageSender.indexOfAddress picks. With exactly one it becomes a
                // one-to-one message.
                if (installed.length > 1) {
                    forInstaller.setAddress(installed[MessageSender.getInstance().indexOfAddress(installed)]);
                } else {
                    forInstaller.setGroup(false);
                    forInstaller.setAddress(installed[0]);
                    forInstaller.setYouniNumber(installed[0]);
                }
                forInstaller.setGroupAddresses(installed);
                forInstaller.setDate(System.currentTimeMillis());
                forInstaller.setBody(text);
                forInstaller.setAttachment(null);
                forInstaller.setSubject(null);
                // 群编号作出变换
                forInstaller.setGroupLocalNumbers(installed);
                forInstaller.setGroupYouniNumbers(installed);

                // The original message keeps its attachment and subject and is narrowed to the
                // invited recipients, using the same group-or-single rule as the copy.
                String[] invited = invitedUsers.toArray(new String[0]);
                if (invited.length > 1) {
                    message.setAddress(invited[MessageSender.getInstance().indexOfAddress(invited)]);
                } else {
                    message.setGroup(false);
                    message.setAddress(invited[0]);
                    message.setYouniNumber(invited[0]);
                    // Only the single-invitee branch also sets the local and full numbers.
                    message.setLocalNumber(invited[0]);
                    message.setFullNumber(invited[0]);
                }
                // 群编号作出变换
                message.setGroupLocalNumbers(invited);
                message.setGroupYouniNumbers(invited);
                message.setGroupAddresses(invited);
            }
        } else {
            String address = message.getAddress();
            ContactFinder.ContactInfo2 info = ContactFinder.findContact(address);
            // A robot in a one-to-one chat gets no query, so null is returned and the message is
            // unchanged.
            if (info == null || !info.isRobot) {
                MobileQueryRequest request = new MobileQueryRequest(address);
                request.setContentType("application/x-www-form-urlencoded");
                request.setUrl(URL);
                AccountInfoResponse response = (AccountInfoResponse) RequestDispatcher.sendSync(request, context);
                boolean installed = true;
                if (response != null && response.getResultCode() == 0) {
                    AppDetail detail = response.getAccountInfo();
                    installed = detail != null && detail.isInstalled();
                }
                if (installed) {
                    message.setBody(text);
                    message.setSubject(null);
                    message.setAttachment(null);
                    forInstaller = message;
                }
            }
        }
        return forInstaller;
    }

    public static String getFileNameFromUrl(String url) {
        String filename = "";

        if (url == null) {
            return filename;
        }

        int index = url.lastIndexOf(47);
        if (index > 0) {
            int end = url.indexOf("?", index);
            if (end > 0) { // tail with args ?key=value&
                filename = url.substring(index + 1, end);
            } else {
                filename = url.substring(index + 1);
            }
        }

        return filename;
    }

    /**
     * "filename" is left out when empty, while "type" and "resource_id" are always put. org.json's
     * put removes a key when given a null value. Returns null only when JSONException is thrown.
     */
    public static String buildFileJson(String filename, String type, String id) {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(filename)) {
                json.put("filename", filename);
            }
            json.put("type", type);
            json.put("resource_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            return json.toString();
        } else {
            return null;
        }
    }

    /**
     * Callers set the public fields and then call sendVideo. context must be set, or nothing
     * happens.
     */
    public final static class VideoShareRequest {
        public Context context;
        public String text;
        public String resourceId;
        public boolean selectMuc;

        public final void sendVideo() {
            Context context = this.context;
            if (context == null) {
                return;
            }

            Intent intent = new Intent("com.quararex.youni.newchat.send");
            intent.setType("video/*");

            File videoFile = MediaFileUtils.getVideoCacheFile(context, resourceId);
            // A video missing from the cache only shows a toast, and no intent is started.
            if (!videoFile.exists()) {
                AppContext.showToast(R.string.wine_no_resource_to_share,
                        Toast.LENGTH_SHORT);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The same "select_muc_page" extra is set by the group-chat path in
                // TimelineShareHelper's menu.
                if (selectMuc) {
                    intent.putExtra("select_muc_page", true);
                }
                context.startActivity(intent);
            }
        }
    }
}

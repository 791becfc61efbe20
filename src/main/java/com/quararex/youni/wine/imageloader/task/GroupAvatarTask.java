/*
 * Produces a group chat avatar from the room named by the url's last path segment. A room with
 * empty extraData gets a built-in picture. Otherwise extraData is treated as an image url, tried
 * from the disk cache first and then downloaded. An unknown room yields null.
 */
package com.quararex.youni.wine.imageloader.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.modules.avatar.BuiltinAvatar;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.wine.imageloader.ImageDownloader;
import com.quararex.youni.wine.imageloader.ImageFiles;
import com.quararex.youni.wine.imageloader.ImageLoadTask;

import java.util.ArrayList;

public final class GroupAvatarTask extends ImageLoadTask {
	
	public GroupAvatarTask(Handler handler, String url) {
		super(handler, url);
	}

	@Override
	protected final Bitmap decodeBitmap(String url) {
		Uri uri = Uri.parse(url);
		String roomJid = uri.getLastPathSegment();
		RoomItem room = RoomManager.getRoom(roomJid);
		Bitmap bitmap = null;
		if (room != null) {
			if (TextUtils.isEmpty(room.extraData)) {
				int resId = getDefaultAvatarResId(roomJid);
				if (resId != 0) {
					bitmap = BitmapFactory.decodeResource(
							AppContextHolder.getContext().getResources(), resId);
				}
			} else {
				bitmap = ImageFiles.loadBitmap(room.extraData);
				if (bitmap == null) {
					bitmap = ImageDownloader.downloadBitmap(
							room.extraData);
				}
			}
		}
		
		return bitmap;
	}
	
	private static int getDefaultAvatarResId(String jid) {
		int id = 0;
		String roomId = MucHelper.getRoomId(jid);
		if (roomId != null && roomId.length() != 0) {
			// Only the room id's last character selects the picture, and a non-hex character
			// leaves hexId at 0. For example, an id ending in 'b' gives 11, which picks index 3
			// from a list of 8 avatars.
			char c = roomId.charAt(roomId.length() - 1);
			int hexId = 0;
			try {
				hexId = Integer.parseInt(String.valueOf(c), 16);
			} catch (NumberFormatException nfe) {
			}
			
			// pick a built-in avatar by the last hex digit of the room id
			ArrayList<BuiltinAvatar> iconList = BuiltinAvatar.getAvatarsByType(2);
			if (iconList != null) {
				id = iconList.get(hexId % iconList.size()).resourceId;
			}	
		}
		
		return id;
	}

}

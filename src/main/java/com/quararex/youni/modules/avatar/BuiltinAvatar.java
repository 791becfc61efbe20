/*
 * Holds a static table of avatars bundled as drawables, grouped by type, and relates each one to
 * its server URL and file name. The static block fills the table at class load with a single type
 * 2 entry. The lookup methods only read the table.
 */
package com.quararex.youni.modules.avatar;

import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class BuiltinAvatar {
	/**
	 * Maps a type to its avatars; only type 2 has a list.
	 */
	private static HashMap<Integer, ArrayList<BuiltinAvatar>> builtinAvatars = new HashMap<Integer, ArrayList<BuiltinAvatar>>();
    
    static {
        ArrayList<BuiltinAvatar> list = new ArrayList<BuiltinAvatar>();
        list.add(new BuiltinAvatar("blue.png", 2, R.drawable.muc_local_avatar_blue));
        builtinAvatars.put(2, list);
    }
    
    public String fileName;
    public int resourceId;
    public int type;
    
    private BuiltinAvatar(String fileName, int type, int resId) {
        this.fileName = fileName;
        this.type = type;
        this.resourceId = resId;
    }
    
    /**
     * Only type 2 yields a URL, built from the group builtin path plus the file name; other types
     * return null.
     */
    public final String getUrl() {
    	if (type == 2) {
    		return "http://avatars.example/avatar/group/builtin/" + fileName;
    	}
    	return null;
    }
    
    public static ArrayList<BuiltinAvatar> getAvatarsByType(int type) {
        return builtinAvatars.get(type);
    }

    /**
     * Matches by suffix, so a full path or URL ending in the file name finds the entry. A type
     * with no list returns null.
     */
    public static BuiltinAvatar findByFileName(String fileName, int type) {
        ArrayList<BuiltinAvatar> avatars = getAvatarsByType(type);
        if (avatars != null) {
            int length = avatars.size();
            for (int i = 0; i < length; i++) {
                BuiltinAvatar avatar = avatars.get(i);
                if (fileName.endsWith(avatar.fileName)) {
                    return avatar;
                }
            }
        }
        return null;
    }
    
    /**
     * True only for a non-null url with type 2 that contains the group builtin path segment.
     */
    public static boolean isBuiltinPath(String url, int groupName) {
    	if (url == null)
    		return false;
    	
		if (groupName == 2)
			return url.contains("avatar/group/builtin/");
    	return false;
    }
}

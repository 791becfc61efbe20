package com.quararex.youni.wine.modules.userlist;

import android.support.v4.app.Fragment;

/**
 * The friend management page of WineFriendManagerActivity; the friend list and the blacklist are
 * shown over it.
 */
public class WineFriendManagerFragment extends Fragment {
}

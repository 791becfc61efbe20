/*
 * Loads a user's profile in the background and, when the user is not the viewer, their public
 * rooms, then stores both on the user-info fragment. onPreExecute builds the profile request,
 * doInBackground sends the requests synchronously, and onPostExecute sets userInfo, chatId and
 * rooms before calling updateUserInfo. The fragment is held weakly and checked at each stage, so
 * if it goes away during a request, nothing is written to it.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.support.v4.app.FragmentActivity;

import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.api.PublicRoomRequest;
import com.quararex.youni.wine.api.PublicRoomsResult;
import com.quararex.youni.wine.api.UidRequest;
import com.quararex.youni.wine.api.UserInfoResponse;

import java.lang.ref.WeakReference;

public final class UserProfileTask extends BackgroundTask {
	
	private String userId;
	/**
	 * Weak, so a pending task does not keep a closed screen in memory.
	 */
	private WeakReference<WineUserInfoPageFragment> fragmentRef;
	private String userKey;
	
	private UidRequest profileRequest;
	private PublicRoomRequest relationRequest;
	/**
	 * Set on the worker thread and read in onPostExecute; it stays null when the profile is the
	 * viewer's own.
	 */
	private PublicRoomsResult relationResponse;
	
	
	@Override
	protected final Object doInBackground(Object... params) {
		if(fragmentRef.get() == null){
			return null;
		}
		
		FragmentActivity activity = fragmentRef.get().getActivity();
		if(activity==null){
			return null;
		}
		
		BaseResponse resp = RequestDispatcher.sendSync(profileRequest, activity);
		// Any non-null response goes on here; its result code is checked in onPostExecute.
		if (resp != null) {
			// Looked up in the background; it becomes fragment.chatId only when the profile result
			// succeeds.
			userKey = WineUserInfoUtils.findPhoneBySdid(activity, userId);
			WineUserInfoPageFragment fragment = fragmentRef.get();
			if(fragment != null && !fragment.isSelf){
				relationRequest = new PublicRoomRequest(userId);
				relationResponse = (PublicRoomsResult)RequestDispatcher.sendSync(relationRequest, activity);
			}
			return (UserInfoResponse) resp;
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		final UserInfoResponse rsp = (UserInfoResponse) result;
		super.onPostExecute(rsp);
		WineUserInfoPageFragment f = fragmentRef.get();
		// Nothing is written to a fragment whose activity is gone or finishing.
		if (f != null && f.getActivity() != null && (f.getActivity() != null&&!f.getActivity().isFinishing())) {
			if (rsp != null && rsp.getResultCode() == 0 ) {
				f.userInfo = rsp.getUser();
				f.chatId = userKey;
				
				// The rooms result counts 200 as success, unlike the profile's 0; on any other
				// code, rooms keeps its earlier value.
				if(relationResponse!=null&&relationResponse.getResultCode()==200){
					f.rooms = relationResponse.getRooms();
				}
				
				f.updateUserInfo(f.userInfo);
			}
		}
	}
		
	public UserProfileTask(String userId, WineUserInfoPageFragment fragment) {
		this.userId = userId;
		fragmentRef = new WeakReference<WineUserInfoPageFragment>(fragment);
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The request is built here, before doInBackground runs, so profileRequest is ready when
		// the background send starts.
		profileRequest = new UidRequest();
		profileRequest.setUid(userId);
		profileRequest.setUrl("http://service.example/uic/v2/user/profile.json");
		profileRequest.setContentType("application/octet-stream");
	}
	
}

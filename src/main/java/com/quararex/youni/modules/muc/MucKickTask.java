/*
 * Background task started by MucMemberAdapter once a kick is confirmed: it calls ServiceProxy with
 * the room JID and one member address, then closes the adapter's progress dialog and shows a toast
 * chosen by the returned boolean.
 */
package com.quararex.youni.modules.muc;

import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.network.ServiceProxy;

final class MucKickTask extends AsyncTask<Integer, Integer, Boolean> {

	final MucMemberAdapter adapter;
	private final ServiceProxy connection;
	private final String address;
	
	MucKickTask(MucMemberAdapter adapter, ServiceProxy connection, String address) {
		this.adapter = adapter;
		this.connection = connection;
		this.address = address;
	}
	
	protected Boolean doInBackground(Integer... params) {
		return connection.isFriend(adapter.room.roomJid, address);
	}

	protected void onPostExecute(Boolean result) {
		if (adapter.progressDialog != null) {
			// Any exception from dismiss is dropped so the toast below still shows.
			try {
				adapter.progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (result) {
			Toast.makeText(adapter.context, R.string.muc_kick_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(adapter.context, R.string.muc_kick_fail, Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * Sends a friend-removal request for a resource and a user sdid on the background thread. When the
 * result code is 0, it deletes that user's rows from the friend content provider. It defines no UI
 * callbacks, so handling the returned ErrorResponse, which may be null, is left to subclasses or
 * the base task.
 */
package com.quararex.youni.wine.modules.timeline.actions;

import android.content.Context;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ErrorResponse;
import com.quararex.youni.wine.api.FriendRemoveRequest;
import com.quararex.youni.wine.friend.WineFriendManager;

public class DeleteRecordTask extends BackgroundTask
{

    private String resourceId;
    protected String sdid;
    protected Context context;

    public DeleteRecordTask(String resourceId, String sdid, Context context)
    {
        this.resourceId = resourceId;
        this.sdid = sdid;
        this.context = context;
    }

	@Override
	protected final Object doInBackground(Object... params) {
        // This blocking call runs only inside doInBackground, so it stays off the main thread.
        ErrorResponse errorresponse = (ErrorResponse)RequestDispatcher.sendSync(new FriendRemoveRequest(resourceId, sdid), AppContext.getInstance());
        if (errorresponse != null && errorresponse.resultCode == 0)
        {
            Context ctx = context;
            String userSdid = sdid;
            // With a null context or sdid, the server removal still happens but the local row is
            // kept.
            if (ctx != null && userSdid != null)
                ctx.getContentResolver().delete(WineFriendManager.WineUserColumns.CONTENT_URI, "sdid=? ", new String[] {
                    userSdid
                });
        }
        return errorresponse;
	}
    
}

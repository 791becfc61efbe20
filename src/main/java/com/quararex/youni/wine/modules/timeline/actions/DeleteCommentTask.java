/*
 * Deletes one comment on a feed resource through a blocking server request, with a non-cancelable
 * loading dialog shown while it runs. onPreExecute shows the dialog. doInBackground sends the
 * removal using the comment's sdid and commentId and the resource's resourceId. onPostExecute
 * dismisses the dialog, broadcasts the removed comment inside the app when the result code allows
 * it, and shows a toast. The resource given to the constructor is replaced by the first execute
 * parameter, so callers must pass a WineResource to execute.
 */
package com.quararex.youni.wine.modules.timeline.actions;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.RemoveCommentRequest;
import com.quararex.youni.wine.api.RemoveResourceResponse;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;

public final class DeleteCommentTask extends BackgroundTask
{
    /**
     * Set by the constructor but overwritten in doInBackground by params[0], which then supplies
     * the resourceId for the request.
     */
    WineResource comment;
    private WineComment commentTarget;
    LoadingDialog progressDialog;
    WineBaseFragment fragment;

    public DeleteCommentTask(WineBaseFragment wineBaseFragment, WineResource wineResource, WineComment wineComment)
    {
        fragment = wineBaseFragment;
        comment = wineResource;
        commentTarget = wineComment;
    }
    
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
        progressDialog = LoadingDialog.show(fragment.getActivity(), null, fragment.getText(R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected final Object doInBackground(Object... params) {
        // params[0] must be a WineResource; any other type throws ClassCastException, and empty
        // params throws ArrayIndexOutOfBoundsException.
        comment = (WineResource)params[0];
        return (RemoveResourceResponse)RequestDispatcher.sendSync(new RemoveCommentRequest(commentTarget.sdid, comment.resourceId, commentTarget.commentId), AppContext.getInstance());
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		RemoveResourceResponse response = (RemoveResourceResponse)result;
		super.onPostExecute(response);
        progressDialog.dismiss();
        // -1 means no response, so a null result falls through to the generic failure toast and
        // sends no broadcast.
        int resultCode = -1;
        if (response != null){
        	resultCode = response.resultCode;
	        // The comment is also gone locally when the server reports it as already removed
	        if (resultCode == 0 || resultCode == -30000001 || resultCode == -30000003)
	        {
	            // Only receivers registered with LocalBroadcastManager in this process get the
	            // removed WineComment, under the key "data_comment".
	            Intent intent = new Intent("action_delete_comment");
	            intent.putExtra("data_comment", commentTarget);
	            LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(intent);
	        }
        }
        FragmentActivity activity = fragment.getActivity();
        WineResource wineresource = comment;
        int i;
        // Example: resultCode 0 gives delete_success, and -30000001 or -30000003 gives
        // delete_failed_already. -1 from a null response, or any other code, gives delete_failed.
        if (resultCode == 0)
            i = R.string.delete_success;
        else
        if (resultCode == -30000003 || resultCode == -30000001)
            i = R.string.delete_failed_already;
        else
            i = R.string.delete_failed;
        Toast.makeText(activity, i, Toast.LENGTH_SHORT).show();
	}
}

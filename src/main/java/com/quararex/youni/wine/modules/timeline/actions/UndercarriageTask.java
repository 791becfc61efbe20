/*
 * Removes a feed item, locally if it is still uploading and otherwise through a server removal
 * request, while a non-cancelable loading dialog is shown. doInBackground returns a
 * CancelLikeResponse in both cases, so onPostExecute treats them the same way. On result code 0 it
 * calls the subclass's onFeedItemChanged, and it then shows one of four toasts.
 */
package com.quararex.youni.wine.modules.timeline.actions;

import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.CancelLikeResponse;
import com.quararex.youni.wine.api.RemoveResourceRequest;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.TimelineCleaner;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;

public abstract class UndercarriageTask extends BackgroundTask
{
    LoadingDialog progressDialog;
    WineResource feedItem;
    WineBaseFragment fragment;
    
    protected abstract void onFeedItemChanged(WineResource wineresource);

    public UndercarriageTask(WineBaseFragment wineBaseFragment)
    {
        super();
        fragment = wineBaseFragment;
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
		CancelLikeResponse response = null;
        WineResource wineresource = (WineResource)params[0];
        feedItem = wineresource;
        // An item still uploading exists only locally, so it is removed without a server request
        if (wineresource.isBackgroundUploading)
        {
        	// The local item is matched by its postTime. A made-up response with resultCode 0 is
        	// returned so that the normal success path runs.
        	TimelineCleaner.deleteByTimestamp(fragment.getActivity(), wineresource.postTime);
            response = new CancelLikeResponse();
            response.resultCode = 0;
        } else
        {
            String resourceId = wineresource.resourceId;
            response = (CancelLikeResponse)RequestDispatcher.sendSync(new RemoveResourceRequest(resourceId), fragment.getActivity());
        }
        return response;
	}
	@Override
	protected final void onPostExecute(Object result) {
		CancelLikeResponse response = (CancelLikeResponse)result;
		super.onPostExecute(response);
		// A null response is a failure, so onFeedItemChanged is skipped.
		boolean success = (response != null && response.resultCode == 0);
        progressDialog.dismiss();
        if (success)
            onFeedItemChanged(feedItem);
        // The undercarriage strings are used only when the item has a positive price and was
        // created by the current account; otherwise the delete strings are used. Example: price
        // 5.0 on the user's own item gives wine_undercarriage_success or
        // wine_undercarriage_failed, while price 0 gives delete_success or delete_failed.
        Toast.makeText(fragment.getActivity(), success ? ((feedItem.price <= 0.0F || !feedItem.createrSdid.equals(AccountUtils.getNumAccount())) ? R.string.delete_success : R.string.wine_undercarriage_success) : ((feedItem.price <= 0.0F || !feedItem.createrSdid.equals(AccountUtils.getNumAccount())) ? R.string.delete_failed : R.string.wine_undercarriage_failed), Toast.LENGTH_SHORT).show();
	}
}

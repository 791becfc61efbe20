/*
 * Sends a report on a feed resource, carrying the text the user typed into an input dialog, while
 * a non-cancelable loading dialog is shown during the blocking request. The text is read once in
 * the constructor, so later edits in the dialog are not sent. On return code 0, the input dialog
 * is dismissed after the success toast. On failure or a null response, it stays open with its
 * text.
 */
package com.quararex.youni.wine.modules.timeline.actions;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ReturnCodeResponse;
import com.quararex.youni.wine.api.ShareReportRequest;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;

public final class ShareTask extends BackgroundTask
{
    LoadingDialog progressDialog;
    private WineAlertDialog inputDialog;
    WineResource feedItem;
    WineBaseFragment fragment;
    String message;

    public ShareTask(WineBaseFragment wineBaseFragment, WineResource wineResource, WineAlertDialog wineAlertDialog)
    {
        fragment = wineBaseFragment;
        feedItem = wineResource;
        inputDialog = wineAlertDialog;
        // getEditText must already return the field at construction, because the message is
        // captured here, before execute.
        message = wineAlertDialog.getEditText().getText().toString();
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
        // Replaces the constructor's resource; params[0] must be a WineResource.
        feedItem = (WineResource)params[0];
        ShareReportRequest sharereportrequest = new ShareReportRequest(fragment.getActivity());
        sharereportrequest.setResourceId(feedItem.resourceId);
        sharereportrequest.setContent(message);
        return (ReturnCodeResponse)RequestDispatcher.sendSync(sharereportrequest, AppContext.getInstance());
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		ReturnCodeResponse returncoderesponse = (ReturnCodeResponse)result;
		super.onPostExecute(returncoderesponse);
		// A null response counts as a failure, the same as a nonzero return code.
		boolean flag = (returncoderesponse != null && returncoderesponse.getReturnCode() == 0);
		progressDialog.dismiss();
		FragmentActivity activity = fragment.getActivity();
		WineResource wineresource = feedItem;
		int i;
		if(flag){
			i = R.string.wine_success_report;
		}else{
			i = R.string.wine_fail_report;
		}
        Toast.makeText(activity, i, Toast.LENGTH_SHORT).show();
        if (flag)
                inputDialog.dismiss();
	}
}

/*
 * Reports the author of a comment: it fetches their profile, adds them to the black list in
 * ServerSettings, saves it and uploads the updated list. A non-cancelable loading dialog is shown
 * from onPreExecute until a result is known. If the profile fetch fails, onPostExecute dismisses
 * the dialog and shows the failure toast. If it succeeds, onPostExecute does nothing and leaves
 * the dialog and toast to the upload callback.
 */
package com.quararex.youni.wine.modules.timeline.actions;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.UidRequest;
import com.quararex.youni.wine.api.UserInfoResponse;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.userlist.ServerSettings;

public final class ReportUserTask extends BackgroundTask
{
    FragmentActivity activity;
    LoadingDialog progressDialog;
    private WineUser profile;
    private WineComment targetUser;
    /**
     * Holds the locally stored settings. load must run before the black list is changed, so that
     * earlier entries are kept when save writes the list back.
     */
    private ServerSettings serverSettings = new ServerSettings();

    public ReportUserTask(FragmentActivity fragmentactivity, WineComment wineuser)
    {
        activity = fragmentactivity;
        targetUser = wineuser;
    }
    /**
     * true maps to the success report string and false to the failure string.
     */
    private static int getReportMessageId(boolean b){
    	return (!b) ? R.string.wine_fail_report : R.string.wine_success_report;
    }
    // Loads the user's profile, adds the user to the black list and uploads the updated settings
    private UserInfoResponse fetchProfile(){
        UidRequest uidrequest = new UidRequest();
        // The reported user is identified by the comment author's sdid.
        uidrequest.setUid(targetUser.sdid);
        uidrequest.setUrl("http://feed-service.example/uic/user/profile.json");
        uidrequest.setContentType("application/octet-stream");
        UserInfoResponse userinforesponse = (UserInfoResponse)RequestDispatcher.sendSync(uidrequest, AppContext.getInstance());
        if (userinforesponse != null && userinforesponse.getResultCode() == 0)
        {
            // The profile's phone and sdid make up the new black list entry.
            profile = userinforesponse.getUser();
            com.quararex.youni.wine.modules.userlist.ServerSettings.Blacker blacker = new com.quararex.youni.wine.modules.userlist.ServerSettings.Blacker(profile.phone, profile.sdid);
            serverSettings.load();
            serverSettings.getBlackList().add(blacker);
            serverSettings.save();
            SettingsSyncRequest settingssyncrequest = new SettingsSyncRequest();
            settingssyncrequest.setBlackers(serverSettings.getBlackList());
            // When the upload finishes, this callback closes the dialog opened in onPreExecute and
            // shows a toast chosen from the boolean result.
            ApiRequests.uploadUserConfig(settingssyncrequest, new com.quararex.youni.wine.modules.userlist.ServerSettings.SaveSettingsCallback(serverSettings.getSettings(), new com.quararex.youni.wine.modules.userlist.ServerSettings.BooleanCallback() {
                @Override
                public final void onResult(boolean reuslt)
                {
                    progressDialog.dismiss();
                    Toast.makeText(activity, getReportMessageId(reuslt), Toast.LENGTH_SHORT).show();
                }
            }
            ), null, activity.getApplicationContext());
        }
        return userinforesponse;
    }
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
        progressDialog = LoadingDialog.show(activity, null, activity.getText(R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return fetchProfile();
	}
	@Override
	protected final void onPostExecute(Object result) {
		UserInfoResponse response = (UserInfoResponse)result;
		super.onPostExecute(response);
		// Uses the same success test as fetchProfile. So for one execution, the failure toast here
		// and the callback's toast never both run.
		boolean flag = (response != null && response.getResultCode() == 0);
		if(flag == false){
            progressDialog.dismiss();
            Toast.makeText(activity, getReportMessageId(false), Toast.LENGTH_SHORT).show();
		}
	}
}

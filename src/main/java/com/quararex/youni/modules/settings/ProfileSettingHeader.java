/*
 * Fills a profile header with the cached nickname, signature and portrait from PersonInfoManager,
 * and sends taps to the profile screen or a large photo view. The constructor and refresh run the
 * same steps. First they update the three views from cache. Then, when the user has a phone
 * number, they request a user-info sync if the nickname is empty or no portrait has been shown
 * yet. portraitLoaded links these steps: updatePortrait sets it and the sync check reads it, so
 * the updates must run before the check.
 */
package com.quararex.youni.modules.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.BigPhotoActivity;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;

public final class ProfileSettingHeader implements View.OnClickListener {

    private Activity activity;
    private boolean isSimple;

    private EditText nickEdit;
    private EditText extraEdit;
    private ImageView portraitView;

    private TextView nickNameView;
    private TextView signatureView;

    /**
     * Once set, this stays true for the life of the header, so a later missing photo does not
     * trigger a sync.
     */
    private boolean portraitLoaded;

    public ProfileSettingHeader(Activity act, View view, boolean isSimple) {
        this.activity = act;
        // The isSimple argument is not used: the header always takes the simple path, so
        // updateNickName writes to nickNameView.
        this.isSimple = true;

        nickNameView = (TextView) view.findViewById(R.id.text_nick_name_2);
        portraitView = (ImageView) view.findViewById(R.id.icn_selected_portrait_2);
        signatureView = (TextView) view.findViewById(R.id.signature);
        portraitView.setOnClickListener(this);
        // The portrait and the info row share this listener; onClick tells them apart by view id.
        view.findViewById(R.id.info).setOnClickListener(this);

        updateSignature();
        updateNickName();
        updatePortrait();

        if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
            String cachedNickName = PersonInfoManager.getNickName(true);
            if (cachedNickName == null || cachedNickName.length() == 0 || !portraitLoaded) {
                PersonInfoManager.syncUserInfo(this.activity.getApplicationContext(), true);
            }
        }
    }

    public final void refresh() {
        updateSignature();
        updateNickName();
        updatePortrait();

        if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
            String cachedNickName = PersonInfoManager.getNickName(true);
            if (cachedNickName == null || cachedNickName.length() == 0 || !portraitLoaded) {
                PersonInfoManager.syncUserInfo(this.activity.getApplicationContext(), true);
            }
        }
    }

    private void updateSignature() {
        final String sign = PersonInfoManager.getSignature(false);
        if (TextUtils.isEmpty(sign)) {
            // An empty or null signature shows the empty_sign_tips text instead.
            signatureView.setText(this.activity.getResources().getString(R.string.empty_sign_tips));
        } else {
            signatureView.setText(sign);
        }
    }

    private void updateNickName() {
        if (isSimple) {
            nickNameView.setText(PersonInfoManager.getNickName(true));
        } else {
            nickEdit.setText(PersonInfoManager.getNickName(true));
            extraEdit.setText(PersonInfoManager.getSignature(true));
        }
    }

    private void updatePortrait() {
        Bitmap photo = PersonInfoManager.getCachedPhoto(true);
        // Without a cached photo, the view keeps its current image and portraitLoaded is
        // unchanged.
        if (photo != null) {
            portraitView.setImageBitmap(photo);
            portraitLoaded = true;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.info:
            Intent i = new Intent(activity, MyProfileActivity.class);
            // Request code 3 identifies this result to the activity.
            activity.startActivityForResult(i, 3);
            break;
        case R.id.icn_selected_portrait_2:
            Intent intent = new Intent(activity, BigPhotoActivity.class);
            // Opens without the usual transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            break;
        default:
            break;
        }
    }
}

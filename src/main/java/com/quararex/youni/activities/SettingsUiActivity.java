/*
 * Runs the chat appearance settings screen, which covers the default wallpaper (gallery or camera
 * pick, crop, restore), a prompt for applying the message wallpaper, and the colour and chat-size
 * choices. Gallery and camera results come back through onActivityResult, which starts the crop
 * step under the "default_wallpaper" key. A wallpaper-changed broadcast carrying that key makes
 * the registered receiver call refreshThumbnail, which reads WallpaperStore and updates the
 * thumbnail and the restore row. Colour and size go through showSettingDialog, which holds a
 * pending choice until OK is pressed. A new size is uploaded, and it is stored locally only after
 * a successful response.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.backpicture.WallpaperDir;
import com.quararex.youni.modules.backpicture.WallpaperStore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.ChatSizeSettingItem;
import com.quararex.youni.modules.settings.ColorSettingItem;
import com.quararex.youni.modules.settings.ColorSettingPref;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.net.SimpleResultResponse2;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;

public class SettingsUiActivity extends Activity implements View.OnClickListener {

    /**
     * Registered in onCreate and kept here so onDestroy can unregister it.
     */
    private BroadcastReceiver wallpaperReceiver;

    private ImageView thumbView;

    /**
     * Set only by refreshThumbnail. It is true when the usage map holds a non-empty path for
     * "default_wallpaper", which includes the two built-in resource keys.
     */
    private boolean hasCustomWallpaper = false;

    private ColorSettingItem colorSetting;

    private ChatSizeSettingItem sizeSetting;
    
    /**
     * Made visible by refreshThumbnail once a custom wallpaper exists; nothing in this class hides
     * it again.
     */
    private View restoreDefaultLayout;
    
    private SettingsItemView restoreDefaultItem;
    
    private int screenWidth;
    
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_ui);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.top_background_settings).setOnClickListener(this);
        restoreDefaultItem = (SettingsItemView) findViewById(R.id.settings_restore_default_backaground);
        restoreDefaultItem.setOnClickListener(this);
        findViewById(R.id.backpicture_make_gallery).setOnClickListener(this);
        findViewById(R.id.backpicture_make_camera).setOnClickListener(this);
        restoreDefaultLayout = findViewById(R.id.layout_restore_default);
        
        SettingsItemView wallpaperSetting = (SettingsItemView)findViewById(R.id.settings_message_wallpaper_apply);
        wallpaperSetting.setOnClickListener(this);
        thumbView = (ImageView) wallpaperSetting.findViewById(R.id.thumb);
        // refreshThumbnail reads thumbView, restoreDefaultLayout and restoreDefaultItem, so all
        // three must be assigned before this call.
        refreshThumbnail();
        
        SettingsItemView colorSettingItem = (SettingsItemView) findViewById(R.id.color);
        colorSettingItem.setOnClickListener(this);
        // Wraps the row so showSettingDialog can treat it as a ColorSettingPref; the size row
        // below is wrapped the same way.
        colorSetting = new ColorSettingItem(colorSettingItem);
        
        SettingsItemView sizeSettingItem = (SettingsItemView) findViewById(R.id.size);
        sizeSettingItem.setOnClickListener(this);
        sizeSetting = new ChatSizeSettingItem(sizeSettingItem);
        
        // The receiver keeps a reference to this activity and calls refreshThumbnail on it when a
        // matching broadcast arrives.
        wallpaperReceiver = new WallpaperChangedReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quararex.youni.action_wallpaper_changed");
        registerReceiver(wallpaperReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityStack.registerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.unregisterActivity(this);
        // Skips unregistering if the receiver field was never assigned.
        if(wallpaperReceiver != null) {
            unregisterReceiver(wallpaperReceiver);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back:
            finish();
            break;
            
        case R.id.top_background_settings:
            Intent intent = new Intent(this, TopBackgroundListActivity.class);
            startActivity(intent);
            break;
        
        case R.id.backpicture_make_gallery:
            // Request codes 1 (gallery) and 2 (camera) must match the cases in onActivityResult.
            PictureIntents.startPick(this, 1);
            break;

        case R.id.backpicture_make_camera:
            PictureIntents.startCamera(this, 2);
            break;
        
        case R.id.settings_message_wallpaper_apply:
            // Id 1 is the only id onCreateDialog builds itself; a managed dialog is created once
            // and then reused on later calls.
            showDialog(1);
            break;
            
        case R.id.settings_restore_default_backaground:
            // Drops the usage entry and broadcasts the change under the same key, so listeners
            // such as WallpaperChangedReceiver refresh. refreshThumbnail then finds no path and
            // shows the built-in thumbnail.
            WallpaperStore.removeUsage("default_wallpaper");
            Intent newIntent = new Intent();
            newIntent.putExtra("number", "default_wallpaper");
            newIntent.setAction("com.quararex.youni.action_wallpaper_changed");
            sendBroadcast(newIntent);
            // The row stays disabled and grey until refreshThumbnail finds a custom wallpaper
            // again and re-enables it.
            restoreDefaultItem.setClickable(false);
            restoreDefaultItem.setDefaultTextColor();
            String restoreDefaultSuccess = getResources().getString(R.string.restore_default_success);
            Toast.makeText(this, restoreDefaultSuccess, Toast.LENGTH_SHORT).show();
            break;
            
        case R.id.color:
            showSettingDialog(colorSetting);
            break;
            
        case R.id.size:
            showSettingDialog(sizeSetting);
            break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return new YNAlertDialog.Builder(this)
                .setTitle(R.string.wallper_apply_dialog_title)
                .setMessage(R.string.wallper_apply_dialog_content)
                .setPositiveButton(R.string.wallper_apply_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button acts; the negative button has no listener and
                        // just closes the dialog.
                        WallpaperStore.keepDefaultOnly();
                        dialogInterface.dismiss();
                        Toast.makeText(SettingsUiActivity.this, R.string.apply_success, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.wallper_apply_dialog_cancel, null)
                .create();
        }
        // Any other id falls through to the platform default.
        return super.onCreateDialog(id);
    }

    /**
     * savedFontSize is read once, when the dialog opens, and is empty if no size has ever been
     * stored. Tapping a row only stages a pending value, so cancelling changes nothing. On OK, a
     * size change is logged, applied and compared with savedFontSize. For example, if "16" is
     * stored, choosing a size whose getFontSize is 18 uploads "18", while choosing 16 uploads
     * nothing.
     */
    private void showSettingDialog(final ColorSettingPref pref) {
    	final String savedFontSize = AppContext.getPreference("server_fontsize", "");
        new YNAlertDialog.Builder(this).setTitle(pref.getTitleRes())
                .setSingleChoiceItems(pref.getColorsRes(), pref.getColor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pref.setPendingValue(which);
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event records the pending value, which is the choice about to be
                        // applied rather than the old one.
                        if(pref instanceof ChatSizeSettingItem) {
                            EventLogger.logEvent(
                                    getApplicationContext(),
                                    "word_size", null, "" + pref.getPendingValue());
                        }
                        pref.applyPending();
                        if(pref instanceof ChatSizeSettingItem) {
                            ChatSizeSettingItem chatSizePref = (ChatSizeSettingItem) pref;
                            int fontSize = chatSizePref.getFontSize();
							String curFontSize = fontSize + "";
                            String serverFontSize = curFontSize;
    						if (!TextUtils.isEmpty(serverFontSize) && !serverFontSize.equals(savedFontSize)) {
    							uploadFontSize(SettingsUiActivity.this, serverFontSize);
    						}
                        }
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, null).show();
    }

    // Sends the chosen font size to the server; it is stored locally once the upload succeeds.
    private static void uploadFontSize(SettingsUiActivity activity, String serverFontSize) {
        SettingsSyncRequest request = new SettingsSyncRequest();
        request.setFontSize(serverFontSize);
        // The callback keeps the size so it can store it on success. On error nothing is stored,
        // so the next differing choice uploads again.
        ApiRequests.uploadUserConfig(request, new FontSizeUploadCallback(activity, serverFontSize), null, activity);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                // The picked image URI is cropped under the "default_wallpaper" key with "gallery"
                // as its source.
                Uri uri = data.getData();
                PictureIntents.startCrop(this, "default_wallpaper", uri, "gallery");
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                // The camera result is read from the fixed camera.jpg file in the wallpaper
                // directory, not from the result intent.
                Uri croppingfile = Uri.fromFile(new File(WallpaperDir.wallpaperDir, "camera.jpg"));
                PictureIntents.startCrop(this, "default_wallpaper", croppingfile, "camera");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Two fixed keys map to built-in thumbnails. Any other non-empty value is treated as a file
     * path and decoded, and a failed decode falls back to the first built-in thumbnail. A missing
     * or empty value shows the default thumbnail and clears hasCustomWallpaper.
     */
    void refreshThumbnail() {
        String path = WallpaperStore.loadUsage().get("default_wallpaper");
        if(!TextUtils.isEmpty(path)) {
            hasCustomWallpaper = true;
            if (path.equals("resource_default_1")) {
                thumbView.setImageResource(R.drawable.backpicture_default_thumb);
            } else if(path.equals("resource_default_2")) {
                thumbView.setImageResource(R.drawable.backpicture_default_thumb2);
            } else {
                Bitmap bitmap = BitmapUtils2.decodeSampledBitmap(this, 900, Uri.fromFile(new File(path)));
                if(bitmap != null) {
                    thumbView.setImageBitmap(bitmap);
                } else {
                    thumbView.setImageResource(R.drawable.backpicture_default_thumb);
                }
            }
        }
        else {
            hasCustomWallpaper = false;
            thumbView.setImageResource(R.drawable.backpicture_default_thumb);
        }
        
        // This only turns the restore row on; when there is no custom wallpaper the row is left as
        // it was, and the restore click handler is what disables it.
        if(hasCustomWallpaper) {
            restoreDefaultLayout.setVisibility(View.VISIBLE);
            restoreDefaultItem.setClickable(true);
        }

    }

    static final class WallpaperChangedReceiver extends BroadcastReceiver {

        final SettingsUiActivity activity;

        WallpaperChangedReceiver(SettingsUiActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if("com.quararex.youni.action_wallpaper_changed".equals(intent.getAction())) {
                String number = intent.getStringExtra("number");
                // Only broadcasts whose "number" extra is "default_wallpaper" trigger a refresh;
                // others with the same action are ignored.
                if(number != null && number.equals("default_wallpaper")) {
                    this.activity.refreshThumbnail();
                }
            }

        }
    }

    static final class FontSizeUploadCallback implements HttpCallback<SettingsSyncRequest, SimpleResultResponse2> {
        final SettingsUiActivity activity;

        private final String serverFontSize;

        FontSizeUploadCallback(SettingsUiActivity activity, String serverFontSize) {
            this.activity = activity;
            this.serverFontSize = serverFontSize;
        }

        @Override
        public final void onResponse(HttpRequest<SettingsSyncRequest> request, HttpResponse<SimpleResultResponse2> response) {
            // Any response that reaches onResponse stores the size; the response body is not
            // inspected.
            AppContext.putPreference("server_fontsize", this.serverFontSize);
        }

        @Override
        public final void onError(Exception error, String content) {
            // Errors are only printed, and the stored size keeps its previous value.
            error.printStackTrace();
        }
    }
}

/*
 * Shows the image stored at FileUtils.getBigPhotoPath full screen. It closes without a transition
 * animation when the surrounding layout is tapped or back is pressed.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.utils.FileUtils;

import java.io.File;

public class BigPhotoActivity extends Activity implements View.OnClickListener {
    private ImageView photoView;
    private ViewGroup photoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_photo);
        photoView = (ImageView) findViewById(R.id.big_photo);
        photoLayout = (ViewGroup) findViewById(R.id.big_photo_layout);
        photoLayout.setOnClickListener(this);

        // A missing or undecodable file leaves the view empty. A caught OutOfMemoryError has the
        // same effect, and the screen still opens.
        try {
            File f = new File(FileUtils.getBigPhotoPath());
            if (f.exists()) {
                Bitmap photo = BitmapFactory.decodeFile(FileUtils.getBigPhotoPath());
                if (photo != null) {
                    photoView.setImageBitmap(photo);
                }
            }
        } catch (OutOfMemoryError e) {
            //图片大小，有可能会OOM，catch那就只有不显示图片了
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.big_photo_layout:
                finish();
                // Passing 0, 0 right after finish turns off the closing animation, the same as in
                // onBackPressed.
                overridePendingTransition(0, 0);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

}

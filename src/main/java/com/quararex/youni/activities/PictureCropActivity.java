/*
 * Shows the picture from the Intent's data URI in a zoomable view, lets the user rotate and zoom
 * it with buttons or a double tap, and on apply saves what the view shows as a JPEG wallpaper.
 * onCreate decodes a size-bounded bitmap and applies its EXIF rotation; any failure shows a toast
 * and finishes. The "number" extra picks a per-chat wallpaper, the sentinel "default_wallpaper"
 * means the default one, and a checkbox can turn a per-chat pick into the default for all chats.
 * Every transform edits the view's image matrix, and zoomScale tracks that matrix's total scale
 * for the double-tap toggle. A successful apply records usage, logs an event when a source is
 * given, broadcasts the change and finishes.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.modules.backpicture.BackPictureManager;
import com.quararex.youni.modules.backpicture.WallpaperDir;
import com.quararex.youni.modules.backpicture.WallpaperStore;
import com.quararex.youni.modules.backpicture.ui.ZoomableImageView;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.io.File;

/**
 * 裁剪背景
 */
public class PictureCropActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private Button applyButton;
    private Button backButton;
    private ImageButton rotateButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    /**
     * The sentinel value stands for the default wallpaper; any other value is a per-chat target.
     */
    private String targetNumber = "default_wallpaper";
    ZoomableImageView imageView;

    private String wallpaperPath;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_picture);

        imageView = (ZoomableImageView) findViewById(R.id.image_view);

        imageView.setOnTouchListener(this);

        Uri uri = getIntent().getData();

        try {
            // The image is decoded with a size bound of 256 * 1024 to limit memory. Both Exception
            // and OutOfMemoryError are caught, and on failure the screen reports it and closes.
            Bitmap cropBitmap = BitmapUtils2.decodeSampledBitmap(this, 256 * 1024, uri);
            // The decoder catches its own failures and returns null; that is a failure too.
            if (cropBitmap == null) {
                throw new IllegalArgumentException("cannot decode " + uri);
            }

            // The EXIF angle is read from the URI's path, so it is looked up as a file path.
            int exifRotation = AttachmentHelper.getExifRotation(uri.getPath());

            if (exifRotation != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(exifRotation);
                // createBitmap may hand back the same object when the matrix changes nothing,
                // which is why the identity check below precedes recycling.
                Bitmap rotateBitamp = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), matrix, true);

                imageView.setImageBitmap(rotateBitamp);

                // Only the unrotated source is recycled, and only when a separate rotated copy
                // exists, because the view now holds the rotated one.
                if (!rotateBitamp.equals(cropBitmap)) {
                    cropBitmap.recycle();
                }
            } else {
                imageView.setImageBitmap(cropBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.back_picture_set_fail, Toast.LENGTH_SHORT).show();
            // finish() does not end onCreate, so the buttons and gesture detector below are still
            // set up.
            finish();
        } catch (OutOfMemoryError t) {
            t.printStackTrace();
            Toast.makeText(this, R.string.back_picture_set_fail, Toast.LENGTH_SHORT).show();
            finish();
        }

        applyButton = (Button) findViewById(R.id.back_picture_detail_apply);
        backButton = (Button) findViewById(R.id.back);
        rotateButton = (ImageButton) findViewById(R.id.crop_picture_rotate);
        zoomInButton = (ImageButton) findViewById(R.id.crop_picture_zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.crop_picture_zoom_out);

        applyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);

        String number = getIntent().getStringExtra("number");
        if (!TextUtils.isEmpty(number)) {
            targetNumber = number;
        }
        // The apply-to-all checkbox is only offered for a per-chat target.
        if (!targetNumber.equals("default_wallpaper")) {
            findViewById(R.id.check_used2all).setVisibility(View.VISIBLE);
        }

        wallpaperPath = getIntent().getStringExtra("path");

        source = getIntent().getStringExtra("source");

        // A double tap toggles between 2x and 1x about the view centre; dividing by zoomScale
        // cancels the current scale, e.g. at 1.2 it posts 2/1.2 ≈ 1.667 to reach 2.0, and the next
        // tap posts 0.5 to return to 1.
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                if (imageView != null) {
                    // MATRIX scale type makes the view draw with the image matrix set below.
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);

                    Matrix matrix = imageView.getImageMatrix();

                    if (zoomScale < 2.0f) {
                        matrix.postScale(2.0f / zoomScale, 2.0f / zoomScale, imageView.getWidth() / 2, imageView.getHeight() / 2);
                        zoomScale = 2.0f;
                    } else {
                        matrix.postScale(1.0f / zoomScale, 1.0f / zoomScale, imageView.getWidth() / 2, imageView.getHeight() / 2);
                        zoomScale = 1;
                    }

                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                }
                return super.onDoubleTap(e);
            }

        };

        gestureDetector = new GestureDetector(gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);

    }

    GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_picture_detail_apply:

                boolean success = false;
                // The local copy is what gets saved and broadcast; the field keeps the original
                // number so the per-chat check below still sees it.
                String targetNumber = this.targetNumber;
                boolean toAll = false;
                if (!this.targetNumber.equals("default_wallpaper")) {
                    CheckBox checkBox = (CheckBox) findViewById(R.id.check_used2all);
                    if (checkBox.isChecked()) {
                        targetNumber = "default_wallpaper";
                        toAll = true;
                    } else
                        targetNumber = PhoneNumberUtils2.normalize(targetNumber);
                }

                try {
                    // The file name is the current time in milliseconds plus ".jpg".
                    String filename = System.currentTimeMillis() + ".jpg";

                    // 从 ImageView 直接获取 Bitmap 内容
                    imageView.setDrawingCacheEnabled(true);
                    imageView.buildDrawingCache(true);
                    // The drawing cache holds the image as the view draws it, after the matrix and
                    // cut to the view's bounds, which is the crop.
                    Bitmap savedBitmap = imageView.getDrawingCache();
                    if (savedBitmap == null) { // 无法从 ImageView 获取 Bitmap
                        imageView.setDrawingCacheEnabled(false);

                        Drawable d = imageView.getDrawable();
                        if (d instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                            if (bitmap != null) {
                                // 根据 ImageView 的裁剪参数进行裁剪
                                Matrix matrix = imageView.getImageMatrix();

                                // The fallback redraws the source with the same image matrix onto
                                // a canvas the size of the view, giving the same crop in RGB_565
                                // without alpha.
                                savedBitmap = Bitmap.createBitmap(imageView.getMeasuredWidth(), imageView.getMeasuredHeight(),
                                        Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(savedBitmap);
                                canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                            }
                        }
                    } else { // 直接从 ImageView 复制 Bitmap
                        // A copy is taken first, because the cache bitmap belongs to the view and
                        // is dropped when the cache is disabled.
                        savedBitmap = Bitmap.createBitmap(savedBitmap);
                        imageView.setDrawingCacheEnabled(false);
                    }

                    if (savedBitmap != null) {
                        BitmapUtils2.saveBitmapAsJpeg(savedBitmap, filename, WallpaperDir.wallpaperDir);
                        wallpaperPath = new File(WallpaperDir.wallpaperDir, filename).getAbsolutePath();
                        // The new file path is recorded as the wallpaper for the single target
                        // key.
                        WallpaperStore.saveUsage(new String[] { targetNumber }, new String[] { wallpaperPath });
                        // A default-wallpaper save also passes the bitmap to BackPictureManager;
                        // with the checkbox ticked, other per-chat entries are removed via
                        // keepDefaultOnly.
                        if (targetNumber.equals("default_wallpaper") ) {
                            // 更新主页墙纸
                            BackPictureManager.sendBitmap(getApplicationContext(), savedBitmap);

                            if (toAll) {
                                // 删除其他私聊背景
                                WallpaperStore.keepDefaultOnly();
                            }
                        }
                        // Recycling happens only after every consumer of the bitmap has run.
                        if (savedBitmap != null)
                            savedBitmap.recycle();
                        success = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Failure covers both a bitmap that could not be obtained and any exception during
                // saving.
                if (!success) {
                    Toast.makeText(this, R.string.back_picture_set_fail, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                } else {
                    // The ok message applies only to a plain default pick; per-chat and
                    // apply-to-all saves show the single message.
                    if (targetNumber.equals("default_wallpaper") && !toAll) {
                        Toast.makeText(this, R.string.back_picture_set_ok, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, R.string.back_picture_set_ok_single, Toast.LENGTH_SHORT).show();

                }
                // Logging needs a non-empty source and is split by the local target, so an
                // apply-to-all save logs as "for_all".
                if (!TextUtils.isEmpty(source)) {
                    if (!targetNumber.equals("default_wallpaper")) {
                        String params = targetNumber + "/" + source;
                        EventLogger.log(getApplicationContext(), "set_chat_customized_wallpaper_for_single", params);
                    } else {
                        String params = "" + source;
                        EventLogger.log(getApplicationContext(), "set_chat_customized_wallpaper_for_all", params);
                    }
                }

                setResult(Activity.RESULT_OK);
                Intent intent = new Intent();
                // Receivers get the target actually saved, which is the sentinel after an
                // apply-to-all.
                intent.putExtra("number", targetNumber);
                intent.setAction("com.quararex.youni.action_wallpaper_changed");
                sendBroadcast(intent);
                finish();

                break;
            case R.id.back:
                finish();
                break;
            case R.id.crop_picture_rotate:
                if (imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);

                    Matrix matrix = imageView.getImageMatrix();

                    // Each press rotates -90 degrees about the view centre; zoomScale is
                    // unaffected because rotation does not scale.
                    matrix.postRotate(-90, imageView.getWidth() / 2, imageView.getHeight() / 2);

                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                }

                break;
            case R.id.crop_picture_zoom_in:
                if (imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    Matrix matrix = imageView.getImageMatrix();

                    // This button scales by 0.8 about the centre and records the same factor, so
                    // one press takes zoomScale from 1 to 0.8.
                    matrix.postScale(0.8f, 0.8f, imageView.getWidth() / 2, imageView.getHeight() / 2);
                    zoomScale *= 0.8;

                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                }

                break;
            case R.id.crop_picture_zoom_out:
                if (imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    Matrix matrix = imageView.getImageMatrix();

                    matrix.postScale(1.2f, 1.2f, imageView.getWidth() / 2, imageView.getHeight() / 2);
                    // Scales by 1.2 and records it; two presses take zoomScale from 1 to 1.44.
                    zoomScale *= 1.2;

                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Running product of every scale factor applied to the matrix, starting at 1; only the
     * double-tap toggle reads it.
     */
    float zoomScale = 1;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the image is fed to the detector, and its return value reports whether
        // the event was used.
        return gestureDetector.onTouchEvent(event);

    }
}

/*
 * Previews one image, either a looping GIF or a still bitmap fitted to the screen, with cancel and
 * finish buttons. The arguments give the path, a hide-top flag and a publish-preview flag; an
 * empty path falls back to a fixed output.jpg. A BitmapLoadTask loads still images off the UI
 * thread and stores the bitmap and a centred, rotated matrix in the fragment. On finish,
 * SaveImageTask renders that bitmap through the stored matrix to output.jpg. It then hands the
 * path to WineRecordingActivity or opens PublishActivity. In publish-preview mode, finish instead
 * returns the path as the result. Both tasks hold the fragment weakly.
 */
package com.quararex.youni.wine.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quararex.youni.R;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.recorder.ImageUtil;
import com.quararex.youni.wine.widget.gif.GifUtils;
import com.quararex.youni.wine.widget.gif.GifView;

import java.io.File;
import java.lang.ref.WeakReference;

public class WinePreviewImageFragment extends Fragment implements
        View.OnClickListener {

    private String imagePath;
    private GifView previewView;
    private ImageButton cancelButton;
    private Button finishButton;
    private RelativeLayout topMask; 
    /**
     * When true, the top mask is made INVISIBLE, so it still takes up its layout space.
     */
    private boolean hideTop;
    /**
     * The fit factor worked out by BitmapLoadTask; it stays 0 until a still bitmap has loaded.
     */
    private float scale = 0;
    /**
     * Holds the centring and rotation only, copied before the fit scale is added; it stays null
     * for GIFs and until loading ends.
     */
    private Matrix imageMatrix = null;
    private int screenWidth;
    private int screenHeight;
    private Bitmap bitmap;
    /**
     * In this mode the finish button gets the tab_detele label and returns the path unchanged
     * instead of saving.
     */
    private boolean publishPreview;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // Done here rather than in onCreate because getView is only set after onCreateView.
            boolean disableNavigation = args.getBoolean("PARAM_NO_NEXT_BUTTON", false);
            if (disableNavigation) {
                getView().findViewById(R.id.wine_record_finish_btn).setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.imagePath = this.getArguments().getString("preview_image_path");
            this.hideTop = this.getArguments().getBoolean("preview_hide_top");
            this.publishPreview = this.getArguments().getBoolean("preview_publish_preview");
        }
        // A missing or empty path falls back to the same fixed file that SaveImageTask writes.
        if (TextUtils.isEmpty(this.imagePath)) {
            this.imagePath = "/mnt/sdcard" + File.separator + "output.jpg";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wine_preview_image, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.previewView = (GifView) view.findViewById(R.id.wine_preview_image_view);
        this.cancelButton = (ImageButton) view.findViewById(R.id.wine_record_cancel_btn);
        this.finishButton = (Button) view.findViewById(R.id.wine_record_finish_btn);
        if (this.publishPreview) {
        	this.finishButton.setText(R.string.tab_detele);
        }
        this.topMask = (RelativeLayout) view.findViewById(R.id.wine_record_top_mask);
        this.cancelButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);
        if (this.hideTop) {
            this.topMask.setVisibility(View.INVISIBLE);
        }
        // Screen size in pixels, used by BitmapLoadTask to centre and fit the bitmap.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        
        // GIFs store no bitmap or matrix, so a later save returns null and SaveImageTask falls
        // back to this original path.
        if (GifUtils.isGifFile(imagePath)) {
            this.previewView.setLooping(true);
            this.previewView.setGifResource(this.imagePath);
        } else {
            new BitmapLoadTask(this).execute(imagePath);
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = null;
        switch (v.getId()) {
        case R.id.wine_record_cancel_btn:
            activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            break;
        case R.id.wine_record_finish_btn:
            // Returns the current path with RESULT_OK and goes back, without writing any file.
            if (this.publishPreview) {
                activity = getActivity();
                if (activity != null) {
                    final Intent intent = new Intent();
                    intent.putExtra("preview_image_path", this.imagePath);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.onBackPressed();
                }
            } else {
            	new SaveImageTask(this).execute();
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Static, with only a weak reference, so a pending load does not keep a removed fragment in
     * memory.
     */
    static final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private WeakReference<WinePreviewImageFragment> fragmentRef;
        
        public BitmapLoadTask(WinePreviewImageFragment fragment) {
            fragmentRef = new WeakReference<WinePreviewImageFragment>(fragment);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Bitmap doInBackground(String... params) {
            final String path = params[0];
            WinePreviewImageFragment fragment = fragmentRef.get();
            Bitmap bitmap = null;
            // If the fragment is gone, null is returned and onPostExecute displays nothing.
            if (fragment != null) {
                bitmap = ImageUtil.loadBitmapWithSizeLimitation(fragment.getActivity(), Uri.fromFile(new File(path)), 1024 * 1024);
            }
            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap result) {
            Bitmap bitmap = result;
            if (this.fragmentRef != null) {
                WinePreviewImageFragment fragment = this.fragmentRef.get();
                if (fragment != null) {
                    if (bitmap != null) {
                        // The rotation for the file at imagePath; 0 leaves the matrix unrotated.
                        int degree = ImageUtil.getImageRotateDegree(fragment.imagePath);
                        
                        
                        fragment.bitmap = bitmap;
                        
                        
                        int width = fragment.bitmap.getWidth();
                        int height = fragment.bitmap.getHeight();
                        // For example, an 800x600 bitmap on a 1080x1920 screen is shifted by (140,
                        // 660); the integer division drops any half pixel.
                        Matrix imageMatrix = new Matrix();
                        // Centre
                        imageMatrix.postTranslate((fragment.screenWidth - width) / 2,
                                (fragment.screenHeight - height) / 2);
                        // The rotation is about the screen centre, so an image centred there stays
                        // centred.
                        if (degree != 0) {
                            imageMatrix.postRotate(degree,
                                    fragment.screenWidth / 2,
                                    fragment.screenHeight / 2);
                        }
                        
                        float[] values = new float[9];
                        imageMatrix.getValues(values);
                        // The copy is taken before postScale, so a later save applies the rotation
                        // but not the fit to the screen.
                        fragment.imageMatrix = new Matrix(imageMatrix);
                        // Maps the corners (0,0) and (width-1,height-1) through the matrix to find
                        // the image's on-screen extent; a 90-degree turn swaps which side runs
                        // horizontally.
                        int x1 = (int) values[Matrix.MTRANS_X];
                        int y1 = (int) values[Matrix.MTRANS_Y];
                        int x2 = (int) (

                        values[Matrix.MSCALE_X] * (width - 1)

                        + values[Matrix.MSKEW_X] * (height - 1)

                        + values[Matrix.MTRANS_X]);
                        int y2 = (int) (

                        values[Matrix.MSKEW_Y] * (width - 1)

                        + values[Matrix.MSCALE_Y] * (height - 1)

                        + values[Matrix.MTRANS_Y]);
                        
                        // abs covers rotations that flip an axis. Unrotated, 800x600 gives 800 by
                        // 600.
                        int image_width = Math.abs(x2 - x1 + 1);
                        int image_height = Math.abs(y2 - y1 + 1);
                        float scale_x = (float) fragment.screenWidth / image_width;
                        float scale_y = (float) fragment.screenHeight / image_height;
                        // The smaller factor keeps the whole image on screen: 1080/800 = 1.35
                        // against 1920/600 = 3.2 gives 1.35. Images smaller than the screen are
                        // scaled up too.
                        fragment.scale = scale_x < scale_y ? scale_x : scale_y;
                        // Scaling about the screen centre keeps the centred image in place.
                        imageMatrix.postScale(fragment.scale, fragment.scale,
                                fragment.screenWidth / 2,
                                fragment.screenHeight / 2);
                        // Without MATRIX scale type the view ignores the matrix set next.
                        fragment.previewView.setScaleType(ImageView.ScaleType.MATRIX);
                        fragment.previewView.setImageMatrix(imageMatrix);
                        
                        fragment.previewView.setImageBitmap(bitmap);
                        
                        
                        
                    }
                }
            }
        }
    }
    
    /**
     * Like BitmapLoadTask, holds the fragment only weakly.
     */
    static final class SaveImageTask extends AsyncTask<Void, Void, String> {
        private WeakReference<WinePreviewImageFragment> fragmentRef;
        
        public SaveImageTask(WinePreviewImageFragment fragment) {
            fragmentRef = new WeakReference<WinePreviewImageFragment>(fragment);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final String doInBackground(Void... params) {
            WinePreviewImageFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Bitmap srcBitmap = fragment.bitmap;
                Matrix imageMatrix = fragment.imageMatrix;
                // Falls back to the view's own matrix when no matrix was stored from loading.
                if (imageMatrix == null) {
                    imageMatrix = fragment.previewView.getImageMatrix();
                }
                // A GIF or a failed load leaves srcBitmap null, and the task returns null.
                if (srcBitmap != null && imageMatrix != null) {
                    Bitmap bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                            srcBitmap.getHeight(), imageMatrix, true);

                    if (bitmap != null) {
                        // Every save goes to this same path, overwriting the previous output.
                        String newImagePath = "/mnt/sdcard" + File.separator + "output.jpg";
                        ImageUtil.saveBitmapAsFile(bitmap, newImagePath);
                        // createBitmap can hand back the source itself when nothing changes. Only
                        // a separate copy is recycled, so the displayed bitmap stays usable.
                        if (bitmap != srcBitmap) {
                            bitmap.recycle();
                        }
                        return newImagePath;
                    }
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(String result) {
            String newImagePath = result;
            if (this.fragmentRef != null) {
                WinePreviewImageFragment fragment = this.fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                // Only a GIF gets its original path back; a failed still image passes null on.
                if (newImagePath == null && GifUtils.isGifFile(fragment.imagePath)) {
                    newImagePath = fragment.imagePath;
                }
                
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                	// A recording host takes the path itself; any other host is closed and
                	// PublishActivity is opened with the image path.
                	if (activity instanceof WineRecordingActivity) {
                		((WineRecordingActivity)activity).onImageSaved(newImagePath);
                	} else {
		                fragment.getActivity().finish();
		                
		                final Intent intent = new Intent(fragment.getActivity(), PublishActivity.class);
		                intent.putExtra("extra_is_wine_image", true);
		                intent.putExtra("extra_image_path", newImagePath);
		                intent.putExtra("is_sale", false);
		                // SINGLE_TOP reuses a PublishActivity already at the top of the task
		                // instead of stacking a new one.
		                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		                fragment.startActivity(intent);
                	}
                }
            }
        }
    }
}

/*
 * Shows one app's details. onCreate reads the app id, tag, state, position and title from the
 * intent and binds the views. onResume starts a DetailDataLoader while no AppInfo is held, and
 * showContent swaps the loading panel for the content. Screenshot images arrive through
 * onImageLoaded, are rotated when imageMode is non-zero, and are kept as soft references. Once as
 * many have arrived as imageCount, message 4 goes to imageHandler. onDestroy cancels every task
 * and recycles the cached bitmaps.
 */
package com.quararex.sdw.woa.recommend;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.sdw.woa.recommend.task.DetailDataLoader;
import com.quararex.sdw.woa.recommend.task.ImageDownloadTask;
import com.quararex.sdw.woa.recommend.task.ImageLoadCallback;
import com.quararex.sdw.woa.recommend.common.AppStateResolver;
import com.quararex.sdw.woa.recommend.common.RecommendColors;
import com.quararex.sdw.woa.recommend.model.AppInfo;
import com.quararex.youni.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class SoftWareDetailActivity extends Activity implements View.OnClickListener, ImageLoadCallback  {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this instance.
	 */
	public static SoftWareDetailActivity current = null;

	private Button backButton;
	private LinearLayout ssLoadingView, contentView;
	private TextView titleTextView, descTextView, createTimeTextView, versionTextView, sizeTextView,languageTextView;
	TextView appNameTextView, appDescTextView, appDownNumTextView,
	appAuthorTextView, appCreateTimeTextView, appVersionTextView, appSizeTextView, appLanguageTextView;
	ImageView appIconView;

	private String appId;
	String tag;
	int softState;
	int screenWidth, screenHeight;
	Button downloadButton;

	private boolean started = false;

	/**
	 * Image download tasks, each cancelled in onDestroy.
	 */
	ArrayList pendingTasks = new ArrayList();
	/**
	 * Number of images expected; onImageLoaded compares the cache size against it.
	 */
	int imageCount;
	private NotificationManager notificationManager;
	private DetailDataLoader detailTask = null;

	/**
	 * Soft references let the system reclaim image memory under pressure, so an entry's get() may
	 * return null later.
	 */
	ArrayList drawableCache = new ArrayList();
	Gallery gallery;
	AppInfo appInfo;
	Handler imageHandler = new DetailHandler(this);

	// 0: keep images as loaded; otherwise rotate them by -90 degrees
	int imageMode;
	int position;
	
	/**
	 * Skips null, empty and the literal text "null", so the view keeps its layout text when a
	 * field is missing.
	 */
	static void setTextIfPresent(TextView view, String value)
    {
        if (!TextUtils.isEmpty(value) && !value.equals("") && !value.equals("null"))
            view.setText(value);
    }
	
	public final void showContent() {
		ssLoadingView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		
		downloadButton.setVisibility(View.VISIBLE);
		appDownNumTextView.setVisibility(View.VISIBLE);
		descTextView.setVisibility(View.VISIBLE);
		createTimeTextView.setVisibility(View.VISIBLE);
		versionTextView.setVisibility(View.VISIBLE);
		sizeTextView.setVisibility(View.VISIBLE);
		languageTextView.setVisibility(View.VISIBLE);
		appIconView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onImageLoaded(Drawable drawable, String url) {
		if (drawableCache == null) { 
			return;
		}
		
		if(imageMode == 0)
		{
			// A null drawable is stored too, so a failed download still counts toward imageCount.
			drawableCache.add(new SoftReference(drawable));
		}
		else
		{
			Bitmap bitmap = null;
			Drawable newDrawable = drawable;
			
			try
			{
				if (drawable!=null) 
				{
					// Draws the drawable into a bitmap of its intrinsic size. ARGB_8888 keeps
					// transparency, and RGB_565 uses half the memory for opaque images.
					bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
                                       drawable.getIntrinsicHeight(), 
                                       drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
				    Canvas canvas = new Canvas(bitmap);
				    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				    drawable.draw(canvas);
				}
				
				if(bitmap != null)
				{
			        int w = bitmap.getWidth();   
			        int h = bitmap.getHeight();  
			        Matrix matrix = new Matrix();   
			
			        matrix.postRotate(-90);   
			        
			        // Rotating by -90 swaps the sides, for example a 480x320 image becomes
			        // 320x480. The filter flag smooths the result.
			        Bitmap bitmapRotate = Bitmap.createBitmap(bitmap,0,0,w,h,matrix,true);
			        newDrawable = new BitmapDrawable(bitmapRotate);
			    
					// The unrotated copy is no longer needed once the rotated bitmap exists.
					bitmap.recycle();
				}
			}
			catch (OutOfMemoryError e) {
            	// If memory runs out before the rotation finishes, newDrawable is still the
            	// original drawable. An entry is added either way, so the count still advances.
            	System.gc();
            }
		
			drawableCache.add(new SoftReference(newDrawable));
		}
		
		// The list grows by one per call, so with imageCount 3 the message goes out when the third
		// image arrives.
		if(drawableCache.size() == imageCount)
		{
			Message msg = new Message();
			msg.what = 4;
			imageHandler.sendMessage(msg);
		}
	}

	/**
	 * States 2, 1 and 3 select the download, installed and update styles; any other value leaves
	 * the button unchanged. The download and update styles use activeTextColor, and installed uses
	 * inactiveTextColor.
	 */
	public final void updateButton() {
		if (softState == 2) {
			downloadButton.setBackgroundResource(R.drawable.sdw_recommend_btn_download_style);
			downloadButton.setTextColor(RecommendColors.activeTextColor);
			downloadButton.setText(R.string.rc_download);
		}
		else if (softState == 1) {
			downloadButton.setBackgroundResource(R.drawable.sdw_recommend_btn_background_gray_normal);
			downloadButton.setTextColor(RecommendColors.inactiveTextColor);
			downloadButton.setText(R.string.rc_installed);
		}
		else if (softState == 3) 
		{
			downloadButton.setBackgroundResource(R.drawable.sdw_recommend_btn_update_style);
			downloadButton.setTextColor(RecommendColors.activeTextColor);
			downloadButton.setText(R.string.rc_update);
		}
	}

	public final void reloadState() {
		// Recomputes the state from the package name and version code, so appInfo must be set
		// first. refreshState does the same.
		softState = AppStateResolver.resolve(this, appInfo.getPackageName(), appInfo.getVersionCode());
		updateButton();
	}

	public final void refreshState() {
		softState = AppStateResolver.resolve(this, appInfo.getPackageName(), appInfo.getVersionCode());
		updateButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdw_recommend_soft_detail);

		ssLoadingView = (LinearLayout)this.findViewById(R.id.ssloading);
		contentView = (LinearLayout)this.findViewById(R.id.content);
		ssLoadingView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
		
		appId = this.getIntent().getStringExtra("appid");
		tag = this.getIntent().getStringExtra("tag");
		// Defaults to 1 when the extra is absent.
		softState = this.getIntent().getIntExtra("softstate", 1);
		position = this.getIntent().getIntExtra("position", 0);
		titleTextView = (TextView)this.findViewById(R.id.titleNameView);
		
		appNameTextView = (TextView)this.findViewById(R.id.appNameTextView);
		appDownNumTextView = (TextView)this.findViewById(R.id.appDownNumTextView);
		appDescTextView = (TextView)this.findViewById(R.id.appDescTextView);
		appAuthorTextView = (TextView)this.findViewById(R.id.appauthorTextView);
		appCreateTimeTextView = (TextView)this.findViewById(R.id.appCreateTimeTextView);
		appVersionTextView = (TextView)this.findViewById(R.id.appVersionTextView);
		appSizeTextView = (TextView)this.findViewById(R.id.appSizeTextView);
		appLanguageTextView = (TextView)this.findViewById(R.id.appLanguageTextView);
		
		descTextView = (TextView)this.findViewById(R.id.descTextView);
		createTimeTextView = (TextView)this.findViewById(R.id.createTimeTextView);
		versionTextView = (TextView)this.findViewById(R.id.versionTextView);
		sizeTextView = (TextView)this.findViewById(R.id.sizeTextView);
		languageTextView = (TextView)this.findViewById(R.id.languageTextView);
		gallery = (Gallery)this.findViewById(R.id.gallery);
		appIconView = (ImageView)this.findViewById(R.id.appIconImageView);
		downloadButton = (Button)this.findViewById(R.id.downloadButton);
		backButton = (Button)this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Screen size in pixels at creation time.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		String title = this.getIntent().getStringExtra("title");
		setTextIfPresent(titleTextView, title);
	}

	@Override
	protected void onDestroy() {
		if (current == this) current = null;

		if (detailTask != null) detailTask.cancel(true);
		// Each pending download is cancelled so none delivers its result to the destroyed
		// activity.
		for (int i = 0 ; i < pendingTasks.size() ; i++)
			((ImageDownloadTask)pendingTasks.get(i)).cancel(true);

		if (drawableCache != null) 
		{
			for (int i = 0 ; i < drawableCache.size() ; i++){
				// get() returns null for references the system cleared, and instanceof is false
				// for null, so those entries are skipped.
				Drawable bmpDraw = (Drawable) (((SoftReference)drawableCache.get(i)).get());
				if(bmpDraw instanceof BitmapDrawable)
				{
					if(bmpDraw!=null)
					{
					    Bitmap bitmap = ((BitmapDrawable)bmpDraw).getBitmap(); 
					    // Recycling frees bitmap memory at once rather than waiting for
					    // collection. The isRecycled test avoids recycling a bitmap twice.
					    if(!bitmap.isRecycled()) 
					    { 
					    	bitmap.recycle();                                                             
					    } 
					}
				}
			}
			
			drawableCache.clear();
		}
		pendingTasks.clear();
		System.gc();
		// super.onDestroy runs last, after all cleanup.
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();

		String appId = this.appId;
		// Loads details only while none are held, so returning to the activity does not refetch.
		// An earlier loader is cancelled first, so only one runs.
		if (appInfo == null) {
			if (detailTask != null) detailTask.cancel(true);
			detailTask = new DetailDataLoader(this, appId);
			detailTask.execute(new DetailInfoTask(this));
		}
	}

}

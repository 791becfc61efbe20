/*
 * Binds one news page entry to a view holding an image and a status text. Kind 0 gets its stored
 * image decoded and shown once. Kinds 1 and 3 show the adapter's fail bitmap with a loading
 * message, and every other kind shows the fail bitmap with a tap-to-refresh message. Tapping
 * either the image or the text asks the adapter to start a download. The decoded bitmap stays in
 * the holder until recycle releases it.
 */
package com.quararex.youni.news.paper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.loader.BitmapLoader;

public final class NewsPaperImageHolder implements View.OnClickListener {

	private View view;
	
	private ImageView imageView;
	
	private TextView failText;
	
	private int position;
	
	private boolean loaded;
	
	private NewsPage item;
	
	private Bitmap bitmap = null;
	
	private NewsPaperImagesAdapter adapter = null;
	
	private int imageSize;
	 
	public NewsPaperImageHolder(int width, View view, int height, NewsPaperImagesActivity activity, 
			NewsPaperImagesAdapter adapter) {
		this.view = view;
		// -1 marks a holder not yet assigned to a list position; position and loaded are only
		// stored here for callers to read.
		this.position = -1;
		this.loaded = false;
		
		imageView = (ImageView) this.view.findViewById(R.id.news_paper_image_active_iamge);
		failText = (TextView) this.view.findViewById(R.id.news_paper_image_active_fail_text);
		
		failText.setOnClickListener(this);
		imageView.setOnClickListener(this);
		imageView.setOnCreateContextMenuListener(activity);
		
		// Derived from the height alone, e.g. a height of 800 gives 776.
		this.imageSize = height - 24;
		
		this.adapter = adapter;
	}
	
	public final void bindItem(NewsPage item, Page page, PaperManager pm){
		this.item = item;
		if (item.getKind() == 0) {
			// An already decoded bitmap is reused, so rebinding a kind-0 item skips the file read
			// until recycle clears the field.
			if (bitmap == null) {
				String rootDir = StoragePaths.getDateDirForPage(pm.getRootDir(), page);
				String imagePath = StoragePaths.getImagePath(page, rootDir, item);
				
				// Low 16 bits hold the width, high bits the height
				bitmap = BitmapLoader.decodeScaled(imagePath, 
						imageSize & 0xffff, imageSize >> 16);
				
				imageView.setImageBitmap(bitmap);
				if (failText.getVisibility() == View.VISIBLE) {
					failText.setVisibility(View.GONE);
					failText.setText("");
				}
			}
		}else if (item.getKind() == 1 ||
					item.getKind() == 3) {
			imageView.setImageBitmap(adapter.getFailBitmap());
			if (failText.getVisibility() != View.VISIBLE) {
				failText.setVisibility(View.VISIBLE);
			}
			failText.setText("正在加载，请稍候...");
		}else {
			imageView.setImageBitmap(adapter.getFailBitmap());
			if (failText.getVisibility() != View.VISIBLE) {
				failText.setVisibility(View.VISIBLE);
			}
			failText.setText("加载失败，点击刷新！");
		}
	}

	public final View getView() {
		return view;
	}

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public final NewsPage getItem() {
		return item;
	}
	
	public final void recycle() {
		// Detach the bitmap from the view before recycling it, since drawing a recycled bitmap
		// fails; nulling the field lets the next bindItem decode again.
		imageView.setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	@Override
	public void onClick(View v) {
		int state = adapter.startDownload(item);
		// Any nonzero state from the adapter leaves the display unchanged; on success only a
		// kind-5 item switches its text to the loading message.
		if (state != 0) {
			return;
		}
		if (item.getKind() == 5) {
			if (failText.getVisibility() != View.VISIBLE) {
				failText.setVisibility(View.VISIBLE);
			}
			failText.setText("正在加载，请稍候...");
		}
	}
	
}

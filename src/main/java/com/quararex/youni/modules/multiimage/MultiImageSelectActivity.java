/*
 * Lets the user pick up to nine images, minus a count passed in by the caller, from a folder grid
 * and an image grid. onCreate queries all images, builds one root entry per folder sorted newest
 * first, and shows the first folder. Choosing a folder rebuilds the cell list and swaps in a new
 * cell loader. Taps toggle selections held as paired path and URI lists, a long press opens a
 * preview that can return a changed selection, and OK returns the URIs as the result. Both loaders
 * pause while their grid scrolls and while the activity is paused.
 */
package com.quararex.youni.modules.multiimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MultiImageSelectActivity extends Activity implements OnClickListener {
	private static final String TAG = MultiImageSelectActivity.class.getSimpleName();
	private Context context;
	
	private GridView rootGrid;
	private GridView cellGrid;
	
	private int rootHeight;
	private int rootWidth;
	private int cellHeight;
	private int cellWidth;
	
	private ImageLoader rootLoader;
	private ImageLoader cellLoader = null;
	
	/**
	 * Every add or remove here is paired with one on selectedUris.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private ArrayList<Uri> selectedUris = new ArrayList<Uri>();

	private Button okButton;
	private Button backButton;
	/**
	 * Selections the caller already holds; the limit for this screen is nine minus this value.
	 */
	private int alreadySelectedCount = 0;
	
	private Set<String> folderPaths;
	/**
	 * All queried images across every folder; each folder view filters this list.
	 */
	private ArrayList<ImageItem> folders;
	
	private ImageGridAdapter2 rootAdapter;
	private ImageGridAdapter cellAdapter;
	private List<ImageInfo> rootItems = new ArrayList<ImageInfo>();
	private List<ImageInfo> cellItems = new ArrayList<ImageInfo>();

	
	static final int RESULT_CODE_MULTI_IMAGE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;

		setContentView(R.layout.activity_multiimage_select);		
		
		rootHeight = getResources().getDimensionPixelSize(R.dimen.multiimage_root_height);
		rootWidth = getResources().getDimensionPixelSize(R.dimen.multiimage_root_width);
		cellHeight = getResources().getDimensionPixelSize(R.dimen.multiimage_cell_height);
		cellWidth = getResources().getDimensionPixelSize(R.dimen.multiimage_cell_width);
		rootLoader = new ImageLoader(context, rootWidth, rootHeight, true);
		
		rootGrid = (GridView) this.findViewById(R.id.root_grid);
		cellGrid = (GridView) this.findViewById(R.id.cell_grid);
		okButton = (Button) this.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		backButton = (Button) this.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		alreadySelectedCount = intent.getIntExtra("selected_image_count", 0);
		
		String ok = getString(R.string.multi_image_select_confirm);
		// Shows zero chosen out of the remaining limit, for example 9-3 = 6 when three were
		// already selected.
		ok = String.format(ok, 0, 9-alreadySelectedCount);
		okButton.setText(ok);
		
		// collectImagePaths yields the folder keys, and buildFolderInfo summarises each one from
		// the full image list.
		folders = MediaImageHelper.queryImages(context);
		folderPaths = MediaImageHelper.collectImagePaths(folders);
		
		if (folderPaths != null && !folderPaths.isEmpty()) {
			Iterator<String> iterator = folderPaths.iterator();
			while (iterator.hasNext()) {
				String str = iterator.next();
			
				FolderInfo folderInfo = MediaImageHelper.buildFolderInfo(str, folders);
				int count = folderInfo.getCount();
				String path = folderInfo.getPath();
				String title = folderInfo.getTitle();
				String displayName = MediaImageHelper.getFolderName(path);
				
				int width = folderInfo.getWidth();
				int dateTaken = folderInfo.getDateTaken();
				
				ImageInfo imageInfo = null;
				// The folder's image count goes into the height slot, and the folder's width value
				// into width.
				imageInfo = new ImageInfo(title, path, displayName, width, count, null, dateTaken);
				
				this.rootItems.add(imageInfo);
			}
		}
		
		// Sorts by dateTaken descending, so the most recent folder comes first and becomes the
		// initial selection below.
		Collections.sort(this.rootItems, new Comparator<Object>() {
			public int compare(Object obj1, Object obj2) {
				ImageInfo h1 = (ImageInfo) obj1;
				ImageInfo h2 = (ImageInfo) obj2;
				return (h2.getDateTaken() - h1.getDateTaken());
			}
		});
		
		rootAdapter = new ImageGridAdapter2(context, rootLoader);
		rootAdapter.setThumbnailSize(rootWidth, rootHeight);
		rootAdapter.setImages(rootItems);
		rootGrid.setAdapter(rootAdapter);
		rootGrid.setOnScrollListener(rootScrollListener);
		rootGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
				Object obj = parent.getAdapter().getItem(position);
				if (obj != null && obj instanceof ImageInfo) {	
					ImageInfo imageInfo = (ImageInfo) obj;
					
					showFolderImages(imageInfo);	
					
					rootAdapter.setSelectedIndex(position);
				}
			}
		});
		
		// Opens the newest folder right away so the cell grid is filled at start.
		ImageInfo item = (ImageInfo) rootAdapter.getItem(0);
		rootAdapter.setSelectedIndex(0);
		
		showFolderImages(item);
		
		cellGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
				cellAdapter.setAnimatePosition(position);
				
				ImageInfo imageInfo = (ImageInfo)parent.getAdapter().getItem(position);
				String path = imageInfo.getPath();
				
				// Tapping a selected image deselects it; its URI is rebuilt from the item, so the
				// equal URI is removed.
				if (selectedPaths.contains(path)) {					
					selectedPaths.remove(path);
					selectedUris.remove(imageInfo.getUri());
				} else {
					// Refuses to add past the limit; with alreadySelectedCount 3, the seventh pick
					// shows the tip and changes nothing.
					if (selectedPaths.size() >= 9-alreadySelectedCount) {
						Toast.makeText(context, getResources().getString(R.string.multi_image_select_max_count_tips), Toast.LENGTH_SHORT).show();
						return;
					}
						
					if (!selectedPaths.contains(path)) {					
						selectedPaths.add(path);
						selectedUris.add(imageInfo.getUri());
					}
				}
				
				cellAdapter.setCheckedPaths(selectedPaths);
				cellAdapter.notifyDataSetChanged();
				
				updateConfirmText();				
			}
          });
		
		cellGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {				
				Object obj = parent.getAdapter().getItem(position);
				if (obj instanceof ImageInfo) {	
					ImageInfo imageInfo = cellItems.get(position);
					if (imageInfo != null) {
						// The preview's result arrives in onActivityResult under
						// RESULT_CODE_MULTI_IMAGE.
						Intent mIntent = new Intent(context, NewPlayImageActivity.class);
						mIntent.putExtra("multi_image_dir", imageInfo.getFolderPath());
						mIntent.putExtra("multi_image_path", imageInfo.getPath());
						if (selectedPaths != null) {
							// The preview receives the selection across all folders, not only this
							// one.
							mIntent.putExtra("multi_image_selected", selectedPaths);
						}	
						mIntent.putExtra("view_local_image", true);
						((Activity) context).startActivityForResult(mIntent, RESULT_CODE_MULTI_IMAGE);
					}
				}
				
				// Returning true consumes the long press so the normal click handler does not run too.
				return true;
            }
		});
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops queuing loads while the activity is hidden; resume rebinds the views left pending.
		if (rootLoader != null) {
			rootLoader.pause();
		}
		
		if (cellLoader != null) {
			cellLoader.pause();
		}		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (rootLoader != null) {
			rootLoader.resume(); 
		}
		
		if (cellLoader != null) {
			cellLoader.resume();
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (rootLoader != null) { 
			// Quits each loader's worker thread and drops its cache and pending views.
			rootLoader.release();
			rootLoader.clearCache();
			rootLoader = null;
		} 
		
		if (cellLoader != null) {
			cellLoader.release();
			cellLoader.clearCache();
			cellLoader = null;
		}		

		ActivityStack.unregisterActivity(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
        ActivityStack.registerActivity(this);
	}
	
	private void showFolderImages(ImageInfo imageInfo) {
		// Each folder gets a fresh loader, so the previous folder's worker, pending views and
		// cache are discarded.
		if (cellLoader != null) {
			cellLoader.release();
			cellLoader.clearCache();
			cellLoader = null;
		}
		
		cellLoader = new ImageLoader(context, cellWidth, cellHeight, false); 
		if (folders != null && !folders.isEmpty() && imageInfo != null) {
			int size = folders.size();
			cellItems.clear();
			for (int i = 0; i < size; i++) {
				ImageItem imageItem = folders.get(i);
				
				// Keeps only images whose parent folder equals the parent of the root entry's
				// path.
				if (imageItem != null && imageItem.getFolderPath() != null && imageItem.getFolderPath().equals(imageInfo.getFolderPath())) {				
					// Height is 0 here; width carries the item's value, which getUri later uses.
					ImageInfo info = new ImageInfo(imageItem.getTitle(), imageItem.getPath(), imageItem.getDisplayName(), imageItem.getWidth(), 0, null, imageItem.getDateTaken());					
					cellItems.add(info);
				}
			}
		}
		
		if (cellAdapter == null) {
			cellAdapter = new ImageGridAdapter(context, cellLoader);
		}
		else
		{
			// The adapter is reused across folders; only its loader and items change.
			cellAdapter.setLoader(cellLoader);
		}
			
		cellAdapter.setCellSize(cellWidth, cellHeight);					
		cellAdapter.setItems(cellItems);							
		cellGrid.setAdapter(cellAdapter);									

		// A transparent selector, so the grid draws no highlight of its own on press.
		cellGrid.setSelector(new ColorDrawable(0));
		cellGrid.setOnScrollListener(cellScrollListener);
		cellAdapter.notifyDataSetChanged();
		
	}
	
	private long lastClickTime;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// With a selection, the result is set and the case falls through to btn_back, so the
			// activity finishes.
			if (selectedUris != null && selectedUris.size() > 0) {
				Intent data = new Intent();
				data.putParcelableArrayListExtra("uri_arraylist", selectedUris);
				setResult(RESULT_OK, data);				
			} else {
				final long time = System.currentTimeMillis();					
				final long doubleClickInterval = 500;						
				final long delta = time- lastClickTime;						
				// Repeated taps within the interval do not show the hint again
				if (!(0 < delta && delta < doubleClickInterval)) {
					// Example: a hint shown at 0 ms suppresses a tap at 300 ms, and because
					// suppressed taps do not move lastClickTime, a tap at 600 ms shows it again.
					lastClickTime = time;
					Toast.makeText(context, getResources().getString(R.string.multi_image_no_selecting_tips), Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
			
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// The result code is not checked; any returned data is applied.
		switch (requestCode) {
		case RESULT_CODE_MULTI_IMAGE:
			if (data != null) {
				ArrayList<String> returnSelects = data.getStringArrayListExtra("multi_image_selected");
					
				// First drops every selection that belongs to the current folder, so the preview's
				// list replaces them instead of adding to them.
				int itemCount = cellItems.size();	
				ImageInfo imageInfo;
				for (int i = 0; i < itemCount; i++) {
						
					imageInfo = cellItems.get(i);
						
					if (selectedPaths.contains(imageInfo.getPath())) {
							selectedPaths.remove(imageInfo.getPath());
							selectedUris.remove(imageInfo.getUri());
					}				
				}
					
				if (returnSelects != null) {
					int size = returnSelects.size();
					// Only as many entries as the remaining limit are read, for example six of ten
					// when three were already selected.
					if(size > 9-alreadySelectedCount) {
						size = 9-alreadySelectedCount;
					} 
					for (int i = 0; i < size; i++) {
						String path = returnSelects.get(i);
							
						if (TextUtils.isEmpty(path))
								continue;
							
						// The URI is rebuilt from the id found among the current folder's items.
						int id = MediaImageHelper.findImageId(path, cellItems);
						Uri uri = MediaImageHelper.getImageUri(id);
							
						if (!selectedPaths.contains(path)) {										
							selectedPaths.add(path);
							selectedUris.add(uri);								
						}			
					}
				}
				
				cellAdapter.setCheckedPaths(selectedPaths);
				cellAdapter.notifyDataSetChanged();
				
				updateConfirmText();
			}		
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	private void updateConfirmText() {		
		int selectSize = selectedPaths.size();
		// Clamps the displayed count so the label never shows more than the limit.
		if (selectSize > (9-alreadySelectedCount)) {
			selectSize = 9-alreadySelectedCount;
		}
		
		String ok = getString(R.string.multi_image_select_confirm);
		ok = String.format(ok, selectSize, 9-alreadySelectedCount);
		okButton.setText(ok);	
		okButton.invalidate();
	}
	
	/**
	 * Loading pauses during touch scrolling and flinging and resumes when the grid settles, at
	 * which point views bound during the scroll are filled.
	 */
	private AbsListView.OnScrollListener rootScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (rootLoader != null) {
					rootLoader.resume();
				}
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:				
				if (rootLoader != null) {
					rootLoader.pause();
				}
				break;
			}
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	/**
	 * Same scheme for the cell grid; it reads cellLoader on each event, so it follows the loader
	 * swapped in by showFolderImages.
	 */
	private AbsListView.OnScrollListener cellScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (cellLoader != null) {
					cellLoader.resume();
				}
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:				
				if (cellLoader != null) {
					cellLoader.pause();
				}
				break;
			}
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
}

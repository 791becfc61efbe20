/*
 * Shows image attachments in a wrap-around Android Gallery where the selected picture can be
 * zoomed by double tap, pinch or buttons, rotated, and panned only as far as its edges allow. The
 * inner adapter resolves each item's file among several attachment directories, loads it through a
 * soft-reference bitmap cache that decodes on a miss, and stores the item's size and scale range
 * in a GalleryItem kept as the ImageView tag. Every zoom, pan and rotate works on that ImageView's
 * matrix, using the shared fields currentView, currentPath, the scale fields, the overflow flags
 * and the viewport size. The viewport size from setViewSize or updateViewSize feeds all fitting
 * math, and the handler from setHandler receives click, save, show-saved and download messages.
 * onTouchEvent and onItemSelected use that handler without a null check, so setHandler must run
 * before the gallery gets touches or selections.
 */
package com.quararex.youni.modules.playimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.DebugLog;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public class ImageGallery extends Gallery implements OnItemClickListener, OnItemSelectedListener,
		GestureFrameLayout.GestureCallback {

	/**
	 * Message codes sent to mHandler: 3 is a pending single tap, 4 carries the selected item's
	 * details, 5 and 6 report whether the resolved file exists on disk.
	 */
	private static final int WHAT_SAVE_ATTACHMENT = 4;
	private static final int WHAT_DOWNLOAD_ATTACHMENT = 6;
	private static final int WHAT_SHOW_SAVED = 5;
	private static final int WHAT_CLICK_ATTACHMENT = 3;
    private int spacing;
    private Handler mHandler;
    
    /**
     * Adapter id recorded by onItemClick and onItemSelected.
     */
    private long selectedId = -1;
    
    /**
     * True when the displayed image reaches past that side of the view; updateEdgeFlags recomputes
     * them, selection clears them, and onScroll2 only pans toward a side that overflows.
     */
    boolean overflowRight = false;
    boolean overflowLeft = false;
    boolean overflowBottom = false;
    boolean overflowTop = false;
    
    /**
     * Resolved path of the item view last touched, set by the per-item touch listener and cleared
     * on ACTION_UP and on selection; onScroll2 does nothing while it is null.
     */
    String currentPath;
    
    public ConcurrentHashMap<String, Integer> pathIndexes
    								= new ConcurrentHashMap<String, Integer>();
    
    /**
     * Maps a resolved path to text that getView shows after the "saved" label for that image.
     */
    public ConcurrentHashMap<String, String> savedPaths
    								= new ConcurrentHashMap<String, String>();
    /**
     * Shared by the adapter and onScroll2; a lookup can decode from disk when the entry is missing
     * or was reclaimed.
     */
    public BitmapCache bitmapCache;
    /**
     * ImageView of the selected or clicked item; every zoom, rotate and pan changes this view's
     * matrix.
     */
    ImageView currentView;
    
    /**
     * Viewport size given by setViewSize or updateViewSize; while both are 0, fitImageToView
     * computes scale 0.
     */
    int viewWidth;
    int viewHeight;
    
    /**
     * Double tap toggles between minScale and maxScale; 1 and 2 are the defaults until an item's
     * range is loaded.
     */
    private float currentScale = 1.0f;
    private float maxScale = 2.0f;
    private float minScale = 1.0f;
    
    private GestureDetector gDetecter;
    private SimpleOnGestureListener gestureListener;
    
    private Matrix imageMatrix;

	/**
	 * onZoomStart sets this, and the touch and zoom callbacks clear it.
	 */
	boolean gestureActive;
    final int cacheSize = 5;
    static final String TAG = ImageGallery.class.getSimpleName();
    
    {
        // Lets the Gallery apply static transformations to its children.
        setStaticTransformationsEnabled(true);
        gestureActive = false;
    }
    
    /**
     * Presents the item list cyclically: adapter positions past the end wrap around with modulo
     * itemCount.
     */
    public final class ImageAdapter extends BaseAdapter {
        private Context context;
        private int itemCount;
        protected LayoutInflater inflater;
        private ArrayList<GalleryItem> items;

        public ImageAdapter(Context c, ArrayList<GalleryItem> items) {
	            this.inflater = LayoutInflater.from(c);
	            this.context = c;
	            this.items = items;
        }
        
        public final void setItems(ArrayList<GalleryItem> items) {
        	this.items = items;
        	notifyDataSetChanged();
        }

        /**
         * Reports an inflated virtual count so the gallery can scroll far in either direction; 0
         * or 1 items are reported as they are. With 4 items: 12, then +8 per step until at least
         * 300, giving 300; with 5 items: 15 + 10×29 = 305.
         */
        public final int getCount() {
        	updateItemCount();
            if (itemCount <= 1) {
            	return itemCount;
            } else {
            	int c = itemCount * 3;
	            while (c < 300) {
	            	c = c + itemCount * 2;
	            }
	            return c;
            }
        }
        
        /**
         * Refreshes the cached size that getItem and getView use as a modulo; getCount calls it
         * first, and with 0 items the modulo would divide by zero.
         */
        public final int updateItemCount() {
        	if (items == null)
        		itemCount = 0;
        	else
        		itemCount = items.size();
            return itemCount;
        }

        public final Object getItem(int position) {
            return items.get(position % itemCount);
        }

        public final long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view for every position, pulls a link out of the item body, picks the
         * best local file, loads its bitmap and writes size, path and link into the GalleryItem
         * stored as the image tag.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
        	
        	GalleryItem mi = items.get(position % itemCount);
            View v = inflater.inflate(R.layout.image_list_item, null);
            v.setLayoutParams(new ImageGallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
            		ViewGroup.LayoutParams.FILL_PARENT));
            
        	String myUrl = mi.path;
        	String hyperLinks = null;
        	String url = null;
        	String hostAddress = null;
        	
        	hyperLinks = mi.body;
        	hostAddress = mi.address;
        	
        	// The link is extracted only once per item; later calls reuse shortUrl.
        	if (mi.shortUrl == null && hyperLinks != null) {
            	Matcher matcher = AttachmentPaths.blankPattern.matcher(hyperLinks);
            	int index1 = -1;
            	int index2 = 0;
            	if (matcher.find()) {
            		// The substring skips the first and last characters of the match; a match at
            		// 10..20 (end 21) gives index1 11 and index2 20, keeping characters 11..19
            		// before trimming.
            		index1 = matcher.start();
            		index2 = matcher.end() - 1;
            	} else {
                	matcher = AttachmentPaths.blankPatternAlt.matcher(hyperLinks);
                	if (matcher.find()) {
                		index1 = matcher.start();
                		index2 = matcher.end() - 1;
            		}
            	}
            	
            	// index2 stays 0 when neither pattern matches, so index1 of -1 is what rules out
            	// extraction.
            	if (index1 != -1 && index2 != -1) {
	            	index1++;
	            	hyperLinks = hyperLinks.substring(index1, index2);
	            	hyperLinks = hyperLinks.trim();
	            	url = hyperLinks;
            	}    		
        	}
    		
    		// extract the file name from the path
        	myUrl = mi.path;
			// Keeps only the last segment, e.g. "a/b/c.jpg" becomes "c.jpg", to look it up in each
			// directory.
			int slashIndex = myUrl.lastIndexOf("/");
			if (slashIndex != -1) {
				myUrl = myUrl.substring(slashIndex + 1);
			}
			
			String myThumb = AttachmentPaths.thumbnailDir + File.separator + myUrl;
			String myReal = AttachmentPaths.attachmentImageDir + File.separator + myUrl;
			String recThumb = AttachmentPaths.isayThumbnailDir + File.separator + myUrl;
			String recReal = AttachmentPaths.isayImageDir + File.separator + myUrl;
    		
			// Search order: full attachment image, full isay image, attachment thumbnail if
			// present, isay thumbnail, the item's own path; a path under the isay image directory
			// then falls back to its thumbnail name, otherwise the attachment thumbnail path is
			// kept even if missing.
			String paths = myThumb;
        	if (new File(myReal).exists())
        		paths = myReal;
        	else if (new File(recReal).exists())
        		paths = recReal;
        	else {
        		if (!new File(myThumb).exists())
        			if (new File(recThumb).exists()) {
        				paths = recThumb;
        			} else {
        				if (new File(mi.path).exists())
        					paths = mi.path;
        				else if (mi.path.startsWith(AttachmentPaths.isayImageDir))
        					paths = recThumb;
        			}
        	}
            	
        	
            // A miss decodes the file synchronously; null means the file could not be decoded.
            Bitmap b = bitmapCache.get(paths);
            ImageView none = (ImageView) v.findViewById(R.id.empty_view);
            ImageView img = (ImageView) v.findViewById(R.id.imgView);
            View process = v.findViewById(R.id.progressBar);
            TextView saved = (TextView) v.findViewById(R.id.imageSaved);
            // Shows the saved label only when savedPaths has an entry for this resolved path.
            String path = savedPaths.get(paths);
            if (path != null) {
            	String pathS = path;
            	saved.setVisibility(View.VISIBLE);
            	saved.setText(context.getString(R.string.show_attachment_has_save) + " " + pathS);
            } else {
            	saved.setVisibility(View.GONE);
            }
            
            if (b != null) {
            	img.setVisibility(View.VISIBLE);
            	// The bitmap's own size becomes the item size, so fitImageToView scales the
            	// picture to the viewport.
            	int width = b.getWidth();
            	int height = b.getHeight();
            	
                img.setImageBitmap(b);
            	mi.filePath = paths;
            	mi.width = width;
            	mi.height = height;
            	mi.address = hostAddress;
            	if (url != null)
            		mi.shortUrl = url;
            	
            	img.setTag(mi);
            	none.setVisibility(View.GONE);
            	
            	fitImageToView(img, true);
            	
            	
            } else {
            	// Without a bitmap a placeholder shows, and the item gets a 100×100 size so the
            	// later matrix math divides by nonzero values.
            	img.setVisibility(View.INVISIBLE);
            	none.setVisibility(View.VISIBLE);
            	img.setImageBitmap(null);
            	mi.filePath = paths;
            	int width = 100;
            	int height = 100;
            	mi.width = width;
            	mi.height = height;
            	mi.minScale = 1;
            	mi.maxScale = 2;
            	mi.address = hostAddress;
            	if (url != null)
            		mi.shortUrl = url;
            	
            	img.setTag(mi);
            	
            	fitImageToView(img, true);
            }
            
            // Compares String references, so the horizontal flags are kept only when paths is the
            // same object as currentPath.
            if (paths != currentPath) {
            	overflowRight = false;
            	overflowLeft = false;
            }
            
            final String path_ = paths;
            // Records which image was touched so onScroll2 can measure its bitmap; returning false
            // lets the event continue to the gallery.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	currentPath = path_;
                	return false;
                }
            });
            
            return v;
        }
        
        /**
         * Recycles every cached bitmap still reachable; the map entries stay in place.
         */
        public final void recycleBitmaps() {
        	bitmapCache.recycleAll();
        }
    }
    
    public ImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The same spacing is used by scrollToNext and scrollToPrevious to nudge the strip past
        // one gap.
        this.spacing = this.getResources().getDimensionPixelSize(R.dimen.image_gallery_spacing);
        setSpacing(this.spacing);
        
        setOnItemSelectedListener(this);
        setOnItemClickListener(this);

        bitmapCache = new BitmapCache();
        
        // Only double taps are handled here; the detector is fed from onTouchEvent.
        gestureListener = new SimpleOnGestureListener() {
        
        	@Override
        	public boolean onDoubleTap(MotionEvent e)
        	{
        		
        		if (currentView != null) {
        			// Switches to matrix mode so the animated matrix below is honored.
        			currentView.setScaleType(ScaleType.MATRIX);
        			
        			// get current matrix and analysis the translation
        			Matrix initMatrix = new Matrix(currentView.getImageMatrix());
        			Matrix finalMatrix = new Matrix();
        			
        			float[] values = new float[9];
        			initMatrix.getValues(values);
        			
        			// Dividing by the perspective term gives the screen position of the image's
        			// top-left corner, the animation's start point.
        			float initX = values[Matrix.MTRANS_X] / values[Matrix.MPERSP_2];
        			float initY = values[Matrix.MTRANS_Y] / values[Matrix.MPERSP_2];
        			
        			final float oldZoom = currentScale;
        			final float newZoom;

        			// double tap to switch between max and min scale
        			if (oldZoom < minScale * 0.9
        					|| oldZoom >= (minScale + maxScale) / 2.0) {
        				newZoom = minScale;
        				currentScale = minScale;
        			} else {
        				newZoom = maxScale;
        				currentScale = maxScale;
        			}
        			
        			GalleryItem i = (GalleryItem) currentView.getTag();
        			
        			int width = i.width;
        			int height = i.height;
        			
        			finalMatrix.reset();
        			
        			// Builds the same centered layout as fitImageToView at the target scale; only
        			// its translation is used, as the animation's end point.
        			finalMatrix.postTranslate((viewWidth - width) / 2, (viewHeight - height) / 2);
        			finalMatrix.postScale(currentScale,currentScale, viewWidth/2, viewHeight/2);

        			finalMatrix.getValues(values);
        			
        			final float endX = values[Matrix.MTRANS_X] / values[Matrix.MPERSP_2];
        			
        			final float endY = values[Matrix.MTRANS_Y] / values[Matrix.MPERSP_2];
        			
        			String message = "init matrix is " + initMatrix + " final matrix is" + finalMatrix;
        			DebugLog.debug();
        			
        			final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        			final long startTime = System.currentTimeMillis();
        			final long duration = 200;
        			final Matrix initMatrix_ = initMatrix;
        			final Matrix finalMatrix_ = finalMatrix;
        			final float initX_ = initX;
        			final float initY_ = initY;
        			// Each frame: t is elapsed time over 200 ms clamped to 1, eased, then scale
        			// and top-left position are interpolated; the matrix is rebuilt as scale about
        			// the origin plus translation. Frames repost until t reaches 1, then the edge
        			// flags are recomputed for the new size.
        			currentView.post(new Runnable() {
						@Override
						public void run() {
							float t = (float)(System.currentTimeMillis() - startTime) / duration;
		        			t = (t > 1.0f) ? 1.0f : t;
		        			float progress = interpolator.getInterpolation(t);
		        			
		        			float zoomScale = oldZoom + (newZoom - oldZoom) * progress;
		        			float mx = initX_ + (endX - initX_) * progress;
		        			float my = initY_ + (endY - initY_) * progress;
		        			
		        			finalMatrix_.reset();
		        			finalMatrix_.postScale(zoomScale, zoomScale, 0f, 0f);
		        			finalMatrix_.postTranslate(mx, my);

		        			
		        			String message = "old matrix is " + initMatrix_ + " new matrix is " + finalMatrix_ + " "
		        					+ zoomScale + " " + mx + " " + my;
		        			DebugLog.debug();
		        			
		        			currentView.setImageMatrix(finalMatrix_);
		        			
		        			if(t < 1f) {
		        				currentView.post(this);
		        			} else {
		        				updateEdgeFlags();
		        			}
		        			
						}
					});
        		}
        		
        		return super.onDoubleTap(e);
        	}
        };

        gDetecter = new GestureDetector(gestureListener);

        gDetecter.setOnDoubleTapListener(gestureListener);
        
    }

    public final void setHandler(Handler handler) {
    	mHandler = handler;
    }
    
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared at ACTION_UP to tell a tap from a
     * drag.
     */
    private float downX = 0;
    private float downY = 0;
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:          
                downX = event.getRawX();
                downY = event.getRawY();
                break;  
            case MotionEvent.ACTION_UP:  
                float upX = event.getRawX();
                float upY = event.getRawY(); 
                //必须是down加上up才是一个点击，否则可能是拖动事件     
                if ((downX - upX) * (downX - upX) + (downY - upY) * (downY - upY) < 25) {
				
					if (mHandler.hasMessages(WHAT_CLICK_ATTACHMENT)) {
						mHandler.removeMessages(WHAT_CLICK_ATTACHMENT);
					} else {
						mHandler.sendEmptyMessageDelayed(WHAT_CLICK_ATTACHMENT,
								ViewConfiguration.getDoubleTapTimeout());
					}
                }
                currentPath = null;
                break;  
        }   
    	// Double-tap detection runs first, then normal Gallery handling.
    	gDetecter.onTouchEvent(event);
    	return super.onTouchEvent(event);
    }
    
    
    /**
     * Moves exactly one item per fling once the horizontal travel exceeds 5 px, wrapping from
     * position 0 to the last and from the last to 0; it returns true for every fling, vertical
     * ones included.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    		float velocityY) {
    	
    	int pos = getSelectedItemPosition();
    	
    	if (e2.getX() - e1.getX() > 5) { // right
    		if (pos == 0) {
    			this.setSelection(this.getCount() - 1);
    		} else {
    			this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
    		}
    	} else if (e1.getX() - e2.getX() > 5) { // left
    		if (pos == getCount() - 1) {
    			this.setSelection(0);
    		} else {
    			this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
    		}
    	}
    	return true;
    }
    
    @Override
    public void setSelection(int position) {
    	super.setSelection(position);
    }
    
    /**
     * The onScroll nudge of one spacing plus a pixel is followed by a key press that changes the
     * selection.
     */
    public final void scrollToNext() {
    	this.onScroll(null, null, spacing+1, 0);
    	this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
    }
    
    public final void scrollToPrevious() {
    	this.onScroll(null, null, -spacing-1, 0);
    	this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
    }
    
        
    /**
     * Decodes with a budget of 800×800 pixels and turns the result by its EXIF rotation; returns
     * null when decoding fails or runs out of memory, and the unrotated bitmap if rotation yields
     * nothing.
     */
    public static Bitmap decodeBitmap(String path) {
		Bitmap bmp = null;
		Bitmap rotated;
    	try {
			bmp = BitmapUtils2.decodeSampledBitmap(AppContext.getInstance(),
                    800 * 800, Uri.fromFile(new File(path)));
			if (bmp == null) {
				return null;
			}

			// fix image orientation problem
			int rotation = BitmapUtils2.readExifRotation(path);
			if (rotation == 0)
				return bmp;

			Matrix rotMatrix = new Matrix();
			rotMatrix.postRotate(rotation);

			rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), rotMatrix, true);
			if (rotated == null) {
				return bmp;
			}
    	} catch (OutOfMemoryError e) {
    		e.printStackTrace();
    		return null;
    	}

    	try {
			// Once a separate rotated copy exists the source bitmap is recycled.
			if (!rotated.equals(bmp)) {
				bmp.recycle();
				bmp = rotated;
			}
    	} catch (OutOfMemoryError e) {
    		bmp = rotated;
    		e.printStackTrace();
    	}
    	
		return bmp;
    }
    
    /**
     * Holds bitmaps through soft references so the collector can reclaim them; a reclaimed or
     * failed entry is decoded again on the next get.
     */
    final class BitmapCache {

    	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
    	
    	public final void recycleAll() {
    		Collection<SoftReference<Bitmap>> refs = cache.values();
    		for (SoftReference<Bitmap> i : refs) {
    			if (i.get() != null) {
    				i.get().recycle();
    			}
    		}
    	}
    	
    	public final void put(String path, Bitmap bit) {
    		cache.put(path, new SoftReference<Bitmap>(bit));
    	}
    	
    	public final Bitmap get(String path) {
    		SoftReference<Bitmap> s = cache.get(path);
    		Bitmap bit = null;
    		if (s != null) {
    			bit = s.get();
    		}
    		if (bit == null) {
    			bit = decodeBitmap(path);
    			// A failed decode stores a reference to null, so later calls retry the decode.
    			cache.put(path, new SoftReference<Bitmap>(bit));
    		}
    		
    		return bit;
    	}
    }
    
    /**
     * A click makes the clicked view the target of zoom, rotate and pan.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedId = id;
    	currentView = (ImageView)(view.findViewById(R.id.imgView));
	}

    /**
     * Mirrors the decode budget: halves both sides until the pixel count is at most 640000, then
     * takes scale ratios against the viewport. Example: 2000×1500 becomes 1000×750 then 500×375;
     * in a 1000×800 view the scales are 2 and about 2.13, so min and current are 2 and max about
     * 2.13.
     */
    public final void resetScaleRange(final int originalWidth, final int originalHeight) {

    	int width = originalWidth;
    	int height = originalHeight;

		int totalPixels = width * height;
		int maxTotalPixels = 800 * 800;
		
		// halve both sides until the image fits the decode budget
		while (totalPixels > maxTotalPixels) {
			totalPixels = totalPixels >> 2;
			width = width >> 1;
			height = height >> 1;
		}
		
		float widthScale = (float) viewWidth / width;
		float heightScale = (float) viewHeight / height;
		
		if (widthScale < heightScale) {
			currentScale = widthScale;
			minScale = widthScale;
			maxScale = heightScale;
		} else {
			currentScale = heightScale;
			minScale = heightScale;
			maxScale = widthScale;
		}
		
		String message = "restMaxAndMin to " + minScale + ", " + maxScale + ", " + currentScale;
		DebugLog.debug();
		
    }
    
    /**
     * Refits the new selection, takes its scale range from the tag, sends its details to the
     * handler, then reports whether its file exists locally.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedId = id;
    	currentView = (ImageView)(view.findViewById(R.id.imgView));
    	currentPath = null; 
    	
    	if (currentView != null) {
    		fitImageToView(currentView, true);
        	// fitImageToView has just stored minScale as the item's scale, which the tag values
        	// below use.
        	currentScale = ((GalleryItem) currentView.getTag()).minScale;
    	}
    	
    	overflowTop = overflowLeft = overflowBottom = overflowRight = false;
    	
    	GalleryItem tag = (GalleryItem) currentView.getTag();
    	currentScale = tag.scale;
    	minScale = tag.minScale;
    	maxScale = tag.maxScale;
    	
    	String paths = tag.filePath;
    	String hyperLinks = tag.shortUrl;
    	String hostAddress = tag.address;
    	
    	// Refreshes the adapter's cached size so modulo lookups match the current list.
    	ImageAdapter adapter = (ImageAdapter) parent.getAdapter();
    	adapter.updateItemCount();
    	
    	final Handler mHandler = this.mHandler;
    	// arg1 and arg2 carry the item's group index and group size; the bundle holds position,
    	// resolved path, link, address, repeat count, thread and original path.
    	Message m = mHandler.obtainMessage(WHAT_SAVE_ATTACHMENT, 
    			tag.groupIndex, tag.groupSize);
    	Bundle data = new Bundle();
    	data.putInt("selection", position);
    	data.putString("filepath", paths);
    	data.putString("url", hyperLinks);
    	data.putString("address", hostAddress);
    	data.putInt("repeat", tag.repeatCount);
    	data.putString("thread", tag.threadId);
    	data.putString("name", tag.path);
    	m.setData(data);
    	mHandler.sendMessage(m);
    	
    	// An empty or missing file path leads to a download request instead of the saved notice.
    	if (!TextUtils.isEmpty(paths) && (new File(paths)).exists()) {
    		mHandler.sendEmptyMessage(WHAT_SHOW_SAVED);
    	} else {
    		mHandler.sendEmptyMessage(WHAT_DOWNLOAD_ATTACHMENT);
    	}
    }
    
    public void onNothingSelected(AdapterView<?> parent) {
		
	}
    
    // edge flags: 1 left, 2 right, 4 top, 8 bottom
    public final int getOverflowFlags() {
    	// Example: left and bottom overflow give 1 + 8 = 9.
    	int result = 0;
    	if (overflowLeft) {
    		result = 1;
    	}
    	if (overflowRight) {
    		result = result + 2;
    	}
    	if (overflowTop) {
    		result = result + 4;
    	}
    	if (overflowBottom) {
    		result = result + 8;
    	}
    	return result;
    }
    
    /**
     * Maps the image corners (0,0) and (width,height) through the current matrix and flags each
     * side that lies more than 1 px outside the view; the same bits are returned. Without a view
     * it reports both horizontal sides (3).
     */
    public final int updateEdgeFlags() {

		int edge = 0;
		overflowRight = false;
		overflowLeft = false;
		overflowTop = false;
		overflowBottom = false;
    	if (bitmapCache == null || currentView == null) {
    		// left and right
    		return 3;
    	}
    	
		float matrixValue[] = {
				1,0,0,
				0,1,0,
				0,0,1};
		
		imageMatrix = currentView.getImageMatrix();
		
		GalleryItem tag = (GalleryItem) currentView.getTag();
		
		
		int bitWidth = tag.width;
		int bitHeight = tag.height;
		
		// These locals shadow the viewport fields and use the ImageView's laid-out size.
		int viewWidth = currentView.getWidth();
		int viewHeight = currentView.getHeight();
		
		imageMatrix.getValues(matrixValue);
		
		float newX = 0 * matrixValue[Matrix.MSCALE_X] + 0 * matrixValue[Matrix.MSKEW_X] + matrixValue[Matrix.MTRANS_X];
		float newY = 0 * matrixValue[Matrix.MSKEW_Y] + 0 * matrixValue[Matrix.MSCALE_Y] + matrixValue[Matrix.MTRANS_Y];
		float newZ = 0 * matrixValue[Matrix.MPERSP_0] + 0 * matrixValue[Matrix.MPERSP_1] + matrixValue[Matrix.MPERSP_2];
		
		newX = newX / newZ;
		newY = newY / newZ;
		
		float newX_ = bitWidth * matrixValue[Matrix.MSCALE_X] + bitHeight * matrixValue[Matrix.MSKEW_X] + matrixValue[Matrix.MTRANS_X];
		float newY_ = bitWidth * matrixValue[Matrix.MSKEW_Y] + bitHeight * matrixValue[Matrix.MSCALE_Y] + matrixValue[Matrix.MTRANS_Y];
		float newZ_ = bitWidth * matrixValue[Matrix.MPERSP_0] + bitHeight * matrixValue[Matrix.MPERSP_1] + matrixValue[Matrix.MPERSP_2];
		
		newX_ = newX_ / newZ_;
		newY_ = newY_ / newZ_;
		
		// left Edge of visiable bitmap
		if (newX < -1) {
			edge |= 1;
			overflowLeft = true;
		}
		
		// top
		if (newY < -1) {
			edge |= 4;
			overflowTop = true;
		}
		
		// right
		if (newX_ > viewWidth + 1) {
			edge |= 2;
			overflowRight = true;
		}
		
		// bottom
		if (newY_ > viewHeight + 1) {
			edge |= 8;
			overflowBottom = true;
		}
		
		currentView.getLeft();
		currentView.getRight();
		currentView.getTop();
		currentView.getBottom();
		
		return edge;
    }
    
    
    /**
     * Scales the live matrix by 1.2 about the view center without updating currentScale; a zoomIn
     * then zoomOut leaves 1.2 × 0.8 = 0.96 of the start size.
     */
    public final void zoomIn() {
        if (currentView != null) {
        	currentView.setScaleType(ImageView.ScaleType.MATRIX);
    		imageMatrix = currentView.getImageMatrix();
    		imageMatrix.postScale(1.2f, 1.2f, 
    				currentView.getWidth()/2, currentView.getHeight()/2);
    		currentView.setImageMatrix(imageMatrix);
    		currentView.requestLayout();
        }
    }
	
    /**
     * Returns the resolved path stored by getView, or null when no view is current.
     */
    public final String getCurrentPath() {
    	if (currentView != null)
    		return ((GalleryItem)currentView.getTag()).filePath;
    	else
    		return null;
    }
    
    public final void zoomOut() {
        if (currentView != null) {
        	currentView.setScaleType(ImageView.ScaleType.MATRIX);
    		imageMatrix = currentView.getImageMatrix();
    		imageMatrix.postScale(0.8f, 0.8f, 
    				currentView.getWidth()/2, currentView.getHeight()/2);
    		currentView.setImageMatrix(imageMatrix);
    		currentView.requestLayout();
        }
    }
    
    /**
     * Turns the image 90 degrees about the view center; the edge flags are not recomputed.
     */
    public final void rotateClockwise() {
        if (currentView != null) {
        	currentView.setScaleType(ImageView.ScaleType.MATRIX);
    		imageMatrix = currentView.getImageMatrix();
    		imageMatrix.postRotate(90, 
    				currentView.getWidth()/2, currentView.getHeight()/2);
    		currentView.setImageMatrix(imageMatrix);
    		currentView.requestLayout();
        }
    }
    
    public static void noop() {
    }
    
    public final void rotateCounterClockwise() {
        if (currentView != null) {
        	currentView.setScaleType(ImageView.ScaleType.MATRIX);
    		imageMatrix = currentView.getImageMatrix();
    		imageMatrix.postRotate(-90, 
    				currentView.getWidth()/2, currentView.getHeight()/2);
    		currentView.setImageMatrix(imageMatrix);
    		currentView.requestLayout();
        }
    }
    
    @Override
    public final void onZoom(float scale) {
		if (gestureActive) {
			gestureActive = false;
		}
    	if (currentView != null) {
        	currentView.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	float matrixValue[] = {
        			1,0,0,
        			0,1,0,
        			0,0,1};
        	
    		imageMatrix = currentView.getImageMatrix();
    		imageMatrix.getValues(matrixValue);
    		
    		currentScale = matrixValue[Matrix.MSCALE_X] * scale;
    		
    		imageMatrix.postScale(scale, scale, 
    				currentView.getWidth()/2, currentView.getHeight()/2);

    		
    		imageMatrix.getValues(matrixValue);
    		
    		currentView.setImageMatrix(imageMatrix);
    		currentView.requestLayout();
        }
    }
    
    @Override
    public final void onTouchDown() {
		gestureActive = false;
    }
    
    @Override
    public final void onTouchUp() {
		gestureActive = false;
    }
    
    @Override
    public final void onZoomStart() {
		gestureActive = true;
    }
    
    /**
     * Only stores the size; updateViewSize also refits the current image and reloads its scale
     * range.
     */
    public final void setViewSize(int width, int height) {
    	viewWidth = width;
    	viewHeight = height;
    }

    public final void updateViewSize(int width, int height) {
    	viewWidth = width;
    	viewHeight = height;
    	if (currentView != null) {
    		fitImageToView(currentView, true);
        	GalleryItem tag = (GalleryItem) currentView.getTag();
        	minScale = tag.minScale;
        	maxScale = tag.maxScale;
        	currentScale = tag.scale;
    	}
    }
    
    /**
     * Chooses the smaller of the width and height ratios so the whole image fits, stores it with
     * the range in the tag, centers the image, then scales about the view center. Example: 800×600
     * in 1080×1920 gives 1.35 and 3.2, so 1.35; translation (140, 660) before scaling about (540,
     * 960).
     */
    public final void fitImageToView(ImageView view, boolean start) {

    	
    	GalleryItem i = (GalleryItem) view.getTag();

    	
    	int paramWidth = i.width;
    	int paramHeight = i.height;
    	
    	float widthScale = (float) viewWidth / paramWidth;
		float heightScale = (float) viewHeight / paramHeight;
		float initScale = widthScale;
		if (widthScale < heightScale) {
			i.minScale = widthScale;
			i.maxScale = heightScale;
		} else {
			i.minScale = heightScale;
			i.maxScale = widthScale;
			initScale = heightScale;
		}
		i.scale = initScale;
		
		view.setScaleType(ScaleType.MATRIX);
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
		matrix.postTranslate((viewWidth - paramWidth) / 2, (viewHeight - paramHeight) / 2);
		matrix.postScale(initScale, initScale, viewWidth/2, viewHeight/2);
		view.setImageMatrix(matrix);

    }
    
    /**
     * Positive distances move the image right or down, so panning is allowed only toward a side
     * that still overflows.
     */
    @Override
    public final void onScroll2(float distanceX, float distanceY) {
    	
    	if ((distanceX < 0 && overflowRight) 
    		|| (distanceX > 0 && overflowLeft)
    		|| (distanceY < 0 && overflowBottom)
    		|| (distanceY > 0 && overflowTop)) {
    		// the image overflows in the scroll direction, so it may move
    	} else {
    		return;
    	}
    	
    	if (currentView != null) {
    		
    		// The bitmap's real size is used here, so a touched path that cannot be decoded stops
    		// the pan.
    		if (bitmapCache == null || currentPath == null)
    			return;
    		
    		if (bitmapCache.get(currentPath) == null)
    			return;
    			
        	currentView.setScaleType(ImageView.ScaleType.MATRIX);
        	
        	float matrixValue[] = {1,0,0,0,1,0,0,0,1};
        	
    		imageMatrix = currentView.getImageMatrix();
    		
    		imageMatrix.getValues(matrixValue);
    		
    		int bitWidth = bitmapCache.get(currentPath).getWidth();
        	int bitHeight = bitmapCache.get(currentPath).getHeight();
        	int viewWidth = currentView.getWidth();
        	int viewHeight = currentView.getHeight();
        	
        	// left top corner
        	float oldTranslateX_ = (0 * matrixValue[Matrix.MSCALE_X] + 0 * matrixValue[Matrix.MSKEW_X] + matrixValue[Matrix.MTRANS_X]);
    		float oldTranslateY_ = (0 * matrixValue[Matrix.MSKEW_Y] + 0 * matrixValue[Matrix.MSCALE_Y] + matrixValue[Matrix.MTRANS_Y]);
    		float newZ = 0 * matrixValue[Matrix.MPERSP_0] + 0 * matrixValue[Matrix.MPERSP_1] + matrixValue[Matrix.MPERSP_2];
    		
    		// Screen positions of the image's top-left and bottom-right corners before the move.
    		int thisTranslateX = (int) (oldTranslateX_ / newZ);
    		int thisTranslateY = (int) (oldTranslateY_ / newZ);
            	
            // right bottom corner
            float oldTranslateX__ = (bitWidth * matrixValue[Matrix.MSCALE_X] + bitHeight * matrixValue[Matrix.MSKEW_X] + matrixValue[Matrix.MTRANS_X]);
        	float oldTranslateY__ = (bitWidth * matrixValue[Matrix.MSKEW_Y] + bitHeight * matrixValue[Matrix.MSCALE_Y] + matrixValue[Matrix.MTRANS_Y]);
        	float newZ_ = bitWidth * matrixValue[Matrix.MPERSP_0] + bitHeight * matrixValue[Matrix.MPERSP_1] + matrixValue[Matrix.MPERSP_2];
        	
        	int thisTranslateX_ = (int) (oldTranslateX__ / newZ_);
        	int thisTranslateY_ = (int) (oldTranslateY__ / newZ_);
	    
        	// no vertical move while the image fits vertically
        	if (thisTranslateY >= 0) {
        		if (thisTranslateY_ < viewHeight) {
        			distanceY = 0;
        		}
        	}

			imageMatrix.postTranslate(distanceX, distanceY);
            
			imageMatrix.getValues(matrixValue);
			

		    int finalXLeftEdge = (int) ((oldTranslateX_ + distanceX) / newZ);
		    int finalYTopEdge = (int) ((oldTranslateY_ + distanceY) / newZ);
		    int finalXRightEdge = (int) ((oldTranslateX__ + distanceX) / newZ_);
		    int finalYBottomEdge = (int) ((oldTranslateY__ + distanceY) / newZ_);

            // 边界处理以保证显示区域完全为图片部分，不显示背景

		    //Left Edge, correct matrix
		    if (thisTranslateX <= 0 && finalXLeftEdge > 0 && distanceX > 0) {
				matrixValue[Matrix.MTRANS_X] = 0;
	    	}
		    
		    //right edge
		    if (thisTranslateX_ >= viewWidth && finalXRightEdge < viewWidth && distanceX < 0) {
				// Places the right edge exactly on the view width when a leftward move would pull
				// it inside.
				matrixValue[Matrix.MTRANS_X] = viewWidth - (bitWidth * matrixValue[Matrix.MSCALE_X] + bitHeight * matrixValue[Matrix.MSKEW_X]);
		    }
		    
		    // top edge
		    if (thisTranslateY <= 0 && finalYTopEdge > 0 && distanceY > 0) {
		    	matrixValue[Matrix.MTRANS_Y] = 0;
			}
		    
		    // bottom edge
		    if (thisTranslateY_ >= viewHeight && finalYBottomEdge < viewHeight && distanceY < 0) {
		    	// Places the bottom edge exactly on the view height when an upward move would lift
		    	// it inside.
		    	matrixValue[Matrix.MTRANS_Y] = viewHeight - (bitWidth * matrixValue[Matrix.MSKEW_Y] + bitHeight * matrixValue[Matrix.MSCALE_Y]);
	    	}

			imageMatrix.setValues(matrixValue);

			String message = "matrix value is " + matrixValue[Matrix.MSCALE_X] + " " + matrixValue[Matrix.MSKEW_X] + " " + matrixValue[Matrix.MTRANS_X] +
                         	" " + matrixValue[Matrix.MSKEW_Y] + " " + matrixValue[Matrix.MSCALE_Y] + " " + matrixValue[Matrix.MTRANS_Y] +
                         	" " + matrixValue[Matrix.MPERSP_0] + " " + matrixValue[Matrix.MPERSP_1] + " " + matrixValue[Matrix.MPERSP_2];
			DebugLog.debug();
        	
            currentView.setImageMatrix(imageMatrix);
            
    		imageMatrix = currentView.getImageMatrix();
    		imageMatrix.getValues(matrixValue);
    	
            // Redraws so the adjusted matrix appears right away.
            currentView.invalidate();

        }
    	
    }
}

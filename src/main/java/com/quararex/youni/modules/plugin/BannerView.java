/*
 * Shows a horizontal carousel of banner ads. setBanners inflates one page per ad into a
 * DragableSpace, loads each image through BitmapLoader, and adds one dot indicator per page when
 * there are two or more pages. The screen-change listener installed in onFinishInflate keeps the
 * dot at the current page index selected. Tapping a page reads the BannerAd from its tag and,
 * depending on urlType, opens a plugin detail, an activity by class name, or a VIEW intent.
 */
package com.quararex.youni.modules.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.modules.DragableSpace;
import com.quararex.youni.modules.plugin.AdBannerManager.BannerAd;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;

public class BannerView extends FrameLayout implements View.OnClickListener {
	
    private DragableSpace bannerSpace;
    ViewGroup dotsContainer;
    
	@Override
	protected void onFinishInflate() {
		ViewUtils.setBackground(getContext(), this, R.drawable.plugin_bg_png);
		// The children are looked up only after inflation, so setBanners must not run before this.
		bannerSpace = (DragableSpace) findViewById(R.id.bannerSpace);
		dotsContainer = (ViewGroup) findViewById(R.id.dots);
		bannerSpace.setOnScreenChangeListener(new DragableSpace.OnScreenChangeListener() {
            @Override
            public final void onScreenChanged(int index) {
                // Selects the dot at the new index and deselects all others. An index past the
                // last dot leaves every dot deselected.
                int count = BannerView.this.dotsContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (index == i) {
                        BannerView.this.dotsContainer.getChildAt(i).
                                setSelected(true);
                    } else {
                        BannerView.this.dotsContainer.getChildAt(i).
                                setSelected(false);
                    }
                }
            }
        });
	}
	
	public final void setBanners(ArrayList<BannerAd> bannerList) {
		final int count = bannerList.size();
		final Context context = getContext();
		final LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < count; i++) {
			final View bannerItem = inflater.inflate(R.layout.plugin_banners_item, null);
			bannerSpace.addView(bannerItem);
			ImageView ivAd = (ImageView) bannerItem.findViewById(R.id.adIv);
			BannerAd ad = bannerList.get(i);
			// An ad without adUrl still gets a page, but with no tag or click listener, so it
			// shows no image and ignores taps.
			if (ad.adUrl != null && ad.adUrl.length() != 0) {
				bannerItem.setTag(ad);
                // A non-null return is shown at once. The callback may deliver the bitmap later,
                // off the UI thread, which is why it posts back through runOnUiThread.
                Bitmap bmap = BitmapLoader.loadSmallBitmap(context, ad.adUrl, new BitmapLoader.BitmapCallback() {
                    @Override
                    public final void onBitmapLoaded(final String url, final Bitmap bitmap) {
                        try {
                            // Nothing is posted unless the context is an Activity that is not
                            // finishing.
                            if (bitmap != null && context instanceof Activity) {
                                Activity a = (Activity) context;
                                if (a != null && !a.isFinishing()) {
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Pages are matched by adUrl, not by reference, so
                                            // every page sharing that URL receives the bitmap.
                                            for (int i = 0, count = bannerSpace.getChildCount(); i < count; i++) {
                                                View child = bannerSpace.getChildAt(i);
                                                BannerAd bcb = (BannerAd) child.getTag();                                                
                                                if (bcb != null && url.equals(bcb.adUrl)) {
                                                	ImageView adIv = (ImageView) child.findViewById(R.id.adIv);
                                                    adIv.setImageBitmap(bitmap);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {                            
                        }
                    }
                });
                if (bmap != null) {
                    ivAd.setImageBitmap(bmap);
                }
                bannerItem.setOnClickListener(this);
			}
		}
		// With three banners, three dots are inflated and the dot at getCurrentScreen() is
		// selected. A single banner shows no dots.
		if (count > 1) {
		    for (int i = 0; i < count; i++) {
		        inflater.inflate(R.layout.plugin_dot, dotsContainer);
		    }
	        dotsContainer.setVisibility(View.VISIBLE);
            dotsContainer.getChildAt(bannerSpace.getCurrentScreen()).setSelected(true);
		} else {
		    dotsContainer.setVisibility(View.GONE);
		}
		// Called after the pages are added so the space takes the new children into account.
		bannerSpace.refreshScreens();
	}

    /**
     * The two-argument constructor lets the view be inflated from XML.
     */
    public BannerView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag instanceof BannerAd) {
			BannerAd ad = (BannerAd) tag;			
			if (ad.url == null || ad.url.length() == 0)
				return;			
			// Type 0 opens the plugin detail only when pluginInfo is set. Type 2 treats url as an
			// activity class name in this package. Type 1 parses url as a URI for ACTION_VIEW. A
			// missing activity is ignored.
			if (ad.urlType == 0) {
				if (ad.pluginInfo != null) {
					PluginUtils.openPluginDetail(getContext(), ad.pluginInfo);
					return;
				}
			} else if (ad.urlType == 2) {
			    try {
                    Intent intent = new Intent();
                    intent.setClassName(getContext(), ad.url);
                    getContext().startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			    }
			} else if (ad.urlType == 1) {
    			Uri uri = Uri.parse(ad.url);
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			try {
    			    getContext().startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    			}
			}
		}
	}
	
	/**
	 * Reports the drag state as DragableSpace tracks it.
	 */
	public final boolean isDragging() {
	    return bannerSpace.isDragging();
	}
	
}

/*
 * Pages through a list of feeds passed in the intent, with one FeedDetailFragment per feed, and
 * shows the current page's forwarder name in the title. The intent supplies the list, the timeline
 * type and the starting index. currentIndex then follows the pager, and through it back, the more
 * button and a title tap reach the current fragment via the adapter's weak references. The image,
 * background and overlay views are looked up lazily for WineTimelineBaseFragment.TimelineHost.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedDetailActivity extends WineBaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		WineTimelineBaseFragment.TimelineHost {

	/**
	 * Read from PARAM_TIMELINE_TYPE, defaulting to 0.
	 */
	public int timelineType = 0;
	private ArrayList<WineResource> feeds;
	private int currentIndex;
	FeedDetailPagerAdapter pagerAdapter;
	TextView categoryText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wine_activity_feed_detail);
		categoryText = (TextView) findViewById(R.id.text_category);
		Intent intent = getIntent();
		feeds = (ArrayList) intent.getSerializableExtra("PARAM_FEEDS");
		timelineType = intent.getIntExtra("PARAM_TIMELINE_TYPE", 0);
		// PARAM_INDEX defaults to 0 and must be a valid position in PARAM_FEEDS, as it is read
		// back through feeds.get.
		currentIndex = intent.getIntExtra("PARAM_INDEX", 0);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new FeedDetailPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(currentIndex);
		pager.setOnPageChangeListener(this);
		WineResource resource = feeds.get(currentIndex);
		categoryText.setText(SdidNameCache.getName(resource.forwarderSdid,
				resource.forwarderName));
		findViewById(R.id.btn_more).setOnClickListener(this);
		findViewById(R.id.title).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		FeedDetailFragment feedDetailFragment = pagerAdapter
				.getCurrentFragment();
		if (!feedDetailFragment.canGoBack()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.wine_activity_close_enter,
					R.anim.wine_activity_close_exit);
		}
	}

	/**
	 * Keeps weak references to live fragments by position so the current one can be found without
	 * holding pages; entries are added in instantiateItem and dropped in destroyItem.
	 */
	final class FeedDetailPagerAdapter extends FragmentStatePagerAdapter {
		private final SparseArray<WeakReference<FeedDetailFragment>> fragmentRefs = new SparseArray();

		public FeedDetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = new FeedDetailFragment();
			Bundle arguments = new Bundle();
			arguments
					.putSerializable("PARAM_WINE_RESOURCE", (Serializable) feeds.get(position));
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public final int getCount() {
			return feeds.size();
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			FeedDetailFragment fragment = (FeedDetailFragment) super
					.instantiateItem(container, position);
			fragmentRefs.put(position, new WeakReference(fragment));
			return fragment;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position,
				Object object) {
			fragmentRefs.remove(position);
			super.destroyItem(container, position, object);
		}

		public final FeedDetailFragment getCurrentFragment() {
			return (FeedDetailFragment) ((WeakReference) fragmentRefs
					.get(currentIndex)).get();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		currentIndex = position;
	}

	@Override
	public void onPageSelected(int position) {
		// Like onCreate, this resolves the name through SdidNameCache.
		WineResource resource = feeds.get(position);
		categoryText.setText(SdidNameCache.getName(resource.forwarderSdid,
				resource.forwarderName));
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public final AnimatedImageView getImageView() {
		if (animatedImage == null) {
			animatedImage = (AnimatedImageView) findViewById(R.id.animated_image);
		}
		return animatedImage;
	}

	AnimatedImageView animatedImage;

	@Override
	public final View getBackgroundView() {
		if (rootView == null) {
			rootView = findViewById(R.id.root);
		}
		return rootView;
	}

	View rootView;

	@Override
	public final View getOverlayView() {
		if (overlayView == null) {
			overlayView = findViewById(R.id.black);
		}
		return overlayView;
	}

	View overlayView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 || requestCode == 1) {
			ShareProgressDialog dialog = (ShareProgressDialog) getSupportFragmentManager()
					.findFragmentByTag(ShareProgressDialog.class.getName());
			if (dialog != null) {
				dialog.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_more) {
			FeedDetailFragment fragment = pagerAdapter.getCurrentFragment();
			fragment.showMoreMenu();
		} else if (v.getId() == R.id.title) {
			FeedDetailFragment fragment = pagerAdapter.getCurrentFragment();
			fragment.scrollToTop();
		}
	}
}

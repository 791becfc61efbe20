/*
 * Pull-to-refresh list whose header and footer each show a spinning ColorProgressView. The
 * constructor inflates both views and registers internal listeners with the base class; those
 * listeners start and stop the spinners and forward each event to whatever listener the caller
 * later sets through the overridden setters. Pulling rotates the spinner in step with the pull
 * offset. As its own header callback it only tracks bottomPulled, and it registers itself only in
 * setHeaderStyle.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.quararex.youni.R;

public class ProgressRefreshListView extends RefreshableListView implements RefreshableListView.HeaderCallback {
	ColorProgressView headerProgress;
	ColorProgressView footerProgress;
	/**
	 * Set to true by removeContent and back to false by checkBottom, when the base class calls
	 * them on this callback.
	 */
	boolean bottomPulled = false;
	
	public final boolean isBottomPulled() {
		return bottomPulled;
	}
	
	@Override
	public final void addContent(View v) {
	}

	@Override
	public final void setContent(View v, boolean show) {
	}

	@Override
	public final void checkBottom() {
		// Clears the bottom-pulled flag; addContent and setContent leave it and the views
		// untouched.
		bottomPulled = false;
	}

	@Override
	public final void removeContent(View v) {
		bottomPulled = true;
	}

	/**
	 * Replaces the header inflated in the constructor with a new one whose text view is hidden.
	 * Reassigning headerProgress matters because the header listener from the constructor reads
	 * this field, so later spins drive the new view.
	 */
	public final void setHeaderStyle(Bitmap progress, Drawable background) {
		View loadingView = LayoutInflater.from(getContext()).inflate(R.layout.header_image, this, false);
		loadingView.findViewById(R.id.text).setVisibility(View.GONE);
		setHeaderView(loadingView);
		headerProgress = (ColorProgressView) loadingView.findViewById(R.id.progress);
		headerProgress.setBitmap(progress);
		headerView.setBackgroundDrawable(background);
		setHeaderCallback(this);
	}
	
	public ProgressRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View loadingView = LayoutInflater.from(context).inflate(R.layout.header_image, this, false);
		setHeaderView(loadingView);
		headerProgress = (ColorProgressView) loadingView.findViewById(R.id.progress);

		// Registers directly with the base class; the public setRefreshListener below is
		// overridden to store the caller's listener instead, so the spinner handling always runs
		// before forwarding.
		super.setRefreshListener(new RefreshListener() {
			@Override
			public void onRefreshPrepare() {
				headerProgress.startSpin();
				// The caller's listener may not have been set yet, so it is null-checked on every
				// event.
				if (headerListener != null) headerListener.onRefreshPrepare();
			}

			@Override
			public void onRefreshComplete() {
				headerProgress.stopSpin();
				if (headerListener != null) headerListener.onRefreshComplete();
			}

			@Override
			public void onRefresh() {
				if (headerListener != null) headerListener.onRefresh();
			}
		});
		
		View footerView = LayoutInflater.from(context).inflate(R.layout.refresh_bottom_image, this, false);
		attachFooter(footerView);
		footerProgress = (ColorProgressView) footerView.findViewById(R.id.progress);

		// Same arrangement as the header: the base class gets this wrapper and the caller's
		// callback is kept in footerListener.
		super.setRefreshCallback(new RefreshCallback() {
			@Override
			public void onRefreshPrepare() {
				footerProgress.startSpin();
				if (footerListener != null) footerListener.onRefreshPrepare();
			}

			@Override
			public void onRefreshComplete() {
				footerProgress.stopSpin();
				if (footerListener != null) footerListener.onRefreshComplete();
			}

			@Override
			public void onRefresh() {
				if (footerListener != null) footerListener.onRefresh();
			}
		});
	}

	RefreshListener headerListener;
	@Override
	public final void setRefreshListener(RefreshListener l) {
		// Stores the listener for forwarding instead of registering it, so the internal header
		// listener stays registered with the base class.
		headerListener = l;
	}

	RefreshCallback footerListener;
	@Override
	public final void setRefreshCallback(RefreshCallback cb) {
		footerListener = cb;
	}
	
	@Override
	protected final void pullHeader(int offset) {
		super.pullHeader(offset);
		// The spinner turns two degrees per unit of offset; an offset of 45 rotates it 90 degrees.
		headerProgress.setSpinAngle(offset * 2);
	}

	@Override
	protected final void pullFooter(int offset) {
		super.pullFooter(offset);
		footerProgress.setSpinAngle(offset * 2);
	}
}

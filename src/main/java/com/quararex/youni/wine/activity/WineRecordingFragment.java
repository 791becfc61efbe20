/*
 * Hosts the video recording screen by wrapping a WineRecorder. It inflates the layout, hands the
 * top and bottom mask views to the hosting WineRecordingActivity, creates the recorder once the
 * activity exists, and forwards resume, pause and destroy to it. The uiPaused flag, set by pause,
 * resume and takePicture, is passed inverted to the recorder on each resume. A ResultNotifier is
 * handed over on every resume; when run, it reports the recorded frame count and audio duration
 * back to the activity.
 */
package com.quararex.youni.wine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.youni.R;
import com.quararex.youni.wine.recorder.WineRecorder;

import java.lang.ref.WeakReference;

/**
 * Video Recording page.
 */
public class WineRecordingFragment extends Fragment {

	public final void pause() {
		uiPaused = true;
	}

	public final void resume() {
		uiPaused = false;
	}
	
	/**
	 * Switch from video recording to picture taking.
	 */
	public final void takePicture() {
		// The switch and reset come first, and uiPaused is then set, so the next onResume tells
		// the recorder the UI is not active.
		recorder.toPictureTaking();
		recorder.resetRecording();
		uiPaused = true;
	}
	
	public final boolean isVideoRecording() {
		return !recorder.isPictureTaking();
	}
	
	public final long getRecordedDuration() {
		return recorder.getRecordedAudioDuration();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// parse Arguments
		Bundle args = getArguments();
		// A missing key yields 0 from getInt, not the field's -1 default.
		takeMediaType = args.getInt("extra_take_media_type");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here, before onResume first runs, so the recorder exists for every lifecycle
		// call that follows; onDestroy releases it.
		recorder = new WineRecorder(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wine_record_video, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View topMask = view.findViewById(R.id.wine_record_top_mask);
		View bottomMask = view.findViewById(R.id.wine_record_bottom_mask);
		view.findViewById(R.id.wine_record_left_mask);
		view.findViewById(R.id.wine_record_right_mask);
		((WineRecordingActivity) getActivity()).setMaskViews(topMask, bottomMask);
	}
	
	@Override
	public void onResume() {
		// A fresh notifier is built on every resume, with the recorder call carrying !uiPaused as
		// its active flag.
		super.onResume();
		// notify recorder UI is on.
		recorder.onUIResumed(getActivity(), new ResultNotifier(this), !uiPaused, takeMediaType);
	}

	@Override
	public void onPause() {
		super.onPause();
		// notify recorder UI is off.
		recorder.onUIPaused();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		recorder.release();
	}
	
	/* inner classes */
	public static final class ResultNotifier implements Runnable {

		/**
		 * Held weakly so the notifier does not keep the fragment alive after it is destroyed.
		 */
		private WeakReference<WineRecordingFragment> fragmentRef;

		public ResultNotifier(WineRecordingFragment recordingFragment) {
			fragmentRef = new WeakReference<WineRecordingFragment>(
					recordingFragment);
		}

		@Override
		public final void run() {
			WineRecordingFragment frag = fragmentRef.get();
			// Both checks are needed: the fragment may be collected, or it may still exist but be
			// detached from its activity.
			if (frag != null) {
				if (frag.getActivity() != null) {
					final int audioDuration = frag.recorder
							.getRecordedAudioDuration();
					final int frameCount = frag.recorder
							.getRecordedVideoFrameNum();
					((WineRecordingActivity) frag.getActivity()).onRecordingResult(frameCount,
							audioDuration);
				}
			}
		}
	}

	/* fields */
	WineRecorder recorder;
	/**
	 * True after pause or takePicture and false after resume; it only takes effect at the next
	 * onResume.
	 */
	private boolean uiPaused = false;
	private int takeMediaType = -1;
}

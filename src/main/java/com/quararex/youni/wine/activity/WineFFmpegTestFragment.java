/*
 * Hosts a full-screen WineView inside a RelativeLayout and passes the fragment's resume and pause
 * on to it. A click makes two FFmpegInvoke calls on fixed files under /sdcard: encodeH264, then
 * encodePCM2AAC.
 */
package com.quararex.youni.wine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quararex.youni.wine.player.WineView;
import com.quararex.youni.wine.recorder.FFmpegInvoke;

public class WineFFmpegTestFragment extends Fragment implements View.OnClickListener{
	static {
    	 // Runs once, when the class is first initialized; if the library cannot be found,
    	 // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
    	 System.loadLibrary("ffmpeginvoke");
    }
	
	WineView wineView;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	RelativeLayout rl = new RelativeLayout(getActivity());
    	
        wineView = new WineView(getActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wineView.setLayoutParams(lp);
        
        rl.addView(wineView);
    	
    	return rl;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// wineView is created in onCreateView, which the fragment lifecycle runs before onResume,
    	// so it is not null here.
    	wineView.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	wineView.onPause();
    }

	@Override
	public void onClick(View v) {
		new FFmpegInvoke(getActivity()).encodeH264(
				"/sdcard/raw.yuv", 
				"/sdcard/raw.h264", 
				15, 1000, 450, 450);
		
		// Starts only after the encodeH264 call has returned, and uses its own FFmpegInvoke
		// instance.
		new FFmpegInvoke(getActivity()).encodePCM2AAC(
				"/sdcard/raw.pcm", 
				"/sdcard/raw.aac", 
				44100, 
				null);
	}
	
}

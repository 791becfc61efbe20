/*
 * Test screen for the legacy android.hardware.Camera API. The camera is opened on resume; the
 * preview is configured and started in surfaceChanged; the camera is stopped and released in
 * surfaceDestroyed. The capture button requests autofocus, and the focus result and any picture
 * data received are reported as short toasts. The previewing flag is shared between the surface
 * callbacks so a running preview is stopped before it is reconfigured.
 */
package com.quararex.youni.wine.activity;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.quararex.youni.R;

import java.io.IOException;

public class WineRecordingTestFragment extends Fragment implements Camera.AutoFocusCallback, Camera.PictureCallback,
		SurfaceHolder.Callback {
	
	private static final String logTag = WineRecordingTestFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wine_record_test_fragment, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		surfaceView = (SurfaceView) view.findViewById(R.id.preview);
		captureButton = (Button) view.findViewById(R.id.capture);
		surfaceHolder = surfaceView.getHolder();
		// Registering here makes surfaceChanged and surfaceDestroyed drive the camera's preview
		// and release.
		surfaceHolder.addCallback(this);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The focus result arrives in onAutoFocus on this fragment, which shows a toast.
				camera.autoFocus(WineRecordingTestFragment.this);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The camera is released only in surfaceDestroyed, so it is opened on resume only when no
		// camera is held.
		if (camera == null) {
			camera = Camera.open();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (previewing) {
			camera.stopPreview();

		}
		// The camera is null before onResume opens it, or after a failed setPreviewDisplay or a
		// surfaceDestroyed released it.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				// On failure the camera is released and nulled, and the parameter calls below are
				// skipped.
				if (camera != null) {
					camera.release();
					camera = null;
				}
				previewing = false;
				e.printStackTrace();
				return;
			}

			// Settings are applied by changing a Parameters object and writing it back through
			// setParameters.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			camera.getParameters().setPreviewSize(1280, 720);
			// Rotates the on-screen preview by 90 degrees, which suits a portrait layout.
			camera.setDisplayOrientation(90);
			Camera.Parameters ps2 = camera.getParameters();
			ps2.setPictureSize(800, 608);
			camera.setParameters(ps2);
			camera.getParameters().setRotation(90);
			camera.getParameters().setPreviewSize(1280, 720);
			camera.setDisplayOrientation(90);
			ps2 = camera.getParameters();
			ps2.setPictureSize(800, 608);
			camera.setParameters(ps2);
			Camera.Parameters ps = camera.getParameters();
			// The rotation written here asks the camera to rotate captured pictures by 90 degrees,
			// matching the display orientation.
			ps.setRotation(90);
			camera.setParameters(ps);
			camera.startPreview();

			// Lets the next surfaceChanged know it must stop the preview before reconfiguring.
			previewing = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// Clearing the preview callback before stopping and releasing keeps frames from being
			// delivered to a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
			camera.release();
			// Nulling lets the next onResume open a new camera.
			camera = null;
		}
	}
	
	@Override
	public void onPictureTaken(byte[] bytes, Camera camera) {
		// The toast text appends the length of the received picture data to the success message.
		String msg = "图片拍摄成功" + bytes.length;
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onAutoFocus(boolean succeed, Camera camera) {
		// A failed focus gives a different toast message; no picture is taken here in either case.
		if (succeed) {
			String msg = "聚焦成功";
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		} else {
			String msg = "聚焦失败";
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Button captureButton;
	
	
	/**
	 * True only between a successful startPreview and the next stopPreview.
	 */
	private boolean previewing = false;

}

/*
 * Starts the platform NativeActivity; onCreate adds nothing to the superclass.
 */
package com.quararex.youni.wine.activity;

import android.app.NativeActivity;
import android.os.Bundle;

public class WinePlayVideoNativeActivity extends NativeActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

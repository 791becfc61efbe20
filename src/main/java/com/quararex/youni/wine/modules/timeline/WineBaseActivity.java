/*
 * Adds nothing to FragmentActivity; subclasses inherit its behavior unchanged.
 */
package com.quararex.youni.wine.modules.timeline;

import android.support.v4.app.FragmentActivity;

public class WineBaseActivity extends FragmentActivity {
}

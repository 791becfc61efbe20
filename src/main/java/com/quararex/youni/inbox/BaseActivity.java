/*
 * Empty subclass of the support-library FragmentActivity that adds no behaviour of its own.
 */
package com.quararex.youni.inbox;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}

/*
 * Shows a static info screen from the t9_info layout whose back button closes it. It registers
 * with ActivityStack on each start and unregisters on destroy.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;

public class T9InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.t9_info);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistration happens once per instance, while registration in onStart can run several
        // times.
        ActivityStack.unregisterActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityStack.registerActivity(this);
    }
}

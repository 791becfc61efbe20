/*
 * Shows the user agreement screen without a title bar, with a back control that finishes it. It
 * registers with ActivityStack in onStart and unregisters in onDestroy.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;

public class SettingsUserAgreementActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_user_agreement);
        this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        this.findViewById(R.id.tab_title);
        
        // TopBackgroundManager.prepare is called only after the layout has been set.
        TopBackgroundManager.prepare();
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityStack.registerActivity(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.unregisterActivity(this);
    }


}

/*
 * Test screen that shows the number of available updates reported by UpdateChecker, starts
 * UpdateService with the application context, and attaches TestButtonListener to its button.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.update.UpdateChecker;
import com.quararex.recommend.update.UpdateService;
import com.quararex.recommend.util.ResourceUtil;

public class TestActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Context context = TestActivity.this;
        setContentView(ResourceUtil.layout(context, "main"));
        
        // The count label is filled only when the layout contains it, and the count is read once,
        // at creation.
        TextView updateCountText = (TextView) TestActivity.this.findViewById(ResourceUtil.id(context, "updateCountText"));
        if(updateCountText != null) {
        	updateCountText.setText("可更新数目：" + 
        			UpdateChecker.getUpdateCount(context));
        }
        
        UpdateService.start(TestActivity.this.getApplicationContext());
        
        Button testButton = (Button) TestActivity.this.findViewById(ResourceUtil.id(context, "button1"));
        testButton.setOnClickListener(new TestButtonListener(TestActivity.this));
    }
    

    
}

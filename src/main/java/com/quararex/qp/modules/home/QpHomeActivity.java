/*
 * Shows nothing itself. On create it opens YouniActivity with param_youni_index 2, bringing an
 * existing instance forward and clearing the activities above it, then finishes.
 */
package com.quararex.qp.modules.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quararex.youni.main.YouniActivity;

/**
 * 钱铺（内部模块）空白Activity， 用于转到YouNi主界面的钱铺页
 */
public class QpHomeActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = new Intent(this, YouniActivity.class);
    i.putExtra("param_youni_index", 2);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    startActivity(i);
    finish();
  }
}

package com.elbebex.wifilocating.sdk.api.model;

import android.view.View;

/**
 * 点击事件回调
 */
public interface OnActionClickListener {
  /** 点击回调，带被点击条目的位置 */
  void onClick(View view, View actionView, int apPosition);
}

/*
 * Stores a single Context, supplied once at construction, in a private field.
 */
package com.quararex.youni.data;

import android.content.Context;

/**
 * Holds a {@link Context}.
 */
public final class ContextHolder {
  private Context context;
  
  public ContextHolder(Context context) {
    this.context = context;
  }
}

/*
 * Contract for items that store the given ContentValues as a thread row and return that row's id.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;

public abstract interface ThreadSaver
{
  public abstract long saveToThread(Context paramContext, ContentValues paramContentValues);
}

package com.quararex.youni.modules.contact2;

import android.view.View;
import android.widget.TextView;

import com.quararex.youni.modules.NumPhotoView;

/**
 * The views of one item_list_inbox row, looked up once in InboxAdapter.newView and kept as the
 * row's tag; position is the thread id of the row last bound to it.
 */
public final class ViewHolder {
	public int position;
	public boolean selected;
	public View itemView;
	public View rightView;
	public View midView;
	public NumPhotoView photoView;
	public TextView nameView;
	public TextView snippetView;
	public TextView timeView;
	public TextView fetionView;
	public View onlineButton;
	public View sendFailedView;
	public View draftView;
}

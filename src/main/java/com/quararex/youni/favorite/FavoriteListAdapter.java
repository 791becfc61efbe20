package com.quararex.youni.favorite;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.sd.android.mms.data.ContactNameResolver;

/**
 * The favorites list over the favorite message rows. The selected row shows its whole body and
 * its buttons; a button sends the handler message 0 (reply), 1 (forward) or 2 (delete) with the
 * row's id as the "id" string of its data.
 */
public final class FavoriteListAdapter extends CursorAdapter implements View.OnClickListener {

	private final AvatarLoader avatarLoader;

	private Handler handler;

	private int selectedPosition = -1;

	public FavoriteListAdapter(Context context, Cursor cursor, AvatarLoader avatarLoader) {
		super(context, cursor, 0);
		this.avatarLoader = avatarLoader;
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	public final int getSelectedPosition() {
		return selectedPosition;
	}

	/** -1 selects no row. */
	public final void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.favorite_list_item, parent, false);
		view.findViewById(R.id.reply_btn).setOnClickListener(this);
		view.findViewById(R.id.favorite_forward).setOnClickListener(this);
		view.findViewById(R.id.favorite_delete).setOnClickListener(this);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		String receiver = cursor.getString(cursor.getColumnIndex("message_receiver"));
		((TextView) view.findViewById(R.id.name)).setText(ContactNameResolver.getInstance()
				.getDisplayName(context, receiver));
		((TextView) view.findViewById(R.id.date)).setText(DateUtils.formatDateTime(context,
				cursor.getLong(cursor.getColumnIndex("message_date")),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		((TextView) view.findViewById(R.id.body)).setText(cursor.getString(cursor.getColumnIndex("message_body")));
		avatarLoader.setPhoto((ImageView) view.findViewById(R.id.portrait),
				cursor.getLong(cursor.getColumnIndex("contactid")), R.drawable.default_portrait);
		view.findViewById(R.id.reply_btn).setTag(id);
		view.findViewById(R.id.favorite_forward).setTag(id);
		view.findViewById(R.id.favorite_delete).setTag(id);
		FavoriteListItem item = (FavoriteListItem) view;
		if (cursor.getPosition() == selectedPosition) {
			view.findViewById(R.id.favorite_item_btns).setVisibility(View.VISIBLE);
			item.showFullBody();
		} else {
			view.findViewById(R.id.favorite_item_btns).setVisibility(View.GONE);
			item.showShortBody();
		}
	}

	@Override
	public void onClick(View v) {
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(v.getId() == R.id.reply_btn ? 0
				: v.getId() == R.id.favorite_forward ? 1 : 2);
		Bundle data = new Bundle();
		data.putString("id", (String) v.getTag());
		msg.setData(data);
		msg.sendToTarget();
	}
}

/*
 * Binds rows of a special-contacts cursor into list items with a name, a number and a remove
 * button. newView inflates the row and stores a ContactViewHolder as its tag, which bindView reads
 * back. bindView picks row backgrounds, hides values that contain letters, and sets colors and
 * button state from the "sms_safe_range" preference. The remove button deletes the row through the
 * content resolver, and the auto-requery cursor then triggers onContentChanged, which restyles the
 * footer and sends a broadcast.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.providers.SpecialContactsQuery;

/**
 * 短信安全特殊联系人适配器
 */
public final class SpecContactsAdapter extends CursorAdapter {
    /**
     * Footer view below the list, restyled as the list gains or loses rows.
     */
    private View footerView;

    @Override
    public final Object getItem(int position) {
        // Returns the adapter's cursor moved to that row, or null when there is none.
        final Cursor cursor = (Cursor) super.getItem(position);
        if (cursor == null) {
            return null;
        }
        return cursor;
    }

    /**
     * 联系人列表中每个联系人条目的holder类。提高了此类构建view的速率。
     * 
     */
    public final class ContactViewHolder {
        // 联系人名字
        public TextView nameText;
        // 联系人号码
        public TextView phoneText;
        // 联系人取消按钮
        public ImageButton cancelButton;

        /**
         * Looks up the three child views once per inflated row so bindView needs no findViewById
         * calls.
         */
        public ContactViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.spec_contact_name);
            phoneText = (TextView) view.findViewById(R.id.spec_contact_phone);
            cancelButton = (ImageButton) view
                    .findViewById(R.id.spec_contact_cancel);
            
        }
    }

    public SpecContactsAdapter(Context context, Cursor c, View footerView) {
        // autoRequery true makes the adapter requery on content changes and call onContentChanged.
        super(context, c, true);
        this.footerView = footerView;
    }

    @Override
    public final void bindView(View view, final Context context, final Cursor cursor) {
        // The first row gets the top background and all others the center one; the footer supplies
        // the bottom edge.
        if (cursor.isFirst()) {
            view.setBackgroundResource(R.drawable.bg_list_item_top_normal);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item_center_normal);
        }
        
        // Columns 1 and 2 of the query hold the name and the number.
        final String name = cursor.getString(1);
        final String phone = cursor.getString(2);

        final ContactViewHolder holder = (ContactViewHolder) view.getTag();
        holder.nameText.setText(name);

		boolean isMailAddress = false ;
		if (!TextUtils.isEmpty(phone)) {
			int count = phone.length();
			for (int i = 0; i < count; i++) {
				char c = phone.charAt(i);
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ) { 
					isMailAddress = true ;
					break ;
				}
			}
		}
		
		if (isMailAddress) {
			holder.phoneText.setText("");
		} else {
	        holder.phoneText.setText(phone);
		}

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // PHONE_NUMBERS_EQUAL matches numbers written in different formats; only rows with
                // scontact_type 1 are deleted.
                v.getContext().getContentResolver().delete(
                        SpecialContactsQuery.SpecialContactsTable.uri,
                        "scontact_type=1 AND PHONE_NUMBERS_EQUAL(scontact_phone,?)",
                        new String[] { phone });

            }
        });
        
		/** 设置选项界面颜色 **/
		// 获取接收范围选项
		String modeString = AppContext.getPreference("sms_safe_range",
				String.valueOf(0));
		// A non-numeric preference makes Integer.valueOf throw NumberFormatException.
		int mode = Integer.valueOf(modeString).intValue();

		switch (mode) {
		// Mode 0 greys out the row and disables removal; any mode other than 0 or 1 leaves the
		// recycled row's earlier colors and button state.
		case 0:
			// 设置其颜色
			if (holder.nameText != null) {
                holder.nameText.setTextColor(Color.parseColor("#cdcdcd"));
			}
			if (holder.phoneText != null) {
                holder.phoneText.setTextColor(Color.parseColor("#cdcdcd"));
			}
			holder.cancelButton.setEnabled(false);
			holder.cancelButton.setClickable(false);
			
			break;
		case 1:
			if (holder.nameText != null) {
				holder.nameText.setTextColor(Color.parseColor("#000000"));
			}
			if (holder.phoneText != null) {
				holder.phoneText.setTextColor(Color.parseColor("#999999"));
			}
			holder.cancelButton.setEnabled(true);
			holder.cancelButton.setClickable(true);
			break;
		default:
			break;
		}
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        // 产生布局view
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(
                R.layout.layout_list_item_sms_safe_spec_contacts, parent, false);
        // The holder is stored as the tag here so that bindView can fetch it.
        view.setTag(new ContactViewHolder(view));

        return view;
    }

    @Override
    protected final void onContentChanged() {
        super.onContentChanged();
        // A non-empty list gets a bottom-edge footer, and an empty one a footer rounded on all
        // four corners.
        if (getCursor() != null && getCursor().getCount() > 0) {
            footerView.setBackgroundResource(R.drawable.bg_list_item_bottom);
        } else {
            footerView.setBackgroundResource(R.drawable.bg_list_item_4corners);
        }
		Context context = footerView.getContext();
		// A broadcast is sent after every content change, whatever the row count.
		Intent intent = new Intent("com.quararex.youni.action.CONTACT_CACHE_REBUILDED"); 
		context.sendBroadcast(intent);
    }

}

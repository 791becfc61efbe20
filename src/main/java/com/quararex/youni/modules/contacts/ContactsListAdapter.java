/*
 * Cursor adapter for the contacts list, used for both the plain list and search results. In plain
 * mode each row shows the name plus either the number or the signature, depending on displayMode.
 * In search mode the constructor submits a SearchQuery built by createQuery, and rows are drawn
 * through the superclass highlight helpers. Each row also gets a photo that opens the user's info
 * wall, and an online badge driven by the row's status column and the network service state.
 */
package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.SelectMucContactsActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.main.imageloader.ContactImageView;
import com.quararex.youni.modules.search.SearchQuery;
import com.quararex.youni.modules.search.SearchResultAdapter;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.providers.YouniContracts;

public class ContactsListAdapter extends SearchResultAdapter {

    /**
     * Child views are found once in newView and stored as the row's tag, so bindItemView avoids
     * repeated findViewById calls on recycled rows.
     */
    static final class ViewHolder {
        ContactImageView photo;
        TextView numberView;
        TextView nameView;

        /** 在线消息 */
        View onlineButton;
        ImageView onlineIcon;
    }

    private LayoutInflater inflater;

	/** 普通加载 */
	public ContactsListAdapter(Context context, Cursor c, int sortOrder) {
		super(context, null, false);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.displayMode = sortOrder;
	}

	/** 搜索/过滤加载 */
	public ContactsListAdapter(Context context, String query, String[] args, String filter) {
		super(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.query = query;
		this.args = null;
		this.filter = filter;
		searchMode = true;
		// Runs the query at once, so query and filter must already be assigned before this call.
		submitQuery();
	}

	private String query;
	private String[] args;
	private String filter;
	private boolean searchMode = false;
	// 1 shows the signature in the second line, any other value shows the number
	private int displayMode = 2;

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.contacts_list_fragment_item, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        view.setTag(viewHolder);

        viewHolder.photo = (ContactImageView) view.findViewById(R.id.recipients_photo);
        viewHolder.nameView = (TextView)view.findViewById(R.id.recipients_name);
        viewHolder.numberView = (TextView)view.findViewById(R.id.recipients_number);
        viewHolder.onlineButton = view.findViewById(R.id.recipients_online_btn);
        viewHolder.onlineIcon = (ImageView)view.findViewById(R.id.webyouni_online_icon);
        return view;
    }

    @Override
    public final void bindItemView(View view, Context context,
    		Cursor cursor, final int cursorPos) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        final String name = cursor.getString(2);
        final String mobile = cursor.getString(3);
        final String signature = cursor.getString(5);
        // A number starting with "krobot" marks the service robot; its row shows fixed strings
        // instead of the cursor's name and number.
        if (mobile != null && mobile.startsWith("krobot")) {
        	viewHolder.nameView.setText(context.getString(R.string.youni_robot));
        	viewHolder.numberView.setText(context.getString(R.string.youni_online_service));
        } else if (searchMode) {
			setPinyinHighlight(viewHolder.nameView,
					name, cursorPos);
			setDigitHighlight(viewHolder.numberView,
					mobile, cursorPos);
        } else {
        	viewHolder.nameView.setText(name);
        	if (displayMode == 1) {
        		viewHolder.numberView.setText(mContext.getString(R.string.sig_pref) + signature);
        	} else {
        		viewHolder.numberView.setText(mobile);
        	}
        }
        // Column 1 is read as the long id passed to the photo loader, with the default portrait as
        // the fallback image.
        viewHolder.photo.loadPhoto(cursor.getLong(1), R.drawable.default_portrait);

        // name and mobile are final locals so the click handler can carry this row's values into
        // the info wall intent.
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent i = new Intent(mContext, UserInfoWallActivity.class);
                i.putExtra("name", name);
                i.putExtra("mobile", mobile);
                mContext.startActivity(i);
            }
        });

        // 处理在线消息
        AppContext appContext = (AppContext)context.getApplicationContext();
        ServiceProxy notifyService = appContext.getNetworkApi();
        int status = cursor.getInt(6);
        // The badge appears only when the network service exists and is ready and the status
        // column is positive. The extra web icon shows only when StatusManager reports web
        // presence for that status. Every other case hides both views, which also resets recycled
        // rows.
        if(notifyService != null && notifyService.isReady() && status > 0) {
            if(StatusManager.isWebOnline(status)) {
                viewHolder.onlineIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.onlineIcon.setVisibility(View.GONE);
            }
            viewHolder.onlineButton.setVisibility(View.VISIBLE);
            viewHolder.onlineButton.setBackgroundResource(R.drawable.youni_online_green);
        } else {
            viewHolder.onlineButton.setVisibility(View.GONE);
            viewHolder.onlineIcon.setVisibility(View.GONE);
        }
    }

	@Override
	protected final SearchQuery createQuery() {
		// Column indexes 2 and 3 are the same ones bindItemView reads the name and the number
		// from.
		return new SearchQuery(mContext.getContentResolver(),
							2, 3,
							YouniContracts.ContactsTable.contactsUri,
							ContactsActivity.ContactColumns.PROJECTION, query, args, filter);
	}

    @Override
    public void changeCursor(Cursor cursor) {
    	super.changeCursor(cursor);

    	// When the context is a SelectMucContactsActivity, each new cursor is handed to its
    	// preselectContacts.
    	if (mContext instanceof SelectMucContactsActivity) {
    		((SelectMucContactsActivity)mContext).preselectContacts(cursor);
    	}
    }
}

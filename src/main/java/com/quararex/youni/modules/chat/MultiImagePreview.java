/*
 * A panel that previews chosen images in a grid, with a caption, a send or confirm button, a
 * scheduled-send button and a reselect button. It owns a MultiImageAdapter and observes it, so
 * every add, remove or mode change updates the column count, title and send button. Delete mode
 * starts on a long press. It ends on a tap outside the cells, Back, any click handled here, or
 * removal of the last image. Sending, picking and closing go through whatever Activity hosts the
 * panel, chosen by its type.
 */
package com.quararex.youni.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.activities.SelectOperatorMultiImageActivity;
import com.quararex.youni.activities.TextEditActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.stats.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class MultiImagePreview extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = MultiImagePreview.class.getSimpleName();
	
	Context context;
	LayoutInflater inflater;
	int limit;
	View rootView;
	Button reselectButton;
	TextView titleView;
	GridView imageGrid;
	ImageView sendAtTimeButton;
	/**
	 * -1 means no scheduled time; setSendAtTime switches the button icon on that value.
	 */
	long sendAtTime = -1;
	Button sendButton;
	TextView captionView;
	String caption;
	
	MultiImageAdapter adapter;
	
	/**
	 * Set when a touch scroll starts, so the ACTION_UP that ends a drag is not taken as a tap
	 * outside the cells.
	 */
	boolean scrolling = false;
	
	private DataSetObserver dataObserver;
	
	public MultiImagePreview(Context context, int limit) {
		super(context);
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.limit = limit;
		
		rootView = inflater.inflate(R.layout.chatactivity_multi_image_view, this, true);
		reselectButton = (Button) rootView.findViewById(R.id.chatactivity_play_image_reselect);
		titleView = (TextView) rootView.findViewById(R.id.title);
		imageGrid = (GridView) rootView.findViewById(R.id.image_grid);
		sendAtTimeButton = (ImageView) rootView.findViewById(R.id.btn_send_at_time);
		sendButton = (Button) rootView.findViewById(R.id.btn_send_or_confirm);
		captionView = (TextView) rootView.findViewById(R.id.text);
		
		adapter = new MultiImageAdapter(this.context);
		
		imageGrid.setOnItemClickListener(this);
		imageGrid.setOnItemLongClickListener(this);
		imageGrid.setAdapter(adapter);

		imageGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					scrolling = true;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		// a tap outside every grid cell leaves delete mode
		imageGrid.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if (scrolling) {
						scrolling = false;
					} else {
						if (adapter.mode == 1) {
							float x = event.getX();
							float y = event.getY();
							for (int i = 0; i < imageGrid.getChildCount(); i++) {
								View child = imageGrid.getChildAt(i);
								Rect rect = new Rect();
								child.getHitRect(rect);
								// A tap inside a cell returns false, so the grid still delivers
								// the item click.
								if (rect.contains((int) x, (int) y))
									return false;
							}
							// Consuming the event here stops an outside tap from doing anything
							// else.
							adapter.mode = 0;
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return false;
			}
		});
		
		// Registered after the adapter is created and unregistered on detach, so the observer does
		// not outlive the view.
		dataObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				refresh();
			}
		};
	    adapter.registerDataSetObserver(dataObserver);

	    reselectButton.setOnClickListener(this);
	    sendAtTimeButton.setOnClickListener(this);
	    sendButton.setOnClickListener(this);
		captionView.setOnClickListener(this);
		
		if (this.context instanceof RecipientsActivity)
			sendButton.setText(R.string.sure);
		
		// The second argument is the fixed nine-image maximum that MultiImageAdapter enforces.
		titleView.setText(getResources().getString(R.string.multi_image_view_title, adapter.imageUris.size(), 9));
		
		rootView.setOnClickListener(this);
    }

	/**
	 * One column when there are no images or one image, matching the full-width cell that
	 * MultiImageAdapter draws in that case.
	 */
	public final void refresh() {
		if (adapter.imageUris.size() <= 1) {
			imageGrid.setNumColumns(1);
		} else {
			imageGrid.setNumColumns(2);
		}
		titleView.setText(getResources().getString(R.string.multi_image_view_title, adapter.imageUris.size(), 9));
		updateSendButton();
	}
	
	public final boolean addImage(Uri uri) {
		return adapter.addImage(uri);
	}
	
	public final int addImages(List<Uri> uris) {
		return adapter.addImages(uris);
	}
	
	private void updateSendButton() {
		// Sending is allowed when there is at least one image or a non-empty caption.
		if (adapter.imageUris.isEmpty() && TextUtils.isEmpty(caption)) {
			sendButton.setEnabled(false);
		} else {
			sendButton.setEnabled(true);
		}
	}
	
	public final void setCaption(String text) {
		caption = text;
		captionView.setText(caption);
		updateSendButton();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.text:
			Intent intent = new Intent(context, TextEditActivity.class);
			intent.putExtra("text", caption);
			intent.putExtra("title_res", R.string.edit_sms);
			// The caption editor returns its result to the host Activity under request code 18, so
			// the host must route it back to setCaption.
			if (context instanceof Activity)
				((Activity)context).startActivityForResult(intent, 18);
			break;
		case R.id.chatactivity_play_image_reselect:
			showDiscardDialog();
			break;
		case R.id.btn_send_at_time:
			EventLogger.logEvent(getContext(), "send_at_time", "click_send_at_time_in_multi_image_preview");
			ChatHelper.openDateTimePicker(context, sendAtTime);
			break;
		case R.id.btn_send_or_confirm:
			// RecipientsActivity receives an ArrayList copy of the URIs. The other hosts receive
			// the adapter's list itself.
			if (context instanceof RecipientsActivity) {
				ArrayList<Uri> array = new ArrayList<Uri>();
                array.addAll(adapter.imageUris);
                ((RecipientsActivity)context).onUrisSelected(array, caption);
            } else if (context instanceof GroupChatActivity) {
                ((GroupChatActivity)context).sendAttachments(adapter.imageUris, caption);
            } else if (context instanceof ChatActivity) {
            	((ChatActivity)context).sendAttachments(adapter.imageUris, caption, 0);
            } else if (context instanceof NewMucChatActivity) {
                ((NewMucChatActivity)context).sendAttachments(adapter.imageUris, caption);
            }
            // After sending, the panel closes only if the host implements ChatListCallback.
            if (context instanceof ChatListCallback)
                ((ChatListCallback)context).closeMultiImageView();
			break;
		}
		// Any click handled here, including clicks on the root view, leaves delete mode.
		if (adapter.mode == 1) {
			adapter.mode = 0;
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
		// Item clicks are ignored in delete mode, so a tap there only works the delete buttons.
		if (adapter.mode == 0) {
			Object item = adapter.getItem(position);
			if (item != null) {
				if (item.equals("ADD_BUTTON")) {
					// The current count is passed to the picker so the host can limit how many
					// more images are picked.
					ChatHelper.openImagePicker(context, adapter.imageUris.size());
				} else {
					if (context instanceof Activity) {
						Intent intent = new Intent(context, SelectOperatorMultiImageActivity.class);
						// The host receives the chosen cell position under request code 58.
						intent.putExtra("position", position);
						((Activity)context).startActivityForResult(intent, 58);
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id)
	{
		if (adapter.mode == 0) {
			adapter.mode = 1;
			adapter.notifyDataSetChanged();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
	
	/**
	 * Always reports Back as handled. In delete mode it only leaves that mode; otherwise it may
	 * close the panel through the discard dialog.
	 */
	public final boolean handleBackPressed() {
		if (adapter.mode == 1) {
			adapter.mode = 0;
			adapter.notifyDataSetChanged();
		} else {
			showDiscardDialog();
		}
		return true;
	}

	private void showDiscardDialog() {
		// With no images and no caption there is nothing to lose, so the panel closes without
		// asking.
		if ((adapter.imageUris == null || adapter.imageUris.isEmpty())
				&& TextUtils.isEmpty(caption)) {
			finishActivity();
		} else {
			new YNAlertDialog.Builder(getContext()).setMessage(R.string.info)
					.setTitle(R.string.multi_image_preview_back_alert_content)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).setPositiveButton(R.string.multi_image_preview_back_alert_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishActivity();
						}
					}).show();
		}
	}

	public final void finishActivity() {
		if (context instanceof ChatListCallback)
			((ChatListCallback)context).closeMultiImageView();	
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Bitmaps are recycled and the observer is removed when the view leaves the window, so the
		// adapter cannot be shown again without new images.
		super.onDetachedFromWindow();
		if (adapter != null) {
			adapter.recycleBitmaps();
			if (dataObserver != null)
				adapter.unregisterDataSetObserver(dataObserver);
		}
	}
	
	public final void setSendAtTime(long time) {
		sendAtTime = time;
		if (time != -1) {
			sendAtTimeButton.setImageResource(R.drawable.btn_send_at_time_added);
		} else {
			sendAtTimeButton.setImageResource(R.drawable.btn_send_at_time);
		}
	}

	public final void removeImage(int location) {
    	adapter.removeImage(location);
	}
	
	public final void clearImages() {
		if (adapter != null) {
			adapter.recycleBitmaps();
			adapter.imageUris.clear();
		}
	}
}

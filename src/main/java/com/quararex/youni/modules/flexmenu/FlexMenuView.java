/*
 * Builds a menu bar from a JSON array stored in the UI preferences under "news_menu". create picks
 * the first entry whose "cid" matches and adds one TextView per menu item, except an item titled
 * "home", which configures the home icon instead. Every item's JSON object is kept as its view's
 * tag. A click on an item with a non-empty "url" goes to the UrlListener. An item with a "menu"
 * array opens a single reused FlexPopupMenu inside a PopupWindow, and tapping the same item again
 * closes it. While the popup is up, onTouch hands touches that land on the bar back to the bar, so
 * another item can be tapped directly.
 */
package com.quararex.youni.modules.flexmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlexMenuView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, FlexPopupMenu.DismissListener {
	private static final String TAG = FlexMenuView.class.getSimpleName();
	private static final String MENU_JSON_NAME = "news_menu";
	public interface UrlListener {
		public void onUrlSelected(String url);
	}
	/**
	 * Created on the first submenu click and reused afterwards; its tag holds the submenu array
	 * currently shown, or null.
	 */
	FlexPopupMenu popupMenu;
	private Context context;
	private UrlListener listener = null;
	private TextView booksText;
	private TextView findBookText;
	private TextView myQidianText;
	private ImageView homeIcon;
	private LinearLayout menuRoot;
	// menu array: [{pos,title, url},...,{pos, title,menu:[]}..]
	private JSONArray menuArray;
	/**
	 * Created once on the first submenu click; later submenus only swap the popup's items.
	 */
	private PopupWindow popupWindow;
	/**
	 * Read from the matched entry's "order" flag; optBoolean yields false when the flag is absent.
	 */
	private boolean orderEnabled = false;
	private FlexMenuView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public FlexMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	/**
	 * Returns null when the preference is empty, when no entry matches cid, when the matching
	 * entry has no non-empty "menu", or when parsing throws before a view is built.
	 */
	public static FlexMenuView create(Context context, int cid,UrlListener listener) {
		FlexMenuView view = null;
		SharedPreferences preferences = PreferencesHelper.getUiPreferences(context);
		String jsonStr = preferences.getString(MENU_JSON_NAME, "");
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONArray array = new JSONArray(jsonStr);
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					// optInt gives 0 for a missing "cid", so such entries match a cid of 0.
					if (cid != jsonObject.optInt("cid")) {
						continue;
					}
					 JSONArray menuArray = jsonObject.optJSONArray("menu");
					 if (menuArray != null && menuArray.length() > 0) {
						 view = new FlexMenuView(context);
						 view.listener = listener;
						 view.orderEnabled = jsonObject.optBoolean("order");
						 view.menuArray = menuArray;
						 // The menuArray field must be set before this call, because addMenuItems
						 // reads the field rather than a parameter.
						 view.addMenuItems(view.menuRoot);
						 if (view.menuArray == null) {
							 view = null;
						 }
					 }
					 // Stops at the first matching entry even when its menu is empty, so later
					 // entries with the same cid are never used.
					 break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	private void initViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(infService);
		View v = inflater.inflate( R.layout.layout_qidian_menu, this);
		menuRoot = (LinearLayout) v.findViewById(R.id.qidian_menu_root);
		booksText = (TextView) v.findViewById(R.id.qidian_books);
		findBookText = (TextView) v.findViewById(R.id.find_book);
		myQidianText = (TextView) v.findViewById(R.id.my_qidian);
		homeIcon = (ImageView) v.findViewById(R.id.qidian_home);
		booksText.setOnClickListener(this);
		findBookText.setOnClickListener(this);
		myQidianText.setOnClickListener(this);
		homeIcon.setOnClickListener(this);
	}

	/**
	 * Writes each item's index into its own "pos" key, so the popup can later be placed and sized
	 * from the tag alone. An item without "title" throws; it is logged and skipped, and the
	 * remaining items are still added.
	 */
	private void addMenuItems(LinearLayout root) {
		if (menuArray != null && menuArray.length() > 0) {
			TextView text;
			int menuCount = menuArray.length();
			LayoutParams lp = (LayoutParams) homeIcon.getLayoutParams(); 
			for (int i = 0; i < menuCount; i++) {
				try {
					JSONObject item = menuArray.getJSONObject(i);
					item.put("pos", i);
					String title = item.getString("title");
					String url = item.optString("url");
					if ("home".equals(title)) {
						homeIcon.setTag(item);
						// optString returns "" for a missing url, so only a url starting with
						// "input" swaps in the keyboard icon.
						if (url != null && url.startsWith("input")) {
							Drawable drawable = context.getResources().getDrawable(R.drawable.btn_keyboard_normal);
							homeIcon.setImageDrawable(drawable);
						}
					} else {
						text = new TextView(context);
						text.setText(title);
						text.setTextAppearance(context, R.style.QidianMenuTextAppearance);
						// All text items share the home icon's LayoutParams instance, so they are
						// sized like the icon.
						text.setLayoutParams(lp);
						text.setBackgroundResource(R.drawable.btn_batch);
						text.setTag(item);
						text.setGravity(Gravity.CENTER);
						root.addView(text);
						text.setOnClickListener(this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null && (v.getTag() instanceof JSONObject)) {
			JSONObject tag = (JSONObject) v.getTag();
			try {
				// A non-empty url takes precedence over "menu". Clearing the popup's tag first
				// keeps the next opening from being treated as a repeat tap.
				if (tag.has("url")) {
					String url = tag.optString("url");
					if (!TextUtils.isEmpty(url)) {
						// dismiss popup menu
						if (popupWindow != null && popupWindow.isShowing()) {
							popupMenu.setTag(null);
							popupWindow.dismiss();
						}
						listener.onUrlSelected(url);
						return;
					}
				}
				if (tag.has("menu")) {
					JSONArray menuItems = tag.getJSONArray("menu");
					if (menuItems != null && menuItems.length() > 0) {
						// Defaults to 1 when "pos" is missing, but items set up by addMenuItems
						// always carry it.
						int pos = tag.optInt("pos", 1);
						int count = menuArray.length();
						boolean showPopup = true;
						if (popupWindow == null) {	// first menu click
							popupMenu = new FlexPopupMenu(context, menuItems, listener,pos,count);
							popupMenu.setPosition(pos,count);
							popupMenu.setDismissListener(this);
							popupWindow = new PopupWindow(popupMenu, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
							ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
							popupWindow.setBackgroundDrawable(drawable);
							popupWindow.setTouchInterceptor(this);
							popupWindow.setOutsideTouchable(true);
							popupWindow.setTouchable(true);
							popupWindow.setFocusable(true);
						}else {
							 // A reference comparison is enough: getJSONArray returns the array
							 // stored in the tag, the same instance on every click of that item.
							 JSONArray tagArray = (JSONArray) popupMenu.getTag();
							 if (popupWindow.isShowing()) {
								popupWindow.dismiss();
								 if (tagArray != null && tagArray == menuItems) {
									// same menu clicked again: just dismiss the popup menu
									showPopup = false;
								 }
							 }
							 if (showPopup) {
								 popupMenu.setMenuItems(menuItems);
								 popupMenu.setPosition(pos, count);
							 }
						}
						if (showPopup) {
							popupMenu.setTag(menuItems);
							popupMenu.refresh();
							// Centers the popup over the item: with left 200, width 120 and popup
							// width 300, offsetX = 200 + (120 - 300) / 2 = 110.
							int offsetX = v.getLeft() + (v.getWidth() - popupMenu.width) / 2;
							popupWindow.showAtLocation(v, Gravity.LEFT|Gravity.BOTTOM, offsetX, v.getHeight());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// touches outside the popup that fall on this view are forwarded to it
		boolean handleTouch = true;
		Rect menuRect = new Rect();
		int location[] = new int[2];
		popupWindow.getContentView().getHitRect(menuRect);
		float x = event.getX();
		float y = event.getY();
		if (!menuRect.contains(Math.round(x), Math.round(y))) {
			// menuRect is reused here only for this view's width and height; the on-screen origin
			// comes from getLocationOnScreen.
			getHitRect(menuRect);
			getLocationOnScreen(location);
			Rect anchorRect = new Rect(location[0], location[1], location[0] + menuRect.width(), location[1] + menuRect.height());
			final int rawX = (int)event.getRawX();
			final int rawY = (int)event.getRawY();
			if (anchorRect.contains(rawX, rawY)) {
				final MotionEvent tempEvent = MotionEvent.obtain(event);
				// Converts raw screen coordinates into this view's local coordinates; the copy
				// from obtain is recycled after dispatch.
				tempEvent.setLocation(rawX - location[0], rawY - location[1]);
				dispatchTouchEvent(tempEvent);
				tempEvent.recycle();
			} else {
				handleTouch = false;
			}
		}else {
			handleTouch = false;
		}
		return handleTouch;
	}

	@Override
	public final void onDismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupMenu.setTag(null);
			popupWindow.dismiss();
		}
	}
	public final boolean isOrderEnabled() {
		return orderEnabled;
	}

}

/*
 * A menu bar whose buttons come from a JSON array stored in preferences under "qidian_menu"; each
 * button either opens a page or drops down a submenu. initViews inflates the fixed layout, then
 * adds one TextView per config entry other than "home", keeping each entry as that view's tag.
 * onClick reads the tag: a non-empty "url" starts ShowGuideActivity, otherwise a "menu" array is
 * shown in one shared PopupWindow. The adapter's tag records which submenu is open, and onTouch
 * passes touches that land on the bar through while the popup holds focus.
 */
package com.quararex.youni.news.paper.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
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

import com.quararex.youni.R;
import com.quararex.youni.activities.ShowGuideActivity;
import com.quararex.youni.ActivityTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QidianMenuView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener, MenuAdapter.MenuCallback {

	private ImageView homeView;
	private TextView booksView;
	private TextView findBookView;
	private TextView myQidianView;

	private LinearLayout rootLayout;

	private static final String TAG = QidianMenuView.class.getSimpleName();
	private Context context;

	private PopupWindow menuPopup;

	/**
	 * Created together with menuPopup on the first submenu click and reused afterwards, so both
	 * stay null until then.
	 */
	MenuAdapter menuAdapter;

	public QidianMenuView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public QidianMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_qidian_menu, this);
		rootLayout = (LinearLayout) view.findViewById(R.id.qidian_menu_root);
		booksView = (TextView) view.findViewById(R.id.qidian_books);
		findBookView = (TextView) view.findViewById(R.id.find_book);
		myQidianView = (TextView) view.findViewById(R.id.my_qidian);
		homeView = (ImageView) view.findViewById(R.id.qidian_home);
		booksView.setOnClickListener(this);
		findBookView.setOnClickListener(this);
		myQidianView.setOnClickListener(this);
		homeView.setOnClickListener(this);

		LinearLayout others = rootLayout;
		JSONArray jsArray = loadMenuConfig();
		if (jsArray != null && jsArray.length() > 0) {
			int cout = jsArray.length();
			// Every added button gets the home icon's LayoutParams object, so all buttons share
			// its size and weight settings.
			LayoutParams params = (LayoutParams) homeView.getLayoutParams();
			for (int i = 0; i < cout; i++) {
				try {
					JSONObject js = jsArray.getJSONObject(i);
					String title = js.getString("title");
					// The "home" entry adds no view; its JSON goes on the existing icon so onClick
					// treats it like the other buttons.
					if ("home".equals(title)) {
						homeView.setTag(js);
					} else {
						TextView text = new TextView(context);
						text.setText(title);
						text.setTextAppearance(context,
								R.style.QidianMenuTextAppearance);
						text.setLayoutParams(params);
						text.setBackgroundResource(R.drawable.btn_batch);
						text.setTag(js);
						text.setGravity(Gravity.CENTER);
						others.addView(text);
						text.setOnClickListener(this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private JSONArray loadMenuConfig() {
		String conf = ActivityTracker.getPreferences(context).getString(
				"qidian_menu", "");
		if (!TextUtils.isEmpty(conf)) {
			try {
				JSONArray array = new JSONArray(conf);
				return array;
			} catch (JSONException e) {
				e.printStackTrace();

			}
		}
		// Reached when the setting is empty or not a valid array: the bar hides itself and
		// initViews adds no buttons.
		setVisibility(GONE);
		return null;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null && (tag instanceof JSONObject)) {
			JSONObject js = (JSONObject) tag;
			try {
				if (js.has("url")) {
					String url = js.optString("url");
					if (!TextUtils.isEmpty(url)) {
						// Any open submenu is closed and its tag cleared before leaving, so the
						// next click opens a menu rather than acting as a toggle.
						if (menuPopup != null && menuPopup.isShowing()) {
							menuAdapter.setTag(null);
							menuPopup.dismiss();
						}
						Intent intent = new Intent(context,
								ShowGuideActivity.class);
						intent.putExtra("flag", 1);
						intent.putExtra("target_url", url);
						context.startActivity(intent);
						return;
					}
				}

				if (js.has("menu")) {
					JSONArray menu = js
							.getJSONArray("menu");

					if (menu != null && menu.length() > 0) {
						if (menuPopup == null) {
							menuAdapter = new MenuAdapter(context, menu);
							menuAdapter.setMenuCallback(this);
							menuPopup = new PopupWindow(menuAdapter,
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT, true);
							ColorDrawable dw = new ColorDrawable(0x00000000);
							menuPopup.setBackgroundDrawable(dw);
							menuPopup.setTouchInterceptor(this);
							menuPopup.setOutsideTouchable(true);
							menuPopup.setTouchable(true);
							menuPopup.setFocusable(true);
						} else {
							// The stored array is compared by identity, so it matches only the
							// array taken from the same button's tag.
							JSONArray old = (JSONArray) menuAdapter.getTag();
							if (menuPopup.isShowing()) {
								menuPopup.dismiss();
								// clicking the same item again only closes its menu
								if (old != null && old == menu) {
									return;
								}
							}
							// A different button was clicked: the popup was closed above and is
							// reopened below with the new items.
							menuAdapter.setMenu(menu);
						}
						menuAdapter.setTag(menu);
						menuAdapter.refresh();
						// Centres the popup under the clicked view; left 200, width 120 and
						// menuWidth 160 give 200 + (120 - 160) / 2 = 180.
						int xoff = v.getLeft() + (v.getWidth() - menuAdapter.menuWidth) / 2;
						// With BOTTOM gravity the y offset counts up from the window's bottom
						// edge, so the popup sits one button height above it.
						menuPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT,
								xoff, v.getHeight());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Rect rect = new Rect();
		int[] popupCpos = new int[2];
		// The hit rect is in the popup's own coordinates, matching event.getX and getY.
		menuPopup.getContentView().getHitRect(rect);
		int x1 = Math.round(event.getX());
		int y1 = Math.round(event.getY());
		if (!rect.contains(x1, y1)) {
			// not in the pop window. get the rect of the outside item
			this.getHitRect(rect);
			this.getLocationOnScreen(popupCpos);
			// The bar's bounds on screen; a bar at (0, 1700) sized 1080x150 with a raw touch at
			// (300, 1750) matches, so the event moves to (300, 50) and goes to the bar, and
			// another button can be pressed while the popup is open.
			Rect outRect = new Rect(popupCpos[0], popupCpos[1],
					popupCpos[0] + rect.width(), popupCpos[1] + rect.height());
			int x2 = (int) event.getRawX();
			int y2 = (int) event.getRawY();
			if (outRect.contains(x2, y2)) {
				MotionEvent ev = MotionEvent.obtain(event);
				ev.setLocation(x2 - popupCpos[0], y2 - popupCpos[1]);
				this.dispatchTouchEvent(ev);
				ev.recycle();
				return true;
			}
		}
		// Returning false leaves the touch to the popup, which also closes it on an outside touch.
		return false;
	}

	@Override
	public final void dismissMenu() {
		// Clearing the tag makes the next click on the same button open its menu again instead of
		// treating it as a repeat click.
		if (menuPopup != null && menuPopup.isShowing()) {
			menuAdapter.setTag(null);
			menuPopup.dismiss();
		}
	}
}

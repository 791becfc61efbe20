package com.quararex.youni.modules.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the content of a YNAlertDialog: title with icon, message, a list of items or a custom
 * view, and up to three buttons. A button or a plain list item runs its listener and dismisses
 * the dialog; a single-choice item only runs its listener.
 */
final class AlertController {

	private final Context context;
	private final DialogInterface dialog;
	private final Window window;

	private CharSequence title;
	private CharSequence message;
	private int iconId;
	private View view;
	private boolean viewSpacingSpecified;
	private int viewSpacingLeft;
	private int viewSpacingTop;
	private int viewSpacingRight;
	private int viewSpacingBottom;

	private ListAdapter adapter;
	private int checkedItem = -1;
	private boolean singleChoice;
	private DialogInterface.OnClickListener itemListener;

	private final CharSequence[] buttonTexts = new CharSequence[3];
	private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
	private final Button[] buttons = new Button[3];

	private TextView titleView;
	private ScrollView scrollView;

	AlertController(Context context, DialogInterface dialog, Window window) {
		this.context = context;
		this.dialog = dialog;
		this.window = window;
	}

	/** whichButton is DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
	final Button getButton(int whichButton) {
		int index = indexOf(whichButton);
		return index < 0 ? null : buttons[index];
	}

	private static int indexOf(int whichButton) {
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			return 0;
		case DialogInterface.BUTTON_NEGATIVE:
			return 1;
		case DialogInterface.BUTTON_NEUTRAL:
			return 2;
		default:
			return -1;
		}
	}

	final void setTitle(CharSequence title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
			titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}
	}

	final void setView(View view) {
		this.view = view;
		this.viewSpacingSpecified = false;
	}

	final View getView() {
		return view;
	}

	final void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		int index = indexOf(whichButton);
		buttonTexts[index] = text;
		buttonListeners[index] = listener;
	}

	final void installContent() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		titleView = new TextView(context);
		titleView.setTextSize(18);
		if (iconId != 0) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		}
		root.addView(titleView);
		setTitle(title);

		if (!TextUtils.isEmpty(message)) {
			scrollView = new ScrollView(context);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			scrollView.addView(messageView);
			root.addView(scrollView);
		}

		if (adapter != null) {
			root.addView(createList());
		}

		if (view != null) {
			if (viewSpacingSpecified) {
				view.setPadding(viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
			}
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			root.addView(view);
		}

		LinearLayout buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		final int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL };
		for (int i = 0; i < 3; i++) {
			if (buttonTexts[i] == null) {
				continue;
			}
			final int index = i;
			Button button = new Button(context);
			button.setText(buttonTexts[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonListeners[index] != null) {
						buttonListeners[index].onClick(dialog, which[index]);
					}
					dialog.dismiss();
				}
			});
			buttons[i] = button;
			buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		if (buttonBar.getChildCount() > 0) {
			root.addView(buttonBar);
		}
		window.setContentView(root);
	}

	private ListView createList() {
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		if (singleChoice) {
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (checkedItem >= 0) {
				list.setItemChecked(checkedItem, true);
			}
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (itemListener != null) {
					itemListener.onClick(dialog, position);
				}
				if (!singleChoice) {
					dialog.dismiss();
				}
			}
		});
		return list;
	}

	/** Keys scroll the message; the dialog handles everything else. */
	final boolean onKeyDown(KeyEvent event) {
		return scrollView != null && scrollView.executeKeyEvent(event);
	}

	final boolean onKeyUp(KeyEvent event) {
		return false;
	}

	/** What a YNAlertDialog.Builder collects before the dialog exists. */
	static final class AlertParams {
		final Context context;
		CharSequence title;
		CharSequence message;
		int iconId;
		CharSequence positiveButtonText;
		DialogInterface.OnClickListener positiveButtonListener;
		CharSequence negativeButtonText;
		DialogInterface.OnClickListener negativeButtonListener;
		CharSequence neutralButtonText;
		DialogInterface.OnClickListener neutralButtonListener;
		boolean cancelable = true;
		DialogInterface.OnCancelListener onCancelListener;
		DialogInterface.OnKeyListener onKeyListener;
		CharSequence[] items;
		ListAdapter adapter;
		DialogInterface.OnClickListener onClickListener;
		int checkedItem = -1;
		boolean isSingleChoice;
		View view;
		boolean viewSpacingSpecified;
		int viewSpacingLeft;
		int viewSpacingTop;
		int viewSpacingRight;
		int viewSpacingBottom;
		boolean recycleOnMeasure = true;

		AlertParams(Context context) {
			this.context = context;
		}

		final void apply(AlertController alert) {
			alert.title = title;
			alert.message = message;
			alert.iconId = iconId;
			if (positiveButtonText != null) {
				alert.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
			}
			if (negativeButtonText != null) {
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
			}
			if (neutralButtonText != null) {
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener);
			}
			if (adapter != null) {
				alert.adapter = adapter;
			} else if (items != null) {
				alert.adapter = new ArrayAdapter<CharSequence>(context,
						isSingleChoice ? android.R.layout.simple_list_item_single_choice
								: android.R.layout.simple_list_item_1, items);
			}
			alert.itemListener = onClickListener;
			alert.checkedItem = checkedItem;
			alert.singleChoice = isSingleChoice;
			if (view != null) {
				alert.view = view;
				alert.viewSpacingSpecified = viewSpacingSpecified;
				alert.viewSpacingLeft = viewSpacingLeft;
				alert.viewSpacingTop = viewSpacingTop;
				alert.viewSpacingRight = viewSpacingRight;
				alert.viewSpacingBottom = viewSpacingBottom;
			}
		}
	}
}

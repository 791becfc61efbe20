package com.quararex.youni.modules.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.quararex.youni.R;

/**
 * A subclass of Dialog that can display one, two or three buttons.
 */
public final class YNAlertDialog extends Dialog implements DialogInterface {

	/**
	 * Created in the constructor and never replaced, so the Builder can apply its params to it
	 * straight after construction.
	 */
	private AlertController alertController;

	protected YNAlertDialog(Context context) {
		this(context, R.style.YNAlertDialog);
	}

	private YNAlertDialog(Context context, int theme) {
		super(context, R.style.YNAlertDialog);
		// Applies the dialog theme to the passed context's theme, with force on, so its attributes
		// replace any already set there.
		context.getTheme().applyStyle(R.style.ThemeWithYNAlertDialog, true);
		// Needs the window from super(), so it must come after the super call.
		alertController = new AlertController(context, this, getWindow());
	}

	public Button getButton(int whichButton) {
		return alertController.getButton(whichButton);
	}

	/**
	 * Sets both the window title and the controller's own title view.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		alertController.setTitle(title);
	}

	/**
	 * @see AlertController#setView(android.view.View)
	 */
	public void setCustomView(View view) {
		alertController.setView(view);
	}

	/**
	 * @see AlertController#getView()
	 */
	public View getCustomView() {
		return alertController.getView();
	}

	/**
	 * The controller's content goes in once the dialog is being created, not in the constructor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alertController.installContent();
	}

	/**
	 * The controller gets the key first; the default Dialog handling runs only if it did not
	 * consume the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (alertController.onKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (alertController.onKeyUp(event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Collects settings in AlertParams and applies them to a new dialog in create(). Each setter
	 * returns this so calls can be chained; a later call to the same setter overwrites the earlier
	 * value.
	 */
	public static final class Builder {
		private final AlertController.AlertParams params;

		public Builder(Context context) {
			params = new AlertController.AlertParams(context);
		}

		/**
		 * Resolves the resource at once against the builder's context.
		 */
		public Builder setMessage(int messageId) {
			params.message = params.context.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			params.message = message;
			return this;
		}

		public Builder setTitle(int titleId) {
			params.title = params.context.getText(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			params.title = title;
			return this;
		}

		public Builder setIcon(int iconId) {
			params.iconId = iconId;
			return this;
		}

		public Builder setPositiveButton(int textId,
				final DialogInterface.OnClickListener listener) {
			params.positiveButtonText = params.context.getText(textId);
			params.positiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text,
				final DialogInterface.OnClickListener listener) {
			params.positiveButtonText = text;
			params.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId,
				final DialogInterface.OnClickListener listener) {
			params.negativeButtonText = params.context.getText(textId);
			params.negativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text,
				final DialogInterface.OnClickListener listener) {
			params.negativeButtonText = text;
			params.negativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId,
				final DialogInterface.OnClickListener listener) {
			params.neutralButtonText = params.context.getText(textId);
			params.neutralButtonListener = listener;
			return this;
		}

		/**
		 * Sets whether the dialog is cancelable or not.
		 */
		public Builder setCancelable(boolean cancelable) {
			params.cancelable = cancelable;
			return this;
		}

		/**
		 * Sets the callback that will be called if the dialog is canceled.
		 * 
		 * @see #setCancelable(boolean)
		 */
		public Builder setOnCancelListener(
				final DialogInterface.OnCancelListener onCancelListener) {
			params.onCancelListener = onCancelListener;
			return this;
		}

		/**
		 * Sets the callback that will be called if a key is dispatched to the
		 * dialog.
		 */
		public Builder setOnKeyListener(
				final DialogInterface.OnKeyListener onKeyListener) {
			params.onKeyListener = onKeyListener;
			return this;
		}

		// The items come from the given array resource.
		public Builder setItems(int itemsId,
				final DialogInterface.OnClickListener listener) {
			params.items = params.context.getResources().getTextArray(
					itemsId);
			params.onClickListener = listener;
			return this;
		}

		/**
		 * Set a list of items, which are supplied by the given
		 * {@link android.widget.ListAdapter}, to be displayed in the dialog as
		 * the content, you will be notified of the selected item via the
		 * supplied listener.
		 */
		public Builder setAdapter(final ListAdapter adapter,
				final DialogInterface.OnClickListener listener) {
			params.adapter = adapter;
			params.onClickListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener. This
		 * should be an array type i.e. R.array.foo
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedItem,
				final DialogInterface.OnClickListener listener) {
			// The array is read when this is called, not when the dialog is created.
			params.items = params.context.getResources().getTextArray(itemsId);
			params.onClickListener = listener;
			params.checkedItem = checkedItem;
			params.isSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener.
		 */
		public Builder setSingleChoiceItems(final CharSequence[] items,
				int checkedItem, final DialogInterface.OnClickListener listener) {
			params.items = items;
			params.onClickListener = listener;
			params.checkedItem = checkedItem;
			params.isSingleChoice = true;
			return this;
		}

		/**
		 * @see AlertController#setView(android.view.View)
		 * @see #setView(android.view.View,int,int,int,int)
		 */
		public Builder setView(View view) {
			params.view = view;
			// Clears any spacing flag set by the five-argument overload, so the last setView call
			// wins.
			params.viewSpacingSpecified = false;
			return this;
		}

		/**
		 * Set a custom view to be the contents of the dialog, with the given
		 * spacing around it.
		 * 
		 * @param view
		 *            the view to use as the contents of the dialog
		 * @param viewSpacingLeft
		 *            Spacing between the left edge of the view and the dialog
		 *            frame
		 * @param viewSpacingTop
		 *            Spacing between the top edge of the view and the dialog
		 *            frame
		 * @param viewSpacingRight
		 *            Spacing between the right edge of the view and the dialog
		 *            frame
		 * @param viewSpacingBottom
		 *            Spacing between the bottom edge of the view and the dialog
		 *            frame
		 */
		public Builder setView(View view, int viewSpacingLeft,
				int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
			params.view = view;
			params.viewSpacingSpecified = true;
			params.viewSpacingLeft = viewSpacingLeft;
			params.viewSpacingTop = viewSpacingTop;
			params.viewSpacingRight = viewSpacingRight;
			params.viewSpacingBottom = viewSpacingBottom;
			return this;
		}

		// Always disables recycle on measure, whatever the argument.
		public Builder setRecycleOnMeasure(boolean enabled) {
			params.recycleOnMeasure = false;
			return this;
		}

		/**
		 * Creates a {@link YNAlertDialog} with the arguments supplied to this
		 * builder.
		 */
		public YNAlertDialog create() {
			// The controller's params go in before the cancel and key settings are set on the
			// dialog.
			final YNAlertDialog dialog = new YNAlertDialog(params.context);
			params.apply(dialog.alertController);
			// Cancelable defaults to whatever AlertParams holds when setCancelable is never
			// called.
			dialog.setCancelable(params.cancelable);
			dialog.setOnCancelListener(params.onCancelListener);
			// A null key listener is skipped, so the dialog keeps the one it already has.
			if (params.onKeyListener != null) {
				dialog.setOnKeyListener(params.onKeyListener);
			}
			return dialog;
		}

		/**
		 * Creates a {@link YNAlertDialog} with the arguments supplied to this
		 * builder and {@link Dialog#show()}'s the dialog.
		 */
		public YNAlertDialog show() {
			// Calls create(), so each call makes and shows a new dialog.
			YNAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}

}

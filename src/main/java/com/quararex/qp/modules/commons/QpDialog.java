/*
 * Builds a styled dialog from a layout. The Builder collects the title, message, icon and button
 * listeners. create inflates the layout, fills or hides each part, and sets the result as the
 * dialog's content. Button clicks are forwarded to the stored listeners with the dialog and the
 * button's view id. create adds no dismissal on click, so listeners close the dialog themselves.
 */
package com.quararex.qp.modules.commons;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public final class QpDialog extends Dialog {

    /**
     * Every instance uses the qpDialog style.
     */
    public QpDialog(Context context, int theme) {
        super(context, R.style.qpDialog);
    }

    public static final class Builder {
        private Context context;
        private int layoutId;
        private String title;
        private String positiveText;
        private String negativeText;
        private CharSequence message;
        private Drawable icon;
        private View customView;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(final Context context) {
            this.context = context;
        }

        public final Builder setLayout(final int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public final Builder setMessage(final CharSequence message) {
            this.message = message;
            return this;
        }

        public final Builder setTitle(final String str) {
            this.title = str;
            return this;
        }

        public final Builder setIcon(final Drawable icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Sets the label to the qp_sure string and stores the listener; having a label is what
         * makes create show this button.
         */
        public final Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
            positiveText = (String) context.getText(R.string.qp_sure);
            positiveListener = listener;
            return this;
        }

        /**
         * Sets the label to the qp_cancle string and stores the listener; having a label is what
         * makes create show this button.
         */
        public final Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
            negativeText = (String) context.getText(R.string.qp_cancle);
            negativeListener = listener;
            return this;
        }


        public final QpDialog create() {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final QpDialog dialog = new QpDialog(context, R.style.qpDialog);
            View layout;
            // A layout id of 0 (never set) selects the default deposit dialog layout. The chosen
            // id is written back to the builder, so a later create reuses it.
            if (this.layoutId == 0)
                layoutId = R.layout.qp_deposit_widget_dialog;
            layout = inflater.inflate(layoutId, null);
            // The layout must contain the dialog_icon, dialog_title, positiveButton,
            // negativeButton, dialog_message and dialog_content views. The icon is hidden when
            // none was set.
            if (icon != null)
                ((ImageView) layout.findViewById(R.id.dialog_icon)).setImageDrawable(icon);
            else
                ((ImageView) layout.findViewById(R.id.dialog_icon)).setVisibility(View.GONE);

            ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
            // A button with no label is hidden. One with a label but no listener is shown and does
            // nothing when clicked.
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);

                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog, R.id.positiveButton);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog, R.id.negativeButton);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // With no message set, dialog_message keeps whatever text the layout gives it.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            } else if (customView != null) {
                ((LinearLayout) layout.findViewById(R.id.dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_content))
                        .addView(customView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }

}

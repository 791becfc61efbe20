/*
 * Builds a payment notice dialog from its arguments. The arguments carry a message, an optional
 * icon resource and an autoFinish flag. The payment layout is placed inside a shared base frame
 * with the title hidden. It is shown in an untitled, transparent window sized to 96% of the screen
 * width. The negative button dismisses it and, if autoFinish is set, finishes the host activity.
 */
package com.quararex.qp.modules.payment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class CustomDialogFragment extends DialogFragment implements View.OnClickListener {
   /**
    * Read once in onCreate; the fragment must be created with arguments, since they are read
    * without a null check.
    */
   private Bundle arguments;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.arguments = this.getArguments();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      FragmentActivity activity = this.getActivity();
      View layout = LayoutInflater.from(activity).inflate(R.layout.qp_custom_dialog_base, null, false);
      FrameLayout dialog = (FrameLayout)layout.findViewById(R.id.content);
      // The payment body goes inside the base layout's content frame.
      dialog.addView(LayoutInflater.from(activity).inflate(R.layout.qp_dialog_payment, dialog, false));
      layout.findViewById(R.id.btn_possitive).setOnClickListener(this);
      layout.findViewById(R.id.btn_negative).setOnClickListener(this);
      layout.findViewById(R.id.text_title).setVisibility(View.GONE);
      ((TextView)layout.findViewById(R.id.text_content)).setText(this.arguments.getString("message"));
      View dialogView = layout.findViewById(R.id.ic_dialog);
      // An icon of 0, the default when absent, hides the icon view.
      int icon = this.arguments.getInt("icon", 0);
      if(icon != 0) {
         dialogView.setBackgroundResource(icon);
      } else {
         dialogView.setVisibility(View.GONE);
      }

      Activity activity1 = this.getActivity();
      Dialog dialog1 = new Dialog(activity1);
      // FEATURE_NO_TITLE removes the window title; the transparent background lets the custom layout draw
      // its own frame.
      dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      dialog1.setContentView(layout);
      // Truncated to an int, e.g. 1080 px wide gives 1036.8, so 1036.
      int width = (int)(activity1.getResources().getDisplayMetrics().widthPixels * 0.96);
      WindowManager.LayoutParams params = dialog1.getWindow().getAttributes();
      params.width = width;
      dialog1.getWindow().setAttributes(params);
      return dialog1;
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();
      // only the negative button closes the dialog
      if(id != R.id.btn_possitive && id == R.id.btn_negative) {
         this.dismiss();
         // When set, closing the dialog also ends the screen that showed it.
         boolean autoFinish = this.arguments.getBoolean("autoFinish", false);
         if(autoFinish) {
            this.getActivity().finish();
         }
      }

   }
}

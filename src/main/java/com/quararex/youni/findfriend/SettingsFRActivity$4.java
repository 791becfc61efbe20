package com.quararex.youni.findfriend;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Keeps the number label beside the dialog's seek bar in step while it is dragged; nothing is
 * saved until OK is pressed.
 */
final class SettingsFRActivity$4 implements SeekBar.OnSeekBarChangeListener {
   final SettingsFRActivity owner;
   private final TextView valueView;

   SettingsFRActivity$4(SettingsFRActivity owner, TextView view) {
      this.owner = owner;
      this.valueView = view;
   }

   public void onStopTrackingTouch(SeekBar seekBar) {
   }

   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      this.valueView.setText(String.valueOf(progress));
   }
}

/*
 * Builds the wallet settings list and routes each tapped item to a screen. Before pushing the
 * password-entry fragment or the no-password screen, it records which flow started in the public
 * action field. The hosting activity reads that field to decide what a submitted password means.
 * It also reads the public nopwdFragment field to refresh that screen. The no-password status line
 * is re-read from the device setting on every resume and whenever the activity asks for a refresh.
 */
package com.quararex.qp.modules.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.qp.modules.commons.BaseActivity;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.modules.contact2.ConversationInfo;

public class QpSettingFragment extends BaseFragment implements View.OnClickListener {
   /**
    * Null until the no-password item is tapped; the activity calls it after a successful toggle.
    */
   public QpNopwdSettingFragment nopwdFragment;
   private TextView nopwdStatusText;
   /**
    * Null until an item is tapped; the activity branches on it when a password is submitted.
    */
   public SettingAction action;

   public static QpSettingFragment newInstance() {
      return new QpSettingFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.qp_activity_settings, container, false);
      view.findViewById(R.id.tradelist_item).setOnClickListener(this);
      view.findViewById(R.id.updatepwd_item).setOnClickListener(this);
      view.findViewById(R.id.findpwd_item).setOnClickListener(this);
      view.findViewById(R.id.nopwd_pay_item).setOnClickListener(this);
      view.findViewById(R.id.qphelp_item).setOnClickListener(this);
      this.nopwdStatusText = (TextView)view.findViewById(R.id.nopwd_setting_tv);
      return view;
   }

   /**
    * Needing a password means no-password payment is off, so true shows the off text.
    */
   private void updateNopwdText() {
      if(com.quararex.qp.api3.DeviceInfo.isNeedPwdPay()) {
         this.nopwdStatusText.setText(R.string.qp_nopwd_setting_off);
      } else {
         this.nopwdStatusText.setText(R.string.qp_nopwd_setting_on);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // Re-read on each resume so the text follows changes made on other screens.
      this.updateNopwdText();
      ((BaseActivity) this.getActivity()).setPageTitle(this.getString(R.string.setting_title));
   }

   @Override
   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.findpwd_item:
         this.action = SettingAction.find_back_password;
         this.startActivity(new Intent(this.getActivity(), QpFindPwdActivity.class));
         return;
      case R.id.nopwd_pay_item:
         this.action = SettingAction.nopassword_switcher;
         // Added on top rather than replacing, with a back-stack entry, so the activity's back
         // handling pops it.
         FragmentTransaction contact = this.getFragmentManager().beginTransaction();
         this.nopwdFragment = QpNopwdSettingFragment.newInstance();
         // Added with no tag, so the activity's tag lookup does not find this screen and pops it
         // instead.
         contact.add(R.id.content, this.nopwdFragment).addToBackStack((String)null).commit();
         return;
      case R.id.qphelp_item:
         // opens the chat with the help account
         ConversationInfo contact1 = new ConversationInfo();
         contact1.address = "520007";
         Intent intent = new Intent(this.getActivity(), ChatActivity.class);
         intent.putExtra("item", contact1);
         this.startActivity(intent);
         return;
      case R.id.tradelist_item:
         this.startActivity(new Intent(this.getActivity(), QpTradeListActivity.class));
         return;
      case R.id.updatepwd_item:
         this.action = SettingAction.modify_password;
         // The first step asks for the current password; the activity then calls
         // showPasswordDialog with it.
         FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
         PasswordFragment passwordFragment = PasswordFragment.newAuthInstance("\u4fee\u6539\u94b1\u5305\u5bc6\u7801", QpSettingActivity.title, false, (String)null, (String)null);
         // This tag must match the one the activity searches for in its back handling.
         transaction.replace(R.id.content, passwordFragment, "com.quararex.qp.v3.views.PasswordFragment");
         passwordFragment.setKeepHistory(false);
         transaction.addToBackStack(passwordFragment.getBackStackName());
         transaction.commit();
      }
   }

   public final void refreshNopwdStatus() {
      this.updateNopwdText();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   /**
    * Second step of a password change. It replaces the first password screen with an update screen
    * seeded with the old password. Unlike the first step, this one keeps history.
    */
   public final void showPasswordDialog(String oldPassword) {
      FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
      PasswordFragment passwordFragment = PasswordFragment.newUpdateInstance(oldPassword);
      transaction.replace(R.id.content, passwordFragment, "com.quararex.qp.v3.views.PasswordFragment");
      passwordFragment.setKeepHistory(true);
      transaction.addToBackStack(passwordFragment.getBackStackName());
      transaction.commit();
   }

   /**
    * Which flow last started from the settings list.
    */
   public static enum SettingAction {
      modify_password,
      find_back_password,
      nopassword_switcher;
   }
}

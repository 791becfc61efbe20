/*
 * Hosts the settings fragment and listens to the password-entry fragment that the settings screen
 * pushes. The fragment's action field, set when an item is tapped, decides what a submitted
 * password does. For a password change, it opens the update step with the entered old password.
 * For the no-password switch, it asks the gateway to flip the need-password flag and mirrors the
 * flip locally on success. The back button walks the fragment back stack before finishing, and a
 * loading dialog covers the gateway call.
 */
package com.quararex.qp.modules.home;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.password.PasswordGateway;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.qp.widget.LoadingDialog;
import com.quararex.youni.R;

public class QpSettingActivity extends CommonActivity implements PasswordFragment.PasswordFragmentListener {
   public static String title = "设置";
   private QpSettingFragment settingFragment;
   private LoadingDialog loadingDialog;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setPageTitle(title);
      // Added without a back-stack entry, so the stack count is zero on this base screen and back
      // finishes the activity.
      this.settingFragment = QpSettingFragment.newInstance();
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.content, this.settingFragment);
      transaction.commit();
   }

   /**
    * When a password fragment is found by its tag, it handles back itself. Any other pushed
    * fragment is popped and the settings title and status text are restored.
    */
   @Override
   public void onBackClick(View v) {
      int count = this.getSupportFragmentManager().getBackStackEntryCount();
      if(count > 0) {
         PasswordFragment nextFragment = (PasswordFragment)this.getSupportFragmentManager().findFragmentByTag("com.quararex.qp.v3.views.PasswordFragment");
         if(nextFragment != null) {
            nextFragment.goBack();
         } else {
            this.getSupportFragmentManager().popBackStack();
            this.resetTitle();
         }
      } else {
         this.finish();
      }

   }

   private void resetTitle() {
      this.setPageTitle(this.getString(R.string.setting_title));
      if(this.settingFragment != null) {
         this.settingFragment.refreshNopwdStatus();
      }

   }

   @Override
   public final void showManualVerifyFailed() {
      this.resetTitle();
      Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
   }

   @Override
   public final void onPasswordSubmitted(String password) {
      // The submitted password is the current one, so it is handed on as the old password for the
      // update step.
      if(this.settingFragment.action == QpSettingFragment.SettingAction.modify_password) {
         this.settingFragment.showPasswordDialog(password);
      } else if(this.settingFragment.action == QpSettingFragment.SettingAction.nopassword_switcher) {
         final PasswordGateway gw = new PasswordGateway(this);
         // Requests the opposite of the current flag, e.g. true now sends false.
         gw.toggleNeedPwd(password, !com.quararex.qp.api3.DeviceInfo.isNeedPwdPay(), new ApiListener() {
            @Override
            public final void onStart() {
               QpSettingActivity.this.showLoadingDialog();
            }

            @Override
            public final void onFinish() {
               QpSettingActivity.this.dismissLoadingDialog();
               Toast.makeText(QpSettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public final void onSuccess() {
               // Flips the stored flag only after the server accepted, so it stays in step with
               // the value requested above.
               com.quararex.qp.api3.DeviceInfo.setNeedPwdPay(!com.quararex.qp.api3.DeviceInfo.isNeedPwdPay());
               // Called directly so the open no-password screen re-reads the new flag.
               QpSettingActivity.this.settingFragment.nopwdFragment.onResume();
            }

            @Override
            public final void onFailure() {
               // The gateway instance is final so this callback can read its result message.
               Toast.makeText(QpSettingActivity.this.getApplicationContext(), gw.result.getMessage(), Toast.LENGTH_SHORT).show();
            }
         });
      }

   }

   @Override
   public final void onPasswordModified() {
      this.resetTitle();
      Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
   }

   /**
    * Any dialog still showing is dismissed first, so at most one is on screen.
    */
   public final void showLoadingDialog() {
      if(this.loadingDialog != null && this.loadingDialog.isShowing()) {
         this.loadingDialog.dismiss();
      }

      this.loadingDialog = new LoadingDialog(this);
      this.loadingDialog.setMessage(this.getResources().getString(R.string.archive_dlg_archiving));
      this.loadingDialog.show();
   }

   public final void dismissLoadingDialog() {
      if(this.loadingDialog != null && this.loadingDialog.isShowing()) {
         this.loadingDialog.dismiss();
         this.loadingDialog = null;
      }

   }
}

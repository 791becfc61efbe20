/*
 * Shows one stored message passed as raw text in the "mo" extra, and lets the user hide or show
 * its detail group, see installed apps, call a service number or delete the message. On first
 * opening of an unread message it is marked read, written back to the store and the
 * pending-notification count is lowered by one. The number to call comes from the subscriber id of
 * the SIM when it has a known prefix, otherwise it is the message's own sender. Call and see-app
 * taps go through buttonListener, while back and the expand toggle go through onClick.
 */
package com.quararex.youni.modules.koufei;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.message.KoufeiMessage;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils2;

import java.io.File;

public class KFMsgDetailActivity extends Activity implements View.OnClickListener {
  static final String TAG = KFMsgDetailActivity.class.getSimpleName();

  KoufeiMessage message;

  private TextView messageView;

  private TextView dateView;

  private String phoneNumber;

  private TextView descView;

  private ViewGroup expandGroup;

  private TextView expandButton;

  /**
   * In the EXPAND state the detail group is hidden and the button offers to expand it; UN_EXPAND
   * shows the group. The values 0 and 1 let the toggle flip between them by subtraction from 1.
   */
  private static final int EXPAND = 0;

  private static final int UN_EXPAND = 1;

  private int expandState = EXPAND;

  private TextView tipView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_koufei_detail);
    ViewUtils.setBackground(this, findViewById(R.id.root_view), R.drawable.profile_bottom_bg);

    Intent i = getIntent();
    // The same raw text the list screen read from the store file, so the message rebuilt here
    // matches the one tapped.
    String mo = i.getStringExtra("mo");

    message = new KoufeiMessage();
    message.setMo(mo);
    message.toString();
    DebugLog.log();
    // Runs only the first time an unread message is opened; later openings find it already read
    // and leave the store and counter alone.
    if (!message.isRead()) {
      message.setRead(true);
      String id = message.getMo();
      AppContext.reload();
      // The file is named by the message date, the same name the list screen reads and the ignore
      // action deletes, and the text is taken after setRead so it is written out after the read
      // mark is set.
      FileUtils2.writeFile(id, message.getDate().toString(),
          KoufeiStore.dir);
      // The counter is clamped at zero, so a stored "0" goes to -1 and is saved as "0"; a stored
      // value that is not a whole number makes parseInt throw.
      int nides = Integer.parseInt(AppContext.getString("pref_kf_num_notify", "0"));
      nides--;
      nides = nides < 0 ? 0 : nides;
      AppContext.putString("pref_kf_num_notify", String.valueOf(nides));
    }

    // The sender's number is the fallback when the subscriber id is null, which happens with no
    // SIM present, or when its prefix matches none of the cases below.
    String phone = message.getPhone();
    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    String uid = tManager.getSubscriberId();
    if (uid != null) {
      if (uid.startsWith("46000") || uid.startsWith("46002")) {
        // 中国移动
        phone = "10086";
      } else if (uid.startsWith("46001")) {
        // 中国联通
        phone = "10010";
      } else if (uid.startsWith("46003")) {
        // 中国电信
        phone = "10000";
      }
    }
    phoneNumber = phone;

    // This check looks at the sender, not at phoneNumber, so a message sent from a service number
    // or a 1065 number starts with its group hidden, and every other message starts with it shown.
    String number = message.getPhone();
    boolean dbgMode = false;
    if (number != null && ("10086".equals(number) || "10010".equals(number) || "10000".equals(number)
            || number.startsWith("1065"))) {
      dbgMode = true;
    }
    
    expandState = dbgMode ? EXPAND : UN_EXPAND;

    TextView titleView = (TextView) findViewById(R.id.title);
    titleView.setText(message.getPhone());

    findViewById(R.id.back).setOnClickListener(this);

    expandButton = (TextView) findViewById(R.id.kf_click_action);
    expandButton.setOnClickListener(this);
    expandButton.setText(expandState == EXPAND ? R.string.kf_msg_desc_click_to_expand
        : R.string.kf_msg_desc_click_to_unfold);

    expandGroup = (ViewGroup) findViewById(R.id.group1);
    expandGroup.setVisibility(expandState == EXPAND ? View.GONE : View.VISIBLE);

    messageView = (TextView) findViewById(R.id.kf_msg);
    dateView = (TextView) findViewById(R.id.kf_msg_date);
    descView = (TextView) findViewById(R.id.kf_msg_desc);
    messageView.setText(message.getContent());
    dateView.setText(android.text.format.DateFormat.format("yyyy-MM-dd HH:mm", message.getDate()));

    // Milliseconds between the message date and its now value; a zero or negative gap is shown as
    // 10 ms, so the text never reads zero or below.
    long delta = message.getNow() - message.getDate();
    if (delta <= 0) {
      delta = 10;
    }
    // For example a gap of 1500 ms becomes "1.500" followed by the time unit string; %.3f uses the
    // default locale, so the decimal mark can differ.
    String t = String.format("%.3f", delta / 1000.0) + getString(R.string.kf_time_unit);
    String desc = getString(R.string.kf_msg_desc, t,
        getString(R.string.kf_msg_desc_click_to_unfold));

    // The styled span covers the first place the time text appears in the description, where the
    // format string inserts it.
    int start = desc.indexOf(t);
    int end = start + t.length();
    Spannable sp = new SpannableStringBuilder(desc);
    TextAppearanceSpan c = new TextAppearanceSpan(this, R.style.KFTimeDelta);
    sp.setSpan(c, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    descView.setText(sp);

    findViewById(R.id.ignore).setOnClickListener(buttonListener);
    findViewById(R.id.see_app).setOnClickListener(buttonListener);
    findViewById(R.id.call).setOnClickListener(buttonListener);
    ((SettingsItemView) findViewById(R.id.call)).setSubtitle(getString(R.string.kf_msg_call, phoneNumber));

    tipView = (TextView) findViewById(R.id.tip);
    // With no SIM serial, the number is empty or null, so the call row is hidden and a tip is
    // shown in its place.
    if (TextUtils.isEmpty(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber())) {
      tipView.setVisibility(View.VISIBLE);
      findViewById(R.id.call).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      finish();
      break;
    case R.id.kf_click_action:
      // Flips 0 to 1 and 1 to 0; the group and button text are then set from the new state the
      // same way onCreate sets them.
      expandState = +1 - expandState;
      expandGroup.setVisibility(expandState == EXPAND ? View.GONE : View.VISIBLE);
      expandButton.setText(expandState == EXPAND ? R.string.kf_msg_desc_click_to_expand
          : R.string.kf_msg_desc_click_to_unfold);
      break;
    }
  }

  private View.OnClickListener buttonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.ignore: {
        // Without a date there is no file name to delete, so the tap does nothing.
        if (message.getDate() == null) {
          break;
        }
        // Captured before the dialog opens; the positive button deletes the file with this name
        // and then closes the screen.
        final String fileName = message.getDate().toString();

        // 显示对话框提醒。
        YNAlertDialog.Builder dlgBuilder = new YNAlertDialog.Builder(
            KFMsgDetailActivity.this);
        dlgBuilder.setIcon(R.drawable.ic_dialog_info);
        dlgBuilder.setTitle(R.string.archive_dlg_title);
        dlgBuilder.setMessage(R.string.kf_ignore_msg_warning);
        dlgBuilder.setPositiveButton(R.string.kf_ignore, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A file already gone is skipped, and the success toast, event and finish still
            // follow, so the screen closes either way.
            File file = new File(KoufeiStore.dir, fileName);
            if (file.exists()) {
              boolean removed = file.delete();
              String logMessage = fileName + " deleted:" + removed;
              DebugLog.log();
            }
            ArchiveHelper.showToast(getApplicationContext(), R.string.kf_ignore_success);
            EventLogger.logEvent(getApplicationContext(), "kf_ignore_msg", "ignore:" + message.getPhone());

            finish();
          }
        });
        // A null listener lets the cancel button just close the dialog and leave the message in
        // the store.
        dlgBuilder.setNegativeButton(R.string.alert_dialog_cancel, null);
        dlgBuilder.show();
        break;
      }

      case R.id.see_app:
        // Opens the app list so the user can find and stop the app behind the message.
        Intent next = new Intent(KFMsgDetailActivity.this, KFAppListActivity.class);
        startActivity(next);
        EventLogger.logEvent(getApplicationContext(), "kf_see_app", null);
        break;

      case R.id.call:
        // 拨打客服
        String num = phoneNumber;
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
        // NEW_TASK lets the dialer start outside this screen's task; without the call permission the
        // dialer is opened with the number instead, and the event is logged only when one starts.
        call.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          startActivity(call);
        } catch (SecurityException e) {
          try {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
            dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dial);
          } catch (Exception e2) {
            // If dialling cannot start either, the tap ends with nothing shown and no event
            // logged.
            break;
          }
        } catch (ActivityNotFoundException e) {
          break;
        } catch (Exception e) {
          break;
        }
        EventLogger.logEvent(getApplicationContext(), "kf_call", "call:" + phoneNumber);
        break;

      default:
        break;
      }
    }
  };
}

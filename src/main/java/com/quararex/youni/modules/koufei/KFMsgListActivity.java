/*
 * Lists every message kept as a file in the store directory, newest name first, and opens the
 * detail screen for a tapped row. Each refresh reads all files, rebuilds the messages list and
 * inflates one row per message into a plain container, using the row's index as its tag. The
 * detail screen may mark a message read or delete its file, so the list is rebuilt again on every
 * onResume to show those changes.
 */
package com.quararex.youni.modules.koufei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.message.KoufeiMessage;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class KFMsgListActivity extends Activity {
  private static final String TAG = KFMsgListActivity.class.getSimpleName();

  /**
   * Row tags are indexes into this list, so it must be rebuilt together with the rows.
   */
  private ArrayList<KoufeiMessage> messages = new ArrayList<KoufeiMessage>();

  private LayoutInflater inflater;

  private ViewGroup container;

  private ViewGroup msgContainer;

  private View emptyHint;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_koufei_list);
    ViewUtils.setBackground(this, findViewById(R.id.root_view), R.drawable.profile_bottom_bg);

    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    inflater = LayoutInflater.from(this);
    container = (ViewGroup) findViewById(R.id.kf_container);
    msgContainer = (ViewGroup) findViewById(R.id.kf_msg_container);
    emptyHint = findViewById(R.id.empty_hint);

    // onResume follows onCreate straight away, so the first display reads the directory twice.
    refreshList();
  }

  @Override
  protected void onResume() {
    super.onResume();

    refreshList();
  }

  private void refreshList() {
    File dir = new File(KoufeiStore.dir);
    if (dir.isDirectory()) {
      // The names are the message dates as text; a null result, which File.list gives on a read
      // error, leaves the list as it was.
      String[] filesToRemove = dir.list();
      if (filesToRemove != null) {
        Comparator<String> reversed = new Comparator<String>() {
          @Override
          public int compare(String object1, String object2) {
            return object2.compareTo(object1);
          }
        };
        // Names are compared as strings in reverse, so for names of equal length the larger date
        // comes first, e.g. "1400000000000" before "1399999999999".
        Arrays.sort(filesToRemove, reversed);

        messages.clear();
        for (String name : filesToRemove) {
          String mo = FileUtils2.readText(name, KoufeiStore.dir);
          // A file that cannot be read is skipped instead of showing an empty row.
          if (mo == null) {
            continue;
          }

          KoufeiMessage msg = new KoufeiMessage();
          msg.setMo(mo);
          messages.add(msg);
          String logMessage = "got msg: " + msg;
          DebugLog.log();
        }
      }
    }

    if (messages.isEmpty()) {
      emptyHint.setVisibility(View.VISIBLE);
      container.setVisibility(View.GONE);
    } else {
      emptyHint.setVisibility(View.GONE);
      container.setVisibility(View.VISIBLE);
    }

    // All rows are dropped and re-inflated, so no state from an earlier refresh stays on a view.
    msgContainer.removeAllViews();
    View first = null;
    View last = null;
    for (int i = 0; i < messages.size(); i++) {
      KoufeiMessage msg = messages.get(i);
      View view = inflater.inflate(R.layout.kf_msg_list_item, msgContainer, false);

      if (msg.getDate() != null) {
        ((TextView) view.findViewById(R.id.date)).setText(TimeFormatter.formatTime(
            msg.getDate(), KFMsgListActivity.this));
      }
      ((TextView) view.findViewById(R.id.number)).setText(msg.getPhone());
      ((TextView) view.findViewById(R.id.msg)).setText(msg.getContent());

      // Only read messages get the gray date; fresh rows keep the layout's color, so unread ones
      // need no reset.
      if (msg.isRead()) {
        ((TextView) view.findViewById(R.id.date)).setTextColor(getResources().getColor(
            R.color.ic_gray));
      }

      // The index tag lets the shared click listener find the message without a listener per row.
      view.setTag(i);
      view.setOnClickListener(itemClickListener);
      if (i == 0) {
        first = view;
      }
      if (i == messages.size() - 1) {
        last = view;
      }
      msgContainer.addView(view);
    }

    // With one row, first and last are the same view, so the top and bottom backgrounds are set
    // and then replaced below.
    if (first != null) {
      first.setBackgroundResource(R.drawable.bg_list_item_top);
    }
    if (last != null) {
      last.setBackgroundResource(R.drawable.bg_list_item_bottom);
    }
    // A single row gets the fully rounded background last, so it overrides the bottom one set just
    // above.
    if (messages.size() == 1) {
      last.setBackgroundResource(R.drawable.bg_list_item_4corners_full);
    }
  }

  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The tag is the row's index into messages, valid while the rows shown come from the latest
      // refresh.
      int pos = (Integer) v.getTag();
      KoufeiMessage m = messages.get(pos);
      Intent i = new Intent(KFMsgListActivity.this, KFMsgDetailActivity.class);
      i.putExtra("mo", m.getMo());
      startActivity(i);
    }
  };
}

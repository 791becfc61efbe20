/*
 * Lists the installed apps, with those named in the pref_kf_applist preference badged and sorted
 * to the top, and opens the system details page of a tapped app. The list is rebuilt on every
 * onResume: the adapter reads packages on a new thread, sorts them, then swaps the whole list in
 * on the UI thread and notifies the ListView. The adapter casts its context to Activity for that
 * hand-off, so it must be created with an Activity.
 */
package com.quararex.youni.modules.koufei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class KFAppListActivity extends Activity implements View.OnClickListener,
    AdapterView.OnItemClickListener {
  private static final String TAG = KFAppListActivity.class.getSimpleName();

  private ListView listView;

  private AppListAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_kf_app_list);

    findViewById(R.id.back).setOnClickListener(this);

    listView = (ListView) findViewById(R.id.app_list);
    // The adapter starts empty; rows appear only after the first onResume load reaches the UI
    // thread.
    adapter = new AppListAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Reloading on each resume means that returning from an app's settings page, for example after
    // removing it, shows the current set of packages.
    adapter.reloadInBackground();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      finish();
      break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The app's own page in the system settings, where it can be stopped or removed.
    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ((AppInfo) adapter.getItem(position)).packageName)));
  }

  private static final class AppInfo {
    Drawable icon;
    String label;
    String time;
    int flagged;
    String packageName;
  }

  /**
   * Holds the visible list in apps, which is replaced whole and never edited in place, so getCount
   * and getView always see a finished, sorted list.
   */
  private static final class AppListAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;

    private List<String> whitelist;
    
    private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

    // Flagged apps first, then by label in Chinese collation order.
    private Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
      @Override
      public final int compare(AppInfo lhs, AppInfo rhs) {
        int lf = lhs.flagged;
        int rf = rhs.flagged;
        String ll = lhs.label;
        String rl = rhs.label;
        // Flag weight is -10 per step and the label part is clamped to -1, 0 or 1, so the label
        // can never outweigh the flag; lhs flagged 1 and rhs 0 gives -10 + at most 1, a negative
        // result, so the flagged app sorts first whatever the labels.
        int flagdiff = lf - rf;
        int labeldiff = Collator.getInstance(Locale.CHINA).compare(ll, rl);
        labeldiff = (labeldiff > 0) ? 1 : labeldiff;
        labeldiff = (labeldiff < 0) ? -1 : labeldiff;
        final int base = -10;
        return base * flagdiff + labeldiff;
      }
    };

    public AppListAdapter(Context context) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      
      // Read once, when the adapter is built; a later change to the preference is only seen by a
      // new adapter, not by reloadInBackground.
      whitelist = AppListUtil.parseWhitelist(AppContext.getString("pref_kf_applist", ""));
    }

    public void reloadInBackground() {
      new Thread() {
        @Override
        public void run() {
          loadApps();
        }
      }.start();
    }

    /**
     * Runs on a background thread and builds a new list, which replaces apps on the UI thread
     * just before notifyDataSetChanged is called.
     */
    public void loadApps() {
      // A fresh list is filled off the UI thread so the list the ListView is showing is never
      // touched while packages are read.
      final ArrayList<AppInfo> loaded = new ArrayList<AppInfo>();

      PackageManager pm = context.getPackageManager();
      List<PackageInfo> packages = AppListUtil.installedPackages(context);
      for (PackageInfo pi : packages) {
        AppInfo app = new AppInfo();
        app.icon = pm.getApplicationIcon(pi.applicationInfo);
        app.label = pm.getApplicationLabel(pi.applicationInfo).toString();
        app.time = "xxx";
        
        String pkgName = pi.packageName;
        // Apps whose package is not listed keep flagged at its default 0, which puts them after
        // every flagged app and hides their badge.
        if (whitelist.contains(pkgName)) {
          app.flagged = 1;
        }
        app.packageName = pkgName;
        loaded.add(app);

        String logMessage = app.label + ":" + pkgName;
        DebugLog.log();
      }
      // Sorting happens before the hand-off so the UI thread only assigns the reference.
      Collections.sort(loaded, comparator);

      ((Activity)context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Assigning and notifying together on the UI thread keeps the count the ListView asks
          // for matching the list it then reads rows from.
          apps = loaded;
          notifyDataSetChanged();          
        }
      });
    }

    @Override
    public int getCount() {
      return apps.size();
    }

    @Override
    public Object getItem(int position) {
      return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are positions, so they change when a reload reorders the list.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (position >= 0 && position < getCount()) {
        View view = convertView;
        if (view == null) {
          view = inflater.inflate(R.layout.kf_app_list_item, parent, false);
          ViewHolder holder = new ViewHolder();
          holder.icon = (ImageView) view.findViewById(R.id.icon);
          holder.name = (TextView) view.findViewById(R.id.name);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.badge = (ImageView) view.findViewById(R.id.app_bad);
          view.setTag(holder);
        }

        // Reused rows already carry their holder from the inflate branch, so the child lookups run
        // once per row view.
        ViewHolder holder = (ViewHolder) view.getTag();
        AppInfo app = (AppInfo) getItem(position);
        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.label);
        holder.time.setText(app.time);
        // Both visibilities are set because a recycled row may still show the badge of the app it
        // held before.
        if (app.flagged == 1) {
          holder.badge.setVisibility(View.VISIBLE);
        } else {
          holder.badge.setVisibility(View.GONE);
        }
        return view;
      }
      return null;
    }

    private final static class ViewHolder {
      ImageView icon;
      TextView name;
      TextView time;
      ImageView badge;
    }
  }
}

/*
 * A two-level location picker built from the locations string array, where each entry holds a
 * region name before a colon and its comma-separated sub-areas after it. Started without a
 * "position" extra it lists region names. Picking a region whose entry ends in a colon returns
 * that name at once; picking any other region relaunches this activity with the region's index so
 * the list shows its sub-areas. The "view_id" extra travels through both levels and is echoed in
 * the result, and FLAG_ACTIVITY_FORWARD_RESULT lets the sub-area level answer the caller that
 * started the first level.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;

public class LocationActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private TextView titleView;
    /**
     * Raw "region:sub1,sub2" entries; itemNames holds the strings the list actually shows.
     */
    String[] locations;
    boolean isTopLevel = false;
    String[] itemNames;
    ListView listView;
    int viewId;
    /**
     * Index into locations of the region whose sub-areas are listed, or -1 at the top level;
     * onItemClick's parameter of the same name shadows it, so that method reads this.position.
     */
    int position = -1;
    ArrowToggleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_location);
        titleView = (TextView) findViewById(R.id.textview_title);

        Intent intent = getIntent();
        boolean isFromEditLocation = intent.getBooleanExtra(
                "minipage_location_title", false);
        if (isFromEditLocation) {
            titleView.setText(getResources().getString(
                    R.string.minipage_location_title));
        } else {
            titleView.setText(getResources().getString(
                    R.string.minipage_hometown_title));
        }

        // Each entry has the form "region:sub1,sub2,..."
        locations = getResources().getStringArray(R.array.locations);
        position = intent.getIntExtra("position", -1);
        viewId = intent.getIntExtra("view_id", -1);
        String backText = intent.getStringExtra("back_text");
        if (position >= 0) {
            isTopLevel = false;
            String location = locations[position];

            // Takes everything after the first colon, so "R: a, b" yields " a, b", which the split
            // and trim turn into ["a", "b"].
            String items = location.substring(location.indexOf(":") + 1);
            itemNames = items.split(",");
            for (int i = 0; i < itemNames.length; i++) {
                itemNames[i] = itemNames[i].trim();
            }

        } else {
            isTopLevel = true;

            itemNames = new String[locations.length];
            for (int i = 0; i < locations.length; i++) {
                // substring(0, -1) throws when an entry has no colon, so every entry in the array
                // must contain one.
                itemNames[i] = locations[i].substring(0, locations[i]
                        .indexOf(":"));
            }
        }
        adapter = new ArrowToggleAdapter(this, R.layout.location_item,
                R.id.location, itemNames, isTopLevel);
        listView = (ListView) findViewById(R.id.location_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ((Button) findViewById(R.id.back)).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // At the top level itemNames was built one-to-one from locations, so the clicked row index
        // is also the index into locations.
        if (isTopLevel) {
            if (!TextUtils.isEmpty(locations[position])) {
                String location = locations[position];
                String backText = location.substring(0, location.indexOf(":"));
                // A trailing colon means the region has no sub-areas, so its name alone is the
                // result.
                if (locations[position].endsWith(":")) {
                    Intent intent = new Intent();
                    intent.putExtra("view_id", viewId);
                    intent.putExtra("text", backText);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, LocationActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("view_id", viewId);
                    intent.putExtra("back_text", backText);
                    // With the default launch mode, CLEAR_TOP finishes this instance and replaces
                    // it rather than stacking a second picker, and FORWARD_RESULT hands the
                    // caller's pending result request to the new instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                }

            }
        } else {
            String partLocation = locations[this.position];

            String backText2 = "";
            if (partLocation.contains(":")) {
                backText2 = partLocation
                        .substring(0, partLocation.indexOf(":"));
            } else {
                backText2 = partLocation;
            }
            // Every region but the last in the array is prefixed to the sub-area: for "R:x,y" not
            // in last place, tapping "y" returns "R y"; for the last entry only "y" is returned.
            if (this.position != locations.length - 1) {
                backText2 += " " + itemNames[position];
            } else {
                backText2 = itemNames[position];
            }

            view.findViewById(R.id.location);

            Intent intent = new Intent();
            intent.putExtra("view_id", viewId);
            intent.putExtra("text", backText2);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            onBack();
            break;
        default:
            break;
        }
    }

    /**
     * At the top level the pick is cancelled; at the sub-area level a relaunch with only view_id
     * (no position) shows the region list again, and the forwarded result request stays with it.
     */
    public void onBack() {
        if (isTopLevel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            Intent intent = new Intent(this, LocationActivity.class);
            intent.putExtra("view_id", viewId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        }

    }

    /**
     * The hardware back key takes the same path, so from the sub-area list it returns to the
     * regions instead of closing.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }
}

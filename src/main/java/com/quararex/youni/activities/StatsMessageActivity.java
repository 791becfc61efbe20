/*
 * Hosts one of four statistics fragments in the content area, chosen by the "flag" intent extra.
 * 0, a missing extra or a non-numeric string selects StatsRemindFragment; 1 selects StatsFragment
 * built from the intent, 2 selects StatsDetailFragment and 3 selects StatFragment; any other
 * number shows nothing. Each case first looks up its fragment by class simple name and adds it
 * only when absent, so after recreation the restored fragment is reused.
 */
package com.quararex.youni.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.quararex.youni.modules.stat.StatFragment;
import com.quararex.youni.modules.stat.StatsDetailFragment;
import com.quararex.youni.modules.stat.StatsFragment;
import com.quararex.youni.modules.stat.StatsRemindFragment;

public class StatsMessageActivity extends FragmentActivity {

    public static int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers may store flag as an int or as a String; a String extra makes getIntExtra return
        // the default 0, so 0 triggers a second read as String.
        int type = getIntent().getIntExtra("flag", 0);
        if (type == 0) {
            String flag = getIntent().getStringExtra("flag");
            if (flag != null && !"".equals(flag)) {
                try {
                    // For example "2" gives 2, while "x" throws and falls back to 0.
                    type = Integer.parseInt(flag);
                } catch (NumberFormatException nfe) {
                    type = 0;
                }
            }
        }

        switch (type) {
            case 0: {
                StatsRemindFragment statsRemindFragment = (StatsRemindFragment) getSupportFragmentManager().findFragmentByTag(StatsRemindFragment.class.getSimpleName());
                if (statsRemindFragment == null) {
                    statsRemindFragment = StatsRemindFragment.newInstance();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, statsRemindFragment, StatsRemindFragment.class.getSimpleName());
                    ft.commit();
                }
            }
                break;
            case 1: {
                StatsFragment statsFragment = (StatsFragment) getSupportFragmentManager().findFragmentByTag(StatsFragment.class.getSimpleName());
                if (statsFragment == null) {
                    // Only this case passes the launching intent to the fragment's factory.
                    statsFragment = StatsFragment.newInstance(getIntent());
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, statsFragment, StatsFragment.class.getSimpleName());
                    ft.commit();
                }
            }
                break;

            case 2: {
                StatsDetailFragment statsDetailFragment = (StatsDetailFragment) getSupportFragmentManager().findFragmentByTag(StatsDetailFragment.class.getSimpleName());
                if (statsDetailFragment == null) {
                    statsDetailFragment = StatsDetailFragment.newInstance();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, statsDetailFragment, StatsDetailFragment.class.getSimpleName());
                    ft.commit();
                }

            }
                break;
            case 3: {
                StatFragment statFragment = (StatFragment) getSupportFragmentManager().findFragmentByTag(StatFragment.class.getSimpleName());
                if (statFragment == null) {
                    statFragment = StatFragment.newInstance();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(android.R.id.content, statFragment, StatFragment.class.getSimpleName());
                    ft.commit();
                }
            }
                break;
            // Other values leave the activity with no content.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Hosts EditRewardFragment for editing the reward of a WineResource passed as the "wineResource"
 * extra. onCreate derives the fragment's arguments from that resource, onActivityResult passes a
 * password result to the fragment for submission, and the back key is routed to the fragment.
 */
package com.quararex.youni.wine.modules.trade.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.quararex.youni.wine.model.WineResource;

public class EditRewardActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so the caller sees a cancel unless a later step sets
        // another result.
        setResult(Activity.RESULT_CANCELED);
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag("edit_reward_fragment");
        // When the activity is recreated the tagged fragment already exists, so it is not added a
        // second time.
        if (fragment == null) {
            Bundle args = new Bundle();
            WineResource r = (WineResource) getIntent().getSerializableExtra("wineResource");
            if (r == null) {
                finish();
                return;
            }
            // The "rewardsRandom" argument receives the value of isPriceTypeFixed() unchanged.
            args.putBoolean("rewardsRandom", r.isPriceTypeFixed());
            args.putString("mResourceId", r.resourceId);
            args.putString("mForwardRewardTotal", r.totalPrice + "");
            args.putString("mForwardRewardPer", r.perForwardPrice + "");
            args.putString("mForwardRewardRest", r.restPrice + "");
            // Remaining share in whole percent, e.g. restPrice 30 of totalPrice 120 gives 3000 /
            // 120 = 25.
            args.putInt("percent", (int) (r.restPrice * 100.0F / r.totalPrice));
            // Remaining forward count, e.g. restPrice 30 at perForwardPrice 10 gives 3.
            args.putInt("reward_times", (int) (r.restPrice / r.perForwardPrice));

            fm.beginTransaction().add(android.R.id.content, EditRewardFragment.newInstance(args), "edit_reward_fragment").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only request 102 with an OK result submits the password, and it returns without
            // calling super; other OK results fall through to super.
            if (requestCode == 102) {
                final String password = data.getStringExtra("password");
                final EditRewardFragment fragment = (EditRewardFragment) getSupportFragmentManager().findFragmentByTag("edit_reward_fragment");
                if (fragment != null) {
                    fragment.submitReward(password);
                }

                return;
            }

        } else {
            // Any non-OK result, whatever the request code, dismisses the fragment's progress.
            EditRewardFragment fragment;
            fragment = (EditRewardFragment) getSupportFragmentManager().findFragmentByTag("edit_reward_fragment");
            if (fragment != null) {
                fragment.dismissProgress();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Fragment f = getSupportFragmentManager().findFragmentByTag("edit_reward_fragment");
            if (f != null) {
                ((EditRewardFragment) f).handleBack();
            }
            // Back is always consumed here, so when the fragment is missing the key does nothing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}

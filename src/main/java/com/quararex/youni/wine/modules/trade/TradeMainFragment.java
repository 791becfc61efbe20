/*
 * Hosts the trade timeline in R.id.trade_content and acts as its TimelineHost, handing it the
 * background, overlay and animated image views. onActivityCreated targets the
 * TradeTimelineFragment tag. It reuses a fragment already registered under that tag or adds a new
 * one, hides whatever fragment was current and records the new current one. It then registers
 * itself as the timeline's listener. The view getters look their views up lazily from rootView, so
 * onCreateView must have run first.
 */
package com.quararex.youni.wine.modules.trade;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.modules.transaction.PurchaseFragment;
import com.quararex.qp.modules.transaction.TransMySalesFragment;
import com.quararex.youni.R;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;

/**
 * 交易主页 Fragment
 */
public class TradeMainFragment extends WineBaseFragment implements View.OnClickListener,
WineTimelineBaseFragment.TimelineHost {

    TradeTimelineFragment timelineFragment;

    TransMySalesFragment mySalesFragment;

    PurchaseFragment purchaseFragment;

    Fragment currentFragment;

    View rootView,blackView;

    AnimatedImageView animatedImageView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The full class name serves as the fragment manager tag, so a restored fragment can be
        // found again by it.
        String tag = TradeTimelineFragment.class.getName();

        // The transaction is skipped when the timeline is already current; currentFragment is null
        // on first creation, so the block runs then.
        if (currentFragment == null || !currentFragment.getClass().getName().equals(tag)) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // After recreation the manager already holds the fragment under this tag, so it is
            // shown rather than added a second time.
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment == null) {
                if (TradeTimelineFragment.class.getName().equals(tag)) {
                    timelineFragment = new TradeTimelineFragment();
                    transaction.add(R.id.trade_content, timelineFragment, tag);
                    fragment = timelineFragment;
                } else if (TransMySalesFragment.class.getName().equals(tag)) {
                    mySalesFragment = new TransMySalesFragment();
                    transaction.add(R.id.trade_content, mySalesFragment, tag);
                    fragment = mySalesFragment;
                } else if (PurchaseFragment.class.getName().equals(tag)) {
                    purchaseFragment = new PurchaseFragment();
                    transaction.add(R.id.trade_content, purchaseFragment, tag);
                    fragment = purchaseFragment;
                }
            } else {
                // A found sales or purchase fragment reloads its list as it is shown again.
                transaction.show(fragment);
                if (fragment instanceof TransMySalesFragment) {
                    ((TransMySalesFragment) fragment).refreshList();
                } else if (fragment instanceof PurchaseFragment) {
                    ((PurchaseFragment) fragment).refresh();
                }
            }

            // A fragment found by tag leaves the field null, so it is filled in here; the listener
            // call at the end depends on it.
            if (TradeTimelineFragment.class.getName().equals(tag) && timelineFragment == null) {
                timelineFragment = (TradeTimelineFragment) fragment;
            }

            if (fragment != null) {
                if (currentFragment != null) {
                    // Hiding the previous fragment keeps only one fragment visible in the shared
                    // container.
                    transaction.hide(currentFragment);
                }
                currentFragment = fragment;
            }
            transaction.commit();
        }

        // Runs even when the transaction was skipped, relying on timelineFragment having been set
        // by an earlier pass.
        timelineFragment.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that the host getters can find their views later.
        rootView = inflater.inflate(R.layout.wine_fragment_trade_main, container , false);
        return rootView;
    }

    @Override
    public final View getBackgroundView() {
        return rootView;
    }

    @Override
    public final View getOverlayView() {
        // Looked up on the first call and reused on later calls.
        if(blackView == null){
            blackView = rootView.findViewById(R.id.black);
        }
        return blackView;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public final AnimatedImageView getImageView() {
        if(animatedImageView == null){
            animatedImageView = (AnimatedImageView)rootView.findViewById(R.id.animated_image);
        }
        return animatedImageView;
    }
}

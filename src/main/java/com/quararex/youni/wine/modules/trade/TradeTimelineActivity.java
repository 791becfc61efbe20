/*
 * Opens one of three trade tabs: the trade timeline, the user's sales list or the purchase list.
 * The "tag" intent extra picks the tab by fragment class name, and the sales list is the default.
 * The chosen fragment is added to R.id.content, or the one the fragment manager already holds is
 * shown and refreshed. The previous current fragment is hidden, the camera button is visible only
 * with the timeline, and the sales and purchase tabs set their own title text. The activity also
 * serves as TimelineHost, looking up the background, overlay and animated image views lazily.
 * Title taps scroll the current list to the top or collapse it, and the camera button opens
 * recording in sale mode.
 */
package com.quararex.youni.wine.modules.trade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.qp.modules.transaction.PurchaseFragment;
import com.quararex.qp.modules.transaction.TransMySalesFragment;
import com.quararex.youni.R;
import com.quararex.youni.wine.activity.WineRecordingActivity;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;

/**
 * 交易频道
 */
public class TradeTimelineActivity extends FragmentActivity implements View.OnClickListener,
WineTimelineBaseFragment.TimelineHost {

    TradeTimelineFragment timelineFragment;

    TransMySalesFragment mySalesFragment;

    PurchaseFragment purchaseFragment;

    Fragment currentFragment;

    View rootView,blackView;
    TextView categoryText;
    ImageView arrowImage;
    AnimatedImageView animatedImageView;
    private ImageView cameraButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wine_trade_activity);
        findViewById(R.id.root_title_category);
        Intent intent = getIntent();
        // The sales list is the default tab when the intent has no "tag" extra; a passed value
        // must be one of the three fragment class names.
        String tag = TransMySalesFragment.class.getName();
        if(intent !=null){
            // keep the default tab when no "tag" extra was passed
            String extraTag = intent.getStringExtra("tag");
            if (extraTag != null) {
                tag = extraTag;
            }
        }
        categoryText = (TextView)findViewById(R.id.text_category);
        findViewById(R.id.btn_back).setOnClickListener(this);
        // The camera button is bound before the tab logic below because setCameraButtonVisible
        // ignores a null button.
        cameraButton = (ImageView)findViewById(R.id.btn_camera_sale);
        cameraButton.setOnClickListener(this);

        // currentFragment is null on a new activity instance, so this block runs on every
        // onCreate.
        if (currentFragment == null || !currentFragment.getClass().getName().equals(tag)) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // After recreation the manager restores the tab under its tag, so the else branch
            // shows and refreshes it instead of adding another copy.
            Fragment fragment = manager.findFragmentByTag(tag);
            // A tag matching none of the three classes adds nothing: fragment stays null,
            // currentFragment is not set, the camera button keeps its layout visibility, and an
            // empty transaction is committed.
            if (fragment == null) {
                if (TradeTimelineFragment.class.getName().equals(tag)) {
                    timelineFragment = new TradeTimelineFragment();
                    transaction.add(R.id.content, timelineFragment, tag);
                    fragment = timelineFragment;

                    // The camera button is shown only for the timeline tab; an existing fragment
                    // found by tag sets it the same way.
                    setCameraButtonVisible(true);
                } else if (TransMySalesFragment.class.getName().equals(tag)) {
                    mySalesFragment = new TransMySalesFragment();
                    transaction.add(R.id.content, mySalesFragment, tag);
                    fragment = mySalesFragment;

                    setCameraButtonVisible(false);
                } else if (PurchaseFragment.class.getName().equals(tag)) {
                    purchaseFragment = new PurchaseFragment();
                    transaction.add(R.id.content, purchaseFragment, tag);
                    fragment = purchaseFragment;

                    setCameraButtonVisible(false);
                }
            } else {
                transaction.show(fragment);
                // Here the button visibility follows the type of the found fragment rather than
                // the tag string.
                setCameraButtonVisible(fragment instanceof TradeTimelineFragment);
                if (fragment instanceof TransMySalesFragment) {
                    ((TransMySalesFragment) fragment).refreshList();
                } else if (fragment instanceof PurchaseFragment) {
                    ((PurchaseFragment) fragment).refresh();
                }
            }

            // Fills timelineFragment when the timeline came from the manager rather than being
            // created here.
            if (TradeTimelineFragment.class.getName().equals(tag) && timelineFragment == null) {
                timelineFragment = (TradeTimelineFragment) fragment;
            }

            if (fragment != null) {
                if (currentFragment != null) {
                    // Hiding the previous fragment leaves a single visible fragment in
                    // R.id.content.
                    transaction.hide(currentFragment);
                }
                currentFragment = fragment;
            }
            transaction.commit();
        }
        // For example, a "tag" holding PurchaseFragment's class name adds the purchase list, hides
        // the camera button and sets the title to trade_my_buy; the timeline tab keeps the
        // layout's own title text.
        if(tag.equals(TransMySalesFragment.class.getName())){
            categoryText.setText(R.string.trade_my_sold);
        }else if(tag.equals(PurchaseFragment.class.getName())){
            categoryText.setText(R.string.trade_my_buy);
        }
        // Title taps go to onClick, where they act on whichever tab is current.
        findViewById(R.id.title).setOnClickListener(this);
    }

    @Override
    public final View getBackgroundView() {
        // Looked up on the first call and reused afterwards.
        if(rootView == null){
            rootView = findViewById(R.id.root);
        }
        return rootView;
    }

    @Override
    public final View getOverlayView() {
        if(blackView == null){
            blackView = findViewById(R.id.black);
        }
        return blackView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * true makes the button visible, and false sets GONE so it takes no layout space; a null
     * button is left alone.
     */
    private void setCameraButtonVisible(boolean anim){
        if(cameraButton !=null){
            if(anim){
                cameraButton.setVisibility(View.VISIBLE);
            }else{
                cameraButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.title:
                // The sales tab scrolls back to the top and the purchase tab collapses its top
                // area; the timeline tab ignores the tap.
                if (currentFragment instanceof TransMySalesFragment) {
                    ((TransMySalesFragment) currentFragment).scrollToTop();
                } else if (currentFragment instanceof PurchaseFragment) {
                    ((PurchaseFragment) currentFragment).collapseTop();
                }
                break;
            case R.id.root_title_category:
                if (arrowImage != null) {
                    Animation anim;
                    if ((Boolean) arrowImage.getTag()) {
                        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wine_arrow_rotate_up);
                        arrowImage.setTag(false);
                    } else {
                        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wine_arrow_rotate_down);
                        arrowImage.setTag(true);
                    }
                    arrowImage.startAnimation(anim);
                }

                break;
            case R.id.btn_camera_sale:
                // Opens recording with "is_sale" set to true.
                Intent intent = new Intent(this, WineRecordingActivity.class);
                intent.putExtra("is_sale", true);
                startActivity(intent);
                break;
        }
    }
    @Override
    public final AnimatedImageView getImageView() {
        // Looked up on the first call and reused afterwards.
        if(animatedImageView == null){
            animatedImageView = (AnimatedImageView) findViewById(R.id.animated_image);
        }
        return animatedImageView;
    }
}

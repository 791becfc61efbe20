/*
 * Hosts FacePayView and switches between pay and receipt modes. The view's onShow callback puts
 * PayFragment into the content container and onHide puts ReceiptFragment there; each reuses a
 * fragment found by its tag, attaching it again instead of creating a new one. The title bar
 * changes with the mode. Back detaches whichever fragment is held, restores the neutral title and,
 * 300 ms later, calls settleMiddle on the view. Only the view's state integer is saved, and on
 * restore states 1 and 2 reapply pay or receipt mode.
 */
package com.quararex.qp.facepay.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.qp.facepay.view.FacePayView;
import com.quararex.youni.R;

public class FacePayActivity extends FragmentActivity implements View.OnClickListener, FacePayView.PayStateListener {

    /**
     * Set when its mode is entered and cleared by onBack; onBack and the add button check these
     * fields to decide what to do.
     */
    private PayFragment payFragment;
    private ReceiptFragment receiptFragment;
    private FacePayView facePayView;
    private TextView titleView;
    private ImageView backButton;
    private View addButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_activity_facepay);
        
        titleView = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        addButton = findViewById(R.id.addBtn);
        addButton.setOnClickListener(this);
        
        facePayView = (FacePayView) findViewById(R.id.facePayView);
        facePayView.setStateListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Animators run only while the activity is resumed; onPause stops them again.
        facePayView.startAnimators();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        facePayView.stopAnimators();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (facePayView != null) {
            // Stops any fling still running when the activity is destroyed.
            facePayView.cancelFling();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.addBtn:
            // The add click goes to PayFragment only in pay mode; when the field is null the click
            // is dropped.
            if (payFragment != null) {
                payFragment.onClick(v);
            }
            break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragments are not saved here; on restore they are found again by tag through the
        // fragment manager.
        outState.putInt("facepaymode", facePayView.getState());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, and 0 reapplies neither mode.
            int state = savedInstanceState.getInt("facepaymode");
            facePayView.setState(state);
            if (state == 1) {
                // Looked up by the same tag onShow uses, so the restored fragment is held and
                // onBack can detach it.
                payFragment = (PayFragment) getSupportFragmentManager().findFragmentByTag("pay");
                showPayMode();
            } else if (state == 2) {
                receiptFragment = (ReceiptFragment) getSupportFragmentManager().findFragmentByTag("receipt");
                showReceiptMode();
            }
        }
    }
    
    @Override
    public final void onShow() {
        // No transaction is started while the activity is finishing.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            PayFragment payer = (PayFragment)fm.findFragmentByTag("pay");
            // The first entry adds a new fragment under "pay"; later entries attach again the
            // instance that onBack detached.
            if (payer == null) {
                payer = new PayFragment();
                ft.add(R.id.content, payer, "pay");
            } else {
                ft.attach(payer);
            }
            // commitAllowingStateLoss lets this run after the state has been saved, but then the
            // change may not survive recreation.
            ft.commitAllowingStateLoss();
            payFragment = payer;
            showPayMode();
        }
    }
    
    @Override
    public final void onHide() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ReceiptFragment receipter = (ReceiptFragment)fm.findFragmentByTag("receipt");
            if (receipter == null) {
                receipter = new ReceiptFragment();
                ft.add(R.id.content, receipter, "receipt");
            } else {
                ft.attach(receipter);
            }
            ft.commitAllowingStateLoss();
            receiptFragment = receipter;
            showReceiptMode();
        }
    }
    
    private void showPayMode() {
        // Pay mode switches to a white title and back icon and shows the add button; onBack's pay
        // branch reverses each of these.
        backButton.setImageResource(R.drawable.wine_selector_title_back);
        titleView.setText(R.string.facepay_pay_title);
        titleView.setTextColor(0xffffffff);
        addButton.setVisibility(View.VISIBLE);
        animateTitle();
    }
    
    private void showReceiptMode() {
        // Receipt mode changes only the title text, so onBack's receipt branch restores only the
        // text.
        titleView.setText(R.string.facepay_receipt_title);
        animateTitle();
    }
    
    private void animateTitle() {
        // Fades in the whole title container whenever the title changes.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        View v = findViewById(R.id.root_title);
        v.startAnimation(anim);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when a mode was dismissed; otherwise the default back handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private boolean onBack() {
        // Pay mode is checked first, so if both fields are set, one press leaves pay mode and a
        // second press leaves receipt mode.
        if (payFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.detach(payFragment);
            ft.commitAllowingStateLoss();
            
            // Clearing the field makes the next Back reach the receipt check or the default
            // handling, and it makes add clicks do nothing.
            payFragment = null;
            
            backButton.setImageResource(R.drawable.btn_back);
            titleView.setText(R.string.facepay_title);
            titleView.setTextColor(0xFF333333);
            addButton.setVisibility(View.GONE);
            animateTitle();
            
            // Posted through the view, so settleMiddle runs on the UI thread 300 ms after the
            // detach has been committed.
            facePayView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    facePayView.settleMiddle();
                }
            }, 300);
            return true;
        } else if (receiptFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.detach(receiptFragment);
            ft.commitAllowingStateLoss();
            
            receiptFragment = null;
            
            titleView.setText(R.string.facepay_title);
            animateTitle();
            
            facePayView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    facePayView.settleMiddle();
                }
            }, 300);
            return true;
        }
        return false;
    }
}

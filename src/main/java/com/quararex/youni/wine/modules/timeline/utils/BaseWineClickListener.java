/*
 * Gates a click behind a nickname check. When PersonInfoManager reports no nickname, a
 * WineUserProfileDialog is shown through the fragment's manager and the click ends there.
 * Otherwise the subclass's onAction runs. Colors are read once from app resources when the class
 * loads, and subclasses share them. The fragment is held only weakly.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.content.res.ColorStateList;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineUserProfileDialog;

import java.lang.ref.WeakReference;

/**
 * 未设置昵称时弹出昵称设置对话框，否则执行点击动作
 * 
 */
public abstract class BaseWineClickListener implements View.OnClickListener {
    /**
     * Read at class initialization through AppContext.getInstance(), so that instance must exist
     * before this class is first touched.
     */
    protected static int highlightColor = AppContext.getInstance().getResources()
            .getColor(R.color.color_wine_timeline_highlight);
    protected static ColorStateList opTextColors = AppContext.getInstance().getResources()
            .getColorStateList(R.color.wine_selector_timeline_op_text);
    
    protected static int disabledColor = AppContext.getInstance().getResources()
            .getColor(R.color.color_wine_timeline_disable);
    protected static int moneyColor = AppContext.getInstance().getResources()
            .getColor(R.color.color_wine_timeline_money);
    /**
     * A weak reference keeps the listener from holding the fragment alive, so get() can return
     * null once the fragment is collected.
     */
    protected WeakReference<WineBaseFragment> fragmentRef;
    public BaseWineClickListener(WineBaseFragment fragment) {
        fragmentRef = new WeakReference<WineBaseFragment>(fragment);
    }

    /**
     * Returns null both when no reference was stored and when the fragment has been collected, so
     * callers must check the result.
     */
    protected final WineBaseFragment getFragment() {
        if (fragmentRef != null) {
            return fragmentRef.get();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Without a nickname, onAction is skipped even when the fragment is gone and no dialog can
        // be shown.
        if (!PersonInfoManager.hasNickName()) {
            // 跳转到设置昵称Dialog
            if (fragmentRef != null && fragmentRef.get() != null) {
                WineUserProfileDialog dialog = new WineUserProfileDialog();
                dialog.show(fragmentRef.get().getFragmentManager(), WineUserProfileDialog.class.getName());
            }
            return;
        }
        
        // Reached only when a nickname exists.
        onAction(v);
    }

    protected abstract void onAction(View view);
}

/*
 * An abstract Fragment base that holds the host activity as a context between onAttach and
 * onDetach, and offers a canGoBack hook that defaults to false.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class WineBaseFragment extends Fragment {
    /**
     * Null before attach and after detach, so check it before use.
     */
    public Context attachedContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachedContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedContext = null;
    }

    /**
     * Subclasses may override this to return true.
     */
    public boolean canGoBack() {
        return false;
    }
}

/*
 * Shows a one-time guide over the activity's content and records in the UI preferences once the
 * user has confirmed it. Callers check shouldShowGuide, which reads the same preference flag, and
 * then call show() with a listener. Confirming sets the flag, notifies the listener and pops the
 * fragment off the back stack that show() pushed it onto.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;

public class QpPressPayGuideFragment extends BaseFragment implements View.OnClickListener {

    public interface PayGuideListener {
        void onConfirmed();
    }

    /**
     * Set only by show(), so an instance the system recreates has no listener; onClick checks for
     * null before calling it.
     */
    private PayGuideListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qp_fragment_press_pay_guide, container, false);
        view.findViewById(R.id.sureBtn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.sureBtn) {
            // commit() writes synchronously, so a shouldShowGuide call made from the listener
            // already sees the flag as set and returns false.
            ActivityStack.getUiPreferences(getActivity()).edit()
                .putBoolean("showed_qp_press_pay_guide", true).commit();
            if(listener != null) {
                listener.onConfirmed();
            }
            getFragmentManager().popBackStack();
        }
    }

    public static boolean shouldShowGuide(Context context) {
        return !ActivityStack.getUiPreferences(context).getBoolean("showed_qp_press_pay_guide", false);
    }

    public static void show(FragmentActivity activity, PayGuideListener listener) {
        QpPressPayGuideFragment fragment = new QpPressPayGuideFragment();
        fragment.listener = listener;
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        // The guide is added over android.R.id.content and put on the back stack, so Back or
        // popBackStack removes only the guide and leaves the screen under it in place.
        t.add(android.R.id.content, fragment);
        t.addToBackStack(null);
        t.commit();
    }

}

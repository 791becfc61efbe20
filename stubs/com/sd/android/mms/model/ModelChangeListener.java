// Stand-in for the MMS model library's change listener; the original library is not served.
package com.sd.android.mms.model;

public interface ModelChangeListener {
    void onModelChanged(Model model, boolean dataChanged);
}

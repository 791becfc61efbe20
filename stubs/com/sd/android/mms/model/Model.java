// Stand-in for the MMS model library's base model (an AOSP-style Model that tells its listeners of
// changes); the original library is not served by any registry.
package com.sd.android.mms.model;

import java.util.ArrayList;

public class Model {
    protected final ArrayList<ModelChangeListener> listeners = new ArrayList<ModelChangeListener>();

    public void addChangeListener(ModelChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ModelChangeListener listener) {
        listeners.remove(listener);
    }

    protected void notifyModelChanged(boolean dataChanged) {
        for (ModelChangeListener listener : new ArrayList<ModelChangeListener>(listeners)) {
            listener.onModelChanged(this, dataChanged);
        }
    }
}

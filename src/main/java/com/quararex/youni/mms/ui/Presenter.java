/*
 * Base class for presenters that draw a Model into a SizedView. The constructor records the
 * context, view and model, takes a snapshot of the view's size, and registers itself to hear the
 * model's changes.
 */
package com.quararex.youni.mms.ui;

import android.content.Context;

import com.sd.android.mms.model.Model;
import com.sd.android.mms.model.ModelChangeListener;

public abstract class Presenter implements ModelChangeListener
{
    protected final Context context;
    protected SizedView view;
    protected Model model;
    protected final int viewWidth;
    protected final int viewHeight;

    public Presenter(Context context, SizedView view, Model model) {
        this.context = context;
        this.view = view;
        // Width and height are read once here. setView swaps the view but keeps the sizes taken
        // from the first one.
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        this.model = model;
        // Registration comes after every field is set, and it needs a non-null model.
        this.model.addChangeListener(this);
    }

    /**
     * Subclasses draw the current model into the current view here.
     */
    abstract public void updateView();

    public void setView(SizedView view)
    {
        this.view = view;
    }

    public Model getModel()
    {
        return model;
    }
}

package com.quararex.youni.mms.ui;

import android.content.Context;

import com.sd.android.mms.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class PresenterFactory {

    /**
     * A name without a dot is resolved in this package, so "X" becomes com.quararex.youni.mms.ui.X.
     * Returns null when the class or its (Context, SizedView, Model) constructor cannot be found
     * or invoked.
     */
    static public Presenter createPresenter(String className, Context context,
            SizedView view, Model model) {
        try {
            Class<?> presenterClass = Class
                    .forName(className.indexOf(".") == -1 ? "com.quararex.youni.mms.ui."
                            + className
                            : className);
            Constructor<?> ctor = presenterClass.getConstructor(Context.class,
                    SizedView.class, Model.class);
            return (Presenter) ctor.newInstance(new Object[] { context, view,
                    model });
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }

        return null;

    }
}

/*
 * Switches among a fixed array of fragment classes inside one container by hiding the current
 * fragment and then showing or adding the chosen one, so each fragment is built on first selection
 * and reused afterwards. The fragments array runs parallel to the classes array, and currentIndex
 * is -1 until the first selectTab. Fragments that implement MainActivityState.LifecycleListener
 * are told when their tab is shown or hidden. detachOthers drops every cached fragment except the
 * current one.
 */
package com.quararex.youni.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.quararex.youni.R;

public final class MainTabManager {
    int currentIndex = -1;
    private FragmentManager fragmentManager;
    private int containerId;
    private Class<?>[] fragmentClasses;
    Fragment fragments[];

    public MainTabManager(FragmentManager fm, int id, Class<?>[] classes) {
        fragmentClasses = classes;
        fragments = new Fragment[fragmentClasses.length];
        fragmentManager = fm;
        containerId = id;
    }

    public final void selectTab(int index) {
        // The first selection has nothing to hide, so the fragment is created and added with its
        // class name as the tag; commitAllowingStateLoss lets this run even after state is saved.
        if (currentIndex == -1) {
            createFragment(index);
            fragmentManager
                    .beginTransaction()
                    .add(containerId, fragments[index],
                            fragmentClasses[index].getName())
                    .commitAllowingStateLoss();
        } else {

            Fragment newFragment = fragments[index];

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(fragments[currentIndex]);

            if (newFragment != null) {
                // use old fragment
                ft.show(newFragment);
                // onTabShown is called only for a reused fragment; a newly created fragment gets
                // no onTabShown call.
                if (newFragment instanceof MainActivityState.LifecycleListener) {
                    ((MainActivityState.LifecycleListener) newFragment).onTabShown();
                }
            } else {
                // Otherwise, create new fragment
                newFragment = createFragment(index);
                ft.add(containerId, newFragment, fragmentClasses[index]
                        .getName());
            }
            ft.commitAllowingStateLoss();
        }

        // On each selection, every cached listener other than the selected tab gets onTabHidden,
        // including fragments that were already hidden, so a listener may receive it several times
        // in a row.
        for (int i = 0; i < fragmentClasses.length; ++i) {
            if (fragments[i] != null
                    && fragments[i] instanceof MainActivityState.LifecycleListener
                    && i != index) {
                ((MainActivityState.LifecycleListener) fragments[i]).onTabHidden();
            }
        }
        currentIndex = index;
    }

    private Fragment createFragment(int index) {
        Fragment newFragment = null;
        try {
            // newInstance needs an accessible no-argument constructor; if it fails, the stack
            // trace is printed, the slot stays empty and null is returned.
            newFragment = (Fragment) fragmentClasses[index].newInstance();
            fragments[index] = newFragment;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return newFragment;
    }

    public final Fragment getCurrentFragment() {
        return fragments[currentIndex];
    }

    /**
     * Clears the slots of removed tabs so selectTab builds them again. The plain commit throws
     * IllegalStateException if called after state is saved.
     */
    public final void detachOthers() {
        boolean needCommit = false;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentClasses.length; ++i) {
            if (i != currentIndex && fragments[i] != null) {
                ft.remove(fragments[i]);
                needCommit = true;
                fragments[i] = null;
            }
        }
        if (needCommit) ft.commit();
    }
}

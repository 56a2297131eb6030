/*
 * Wraps one Fragment so it can be attached to, or removed from, a container through PageManager.
 * Subclasses assign the public fragment field.
 */
package com.rennorel.android.biz.course.component;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rennorel.android.core.PageManager;

public class BaseComponent implements IComponent {

    public Fragment fragment;

    @Override
    public void add(FragmentManager fragmentManager, int containerID) {
        PageManager.addFragment(fragment, fragmentManager, containerID);
    }

    /**
     * Hosts the component inside another fragment's child manager, and does nothing when that host
     * is null or not yet added.
     */
    public void add(Fragment fragment, int containerID) {
        if (fragment == null) {
            return;
        }
        if (fragment.isAdded()) {
            add(fragment.getChildFragmentManager(), containerID);
        }
    }

    public void remove(FragmentManager fragmentManager) {
        PageManager.removeFragment(fragment, fragmentManager);
    }

    public Fragment getFragment() {
        return fragment;
    }
}

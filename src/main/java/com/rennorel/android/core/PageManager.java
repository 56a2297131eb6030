/*
 * Adds, removes or replaces fragments in single-step transactions; each call does nothing when the
 * fragment or the manager is null.
 */
package com.rennorel.android.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class PageManager {

    public static void addFragment(Fragment fragment, FragmentManager fragmentManager, int containerId) {
        // An already added fragment is skipped because adding it a second time throws.
        if (fragment == null || fragmentManager == null || fragment.isAdded()) {
            return;
        }
        // commitAllowingStateLoss lets the change run even after the activity state is saved, but
        // the change may be lost if that state is restored.
        fragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
    }

    public static void removeFragment(Fragment fragment, FragmentManager fragmentManager) {
        if (fragment == null || fragmentManager == null) {
            return;
        }
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the fragment in the container in place of what is there.
     */
    public static void showFragment(Fragment fragment, FragmentManager fragmentManager, int containerId) {
        if (fragment == null || fragmentManager == null) {
            return;
        }
        fragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }
}

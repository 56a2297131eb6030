/*
 * Picks the fragment this component shows: JustDancePortraitIconFragment with the VIP flag when
 * isPortrait is true, otherwise JustDanceIconFragment, which the no-argument constructor also
 * uses.
 */
package com.rennorel.android.biz.course.component.justdance;

import com.rennorel.android.biz.course.component.BaseComponent;

public class JustDanceIconComponent extends BaseComponent {

    public JustDanceIconComponent() {
        fragment = new JustDanceIconFragment();
    }

    public JustDanceIconComponent(boolean isPortrait, boolean isVip) {
        if (isPortrait) {
            fragment = new JustDancePortraitIconFragment(isVip);
        } else {
            fragment = new JustDanceIconFragment();
        }
    }

}

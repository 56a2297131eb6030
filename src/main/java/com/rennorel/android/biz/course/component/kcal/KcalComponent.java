/*
 * Wraps a calorie fragment picked by course type: TYPE_YSJD gets YSJDKcalFragment, while every
 * other type and the no-argument constructor get a plain KcalFragment, stored in the inherited
 * fragment field.
 */
package com.rennorel.android.biz.course.component.kcal;

import com.rennorel.android.biz.course.component.BaseComponent;

public class KcalComponent extends BaseComponent {

    public static final int TYPE_DISCIPLINE = 0;
    public static final int TYPE_ACCOMPANY = 1;
    public static final int TYPE_YSJD = 2;
    public static final int TYPE_YSXJ = 3;
    public static final int TYPE_YSLN = 4;

    public KcalComponent(int type) {

        switch (type) {
            case TYPE_YSJD:
                fragment = new YSJDKcalFragment();
                break;

            default:
                fragment = new KcalFragment();
        }
    }

    public KcalComponent() {
        fragment = new KcalFragment();
    }
}

/*
 * Wraps a JustDanceReportPageInfoFragment in a component, so a page can add it by container and
 * push report data through it.
 */
package com.rennorel.android.biz.course.component.justdance;

import com.rennorel.android.biz.course.component.BaseComponent;
import com.rennorel.android.biz.course.model.DanceReportModel;

/**
 * 舞蹈报告页头部信息组件
 */
public class JustDanceReportPageInfoComponent extends BaseComponent implements IJustDanceReportPageInfoComponennt {

    /**
     * The fragment is created here, so setData can always cast it; each call forwards the model to
     * that fragment.
     */
    public JustDanceReportPageInfoComponent() {
        fragment = new JustDanceReportPageInfoFragment();
    }

    @Override
    public void setData(DanceReportModel danceReportModel) {
        ((JustDanceReportPageInfoFragment) fragment).setData(danceReportModel);
    }
}

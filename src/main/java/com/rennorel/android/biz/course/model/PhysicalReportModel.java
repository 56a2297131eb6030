package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * Answer of physicalReport/list (the physical test reports).
 */
public class PhysicalReportModel implements Serializable {
}

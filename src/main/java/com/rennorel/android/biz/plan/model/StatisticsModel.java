package com.rennorel.android.biz.plan.model;

import java.io.Serializable;

/**
 * Answer of courseReport/statistics.
 */
public class StatisticsModel implements Serializable {
}

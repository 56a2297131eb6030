package com.rennorel.android.biz.plan.model;

import java.io.Serializable;

/**
 * A schedule package offered by the apply dialog.
 */
public class SchedulePackageModel implements Serializable {
}

package com.rennorel.android.biz.plan.model;

import java.io.Serializable;

/**
 * One entry of adColumn/list.
 */
public class AdModel implements Serializable {
}

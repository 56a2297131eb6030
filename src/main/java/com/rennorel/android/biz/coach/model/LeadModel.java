/*
 * Serializable holder for the single text shown as the coach lead.
 */
package com.rennorel.android.biz.coach.model;

import java.io.Serializable;

/**
 * The lead to the coach's WeChat shown on the calendar and the course report.
 */
public class LeadModel implements Serializable {
    public String leadContent;
}

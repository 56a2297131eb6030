package com.rennorel.android.biz.coach.model;

import java.io.Serializable;

/**
 * A service card of serviceCard/list and serviceCard/detail.
 */
public class ServiceCardModel implements Serializable {
}

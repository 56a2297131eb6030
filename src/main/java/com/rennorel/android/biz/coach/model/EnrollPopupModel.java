/*
 * Serializable data holder with no logic; its three fields are filled from outside.
 */
package com.rennorel.android.biz.coach.model;

import java.io.Serializable;

/**
 * The pop-up after an enrollment; dispatched tells whether the assistant has been assigned.
 */
public class EnrollPopupModel implements Serializable {
    public boolean dispatched;
    public String enrollPopupTitle;
    public String enrollPopupContent;
}

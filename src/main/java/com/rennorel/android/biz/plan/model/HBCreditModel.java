/*
 * Carries the instalment option strings and the isFree flag, as deserialized from the answer.
 */
package com.rennorel.android.biz.plan.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of schedule/getHBInfo: the instalment options (Huabei) and whether they are free of charge.
 */
public class HBCreditModel implements Serializable {
    public List<String> fqInfo;
    public boolean isFree;
}

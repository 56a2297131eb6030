/*
 * Holds one card's selection flag; the flag is matched to its card by list position.
 */
package com.rennorel.android.biz.task.view;

/**
 * Selection state of one card of an unlock list (same position as the card's item).
 */
public class UnLockCourseInfo {
    public boolean isSelected;
}

package com.rennorel.android.biz.task.model;

import java.io.Serializable;

/**
 * Answer of schedule/currentTask.
 */
public class CurrentTaskModel implements Serializable {
}

package com.rennorel.android.biz.coach.model;

import java.io.Serializable;

/**
 * Answer of launchPage (the launch page).
 */
public class LaunchPageModel implements Serializable {
}

/*
 * A serializable answer object with no logic: coach is the coach record, bound says whether the
 * user is tied to that coach, and serviceTip and courseList carry the page text and course cards.
 */
package com.rennorel.android.biz.growth.model;

import com.rennorel.android.biz.coach.model.ExperienceCourseModel;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of user/getVipCoach (the exclusive coach): the coach, whether the user has bound them,
 * and the cards of the coach's page (courses, plans, questionnaire).
 */
public class CoachPlusModel implements Serializable {
    public CoachPlusSubModel coach;
    public boolean bound;
    public String serviceTip;
    public List<ExperienceCourseModel> courseList;
}

/*
 * Holds shared literal constants: string keys grouped under message center, paging, course center,
 * search and dance menu comments, one integer gender code, and three sets of 14 points. Each point
 * set comes with a rectangle that encloses all of its points. Nothing here is computed at run
 * time.
 */
package com.rennorel.android.biz.course.discipline;

import android.graphics.PointF;
import android.graphics.RectF;

public class CourseConstants {

    //user message center
    public static final String USER_MESSAGE_CENTER_LAST_TS = "lastTs";
    public static final String USER_MESSAGE_CENTER_LAST_USER_MESS_ID = "lastUserMessageId";

    public static final String USER_MESSAGE_TYPE = "messageType";
    public static final String USER_MESSAGE_TARGET = "userMessageTarget";
    public static final String USER_MESSAGE_TYPE_STR = "messageTypeStr";
    //Public global parameters
    public static final String PAGE_NUMBER = "pageNumber";
    public static final String PAGE_SIZE = "pageSize";
    /**
     * Only the female code is defined in this class.
     */
    public static final int GENDER_FEMALE = 2;

    /**
     * Fourteen coordinates, with x from 150 to 383 and y from 266 to 857, all inside RECT_F. The
     * final keyword fixes only the reference: the array slots and each PointF's x and y stay
     * writable and are shared by every reader.
     */
    public static final PointF[] POINT_ARRAY = new PointF[]{
            new PointF(208, 404),
            new PointF(150, 474),
            new PointF(188, 540),
            new PointF(337, 410),
            new PointF(383, 470),
            new PointF(356, 527),
            new PointF(235, 600),
            new PointF(217, 727),
            new PointF(212, 857),
            new PointF(318, 600),
            new PointF(327, 727),
            new PointF(319, 857),
            new PointF(270, 266),
            new PointF(270, 358)
    };
    /**
     * RectF takes left, top, right, bottom, so this spans 327 by 768 units, from 103 to 430 across
     * and 177 to 945 down.
     */
    public static final RectF RECT_F = new RectF(103, 177, 430, 945);
    /**
     * Entries 6 to 8 repeat exactly as entries 9 to 11. Entries 0 to 2 repeat as 3 to 5, except
     * one x that differs by one.
     */
    public static final PointF[] POINT_ARRAY_2 = new PointF[]{
            new PointF(266, 408),
            new PointF(292, 483),
            new PointF(320, 570),
            new PointF(266, 408),
            new PointF(291, 483),
            new PointF(320, 570),
            new PointF(269, 585),
            new PointF(270, 705),
            new PointF(260, 860),
            new PointF(269, 585),
            new PointF(270, 705),
            new PointF(260, 860),
            new PointF(260, 277),
            new PointF(260, 356)
    };
    /**
     * Spans 228 by 758 units and encloses every point of POINT_ARRAY_2 (x 260 to 320, y 277 to
     * 860).
     */
    public static final RectF RECT_F_2 = new RectF(176, 190, 404, 948);
    /**
     * Has the same y values as POINT_ARRAY_2, with every x smaller by 160; for example, 266
     * becomes 106 and 320 becomes 160.
     */
    public static final PointF[] POINT_ARRAY_3 = new PointF[]{
            new PointF(106, 408),
            new PointF(132, 483),
            new PointF(160, 570),
            new PointF(106, 408),
            new PointF(131, 483),
            new PointF(160, 570),
            new PointF(109, 585),
            new PointF(110, 705),
            new PointF(100, 860),
            new PointF(109, 585),
            new PointF(110, 705),
            new PointF(100, 860),
            new PointF(100, 277),
            new PointF(100, 356)
    };
    /**
     * Shifted from RECT_F_2 by 150 to the left and 4 up, not by the 160 the points move, yet it
     * still encloses every point of POINT_ARRAY_3 (x 100 to 160, y 277 to 860).
     */
    public static final RectF RECT_F_3 = new RectF(26, 186, 254, 944);

    //Discipline course center
    public static final String COURSE_REPORT_ID = "courseReportId";
    public static final String COMMENT_PARENT_ID = "parentCommentId";
    public static final String COURSEID = "courseId";
    public static final String USERCOURSEID = "userCourseId";
    public static final String SCHEDULEID = "scheduleId";
    public static final String CATEGORYID = "categoryId";
    public static final String COMMENT_ID = "commentId";
    public static final String COMMENT_CONTENT = "commentContent";
    public static final String COMMENT_SORT_TYPE = "sortType";
    public static final String COMMENT = "comment";
    public static final String DANCE_COURSE_ID = "danceCourseId";
    public static final String CATEGORYNAME = "categoryName";

    //Search
    public static final String DANCE_SEARCH_DATA_TYPE = "dataType";
    public static final String DANCE_SEARCH_KEYWORD = "keyword";

    //dance menu item base information
    public static final String DANCE_MENU_ID = "danceMenuId";
    public static final String DANCE_MENU_IMAGE_URL = "danceMenuImageUrl";
    public static final String DANCE_MENU_NAME = "danceMenuName";
    public static final String DANCE_MENU_TYPE = "danceMenuType";
    public static final String DANCE_MENU_LABEL = "label";
    public static final String DANCE_MENU_HIDDEN = "hidden";
    public static final String DANCE_MENU_COVER = "danceMenuCover";
    public static final String DANCE_MENU_CHOOSED_TAG = "dance_menu_choosed_tag";
}

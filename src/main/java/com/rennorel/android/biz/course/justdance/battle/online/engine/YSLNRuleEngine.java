/*
 * Online-battle variant of the offline rule engine. Mirroring follows the current setting held by
 * the YSLNCourseService singleton. Skeleton events are always posted and XJ score events never
 * are.
 */
package com.rennorel.android.biz.course.justdance.battle.online.engine;

import com.rennorel.android.biz.course.justdance.battle.offline.engine.YSXJRuleEngine;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.model.CourseModel;

public class YSLNRuleEngine extends YSXJRuleEngine {

    public YSLNRuleEngine(CourseModel course) {
        super(course);
        // This runs after super(course), so it overrides whatever value the parent constructor
        // assigned.
        mCanCenterSkeleton = false;
    }

    @Override
    public boolean isMirror() {
        return YSLNCourseService.getInstance().isDanceMirror();
    }

    @Override
    public boolean needPostSkeletonEvent() {
        return true;
    }

    @Override
    public boolean needPostXJScoreEvent() {
        return false;
    }
}

package com.rennorel.android.biz.plan;

/**
 * slim plan 相关常量
 */
public class SlimPlanConstants {
    /**
     * 有教练策略
     */
    public static final int STRATEGY_HAS_COACH = 0;
    /**
     * 无教练策略
     */
    public static final int STRATEGY_NO_COACH = 1;
    /**
     * 选择是否有教练策略
     */
    public static final int STRATEGY_OPTION = 2;
}

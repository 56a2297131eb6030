/*
 * Copies a recognised skeleton into a 1080-based coordinate space and tests pose rules against it.
 * The constructor scales every joint by one factor and stores the scaled frame size.
 * conformsToPoseRule picks the joints a rule names by list index and measures them with
 * vectorAngle, an axis angle, a coordinate difference or a range test. The result then goes
 * through compare. A missing, out-of-range or illegal joint makes the rule fail rather than throw.
 */
package com.rennorel.android.components.PoseSDK;

import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于规则判断的骨骼模型：原始骨骼点拷贝后换算到 1080P 画面（竖屏宽 1080，横屏高 1080），
 * 动作规则（PoseRuleModel）的阈值都在这个坐标系下比较。
 */
public class SkeletonModel extends OriginalSkeletonModel {
    /**
     * The short side of the frame is scaled to this many units: the width in portrait, the height
     * in landscape.
     */
    private static final float BASE_SIZE = 1080.0f;

    /**
     * These values are matched against rule.ruleType in conformsToPoseRule; any other value makes
     * the rule fail.
     */
    public static final int RULE_TYPE_LINES_ANGLE = 0;   //两线角度
    public static final int RULE_TYPE_X_DIFFERENCE = 1;  //两点x差值
    public static final int RULE_TYPE_Y_DIFFERENCE = 2;  //两点y差值
    public static final int RULE_TYPE_POINT_IN_RANGE = 3; //点在范围内
    public static final int RULE_TYPE_X_AXIS_ANGLE = 4;  //线1跟x轴夹角
    public static final int RULE_TYPE_Y_AXIS_ANGLE = 5;  //线1跟y轴夹角

    /**
     * These values are matched against rule.operator in compare.
     */
    public static final int OPERATOR_GREATER = 0;
    public static final int OPERATOR_LESS = 1;
    public static final int OPERATOR_EQUAL = 2;

    /**
     * Orientation comes from the caller here, not from the frame's shape.
     */
    public SkeletonModel(OriginalSkeletonModel model, boolean isPortrait) {
        this(model.joints, model.maxWidth, model.maxHeight, isPortrait);
    }

    public SkeletonModel(List<OriginalSkeletonJointModel> joints, int width, int height) {
        // A square frame counts as portrait.
        this(joints, width, height, width <= height);
    }

    private SkeletonModel(List<OriginalSkeletonJointModel> joints, float width, float height, boolean isPortrait) {
        float base = isPortrait ? width : height;
        // In a 720x1280 portrait frame the base is 720 and the scale is 1.5, giving 1080x1920. In
        // a 1920x1080 landscape frame the base is 1080 and the scale is 1. A zero or negative base
        // leaves coordinates unscaled.
        float scale = base > 0 ? BASE_SIZE / base : 1.0f;
        this.maxWidth = width * scale;
        this.maxHeight = height * scale;
        // 拷贝一份，原始骨骼还会交给界面绘制
        this.joints = new ArrayList<>();
        if (joints != null) {
            for (OriginalSkeletonJointModel joint : joints) {
                OriginalSkeletonJointModel copy = new OriginalSkeletonJointModel();
                // A null source entry still adds a blank copy, so list positions stay aligned with
                // the source. getJoint looks joints up by position.
                if (joint != null) {
                    copy.type = joint.type;
                    copy.x = joint.x * scale;
                    copy.y = joint.y * scale;
                }
                this.joints.add(copy);
            }
        }
    }

    /**
     * 当前骨骼是否满足规则；规则用到的关键点没有识别到时不满足
     */
    public boolean conformsToPoseRule(MotionModel.PoseRuleModel rule) {
        // A null rule fails, and so does a skeleton whose isIllegal check fails; no single joint
        // is looked at then.
        if (rule == null || isIllegal()) {
            return false;
        }
        switch (rule.ruleType) {
            case RULE_TYPE_LINES_ANGLE: {
                OriginalSkeletonJointModel p1 = getJoint(rule.index1);
                OriginalSkeletonJointModel p2 = getJoint(rule.index2);
                OriginalSkeletonJointModel p3 = getJoint(rule.index3);
                OriginalSkeletonJointModel p4 = getJoint(rule.index4);
                if (p1 == null || p2 == null || p3 == null || p4 == null) {
                    return false;
                }
                // Compares the direction from p1 to p2 with the direction from p3 to p4, giving 0
                // to 180 degrees regardless of how long the two segments are.
                double angle = vectorAngle(p2.x - p1.x, p2.y - p1.y, p4.x - p3.x, p4.y - p3.y);
                // NaN means one of the segments has zero length; the rule fails instead of
                // comparing NaN.
                return !Double.isNaN(angle) && compare(angle, rule.operator, rule.threshold);
            }
            case RULE_TYPE_X_DIFFERENCE: {
                OriginalSkeletonJointModel p1 = getJoint(rule.index1);
                OriginalSkeletonJointModel p2 = getJoint(rule.index2);
                if (p1 == null || p2 == null) {
                    return false;
                }
                // The difference is signed (p1 minus p2), so operator and threshold must match
                // that order.
                return compare(p1.x - p2.x, rule.operator, rule.threshold);
            }
            case RULE_TYPE_Y_DIFFERENCE: {
                OriginalSkeletonJointModel p1 = getJoint(rule.index1);
                OriginalSkeletonJointModel p2 = getJoint(rule.index2);
                if (p1 == null || p2 == null) {
                    return false;
                }
                return compare(p1.y - p2.y, rule.operator, rule.threshold);
            }
            case RULE_TYPE_POINT_IN_RANGE: {
                OriginalSkeletonJointModel p1 = getJoint(rule.index1);
                if (p1 == null) {
                    return false;
                }
                return isPointInRange(p1, rule.ruleRange);
            }
            case RULE_TYPE_X_AXIS_ANGLE:
            case RULE_TYPE_Y_AXIS_ANGLE: {
                OriginalSkeletonJointModel p1 = getJoint(rule.index1);
                OriginalSkeletonJointModel p2 = getJoint(rule.index2);
                if (p1 == null || p2 == null) {
                    return false;
                }
                // Taking absolute values folds every direction into one quadrant. A segment
                // running left and one running right at the same slope get the same angle.
                double dx = Math.abs(p2.x - p1.x);
                double dy = Math.abs(p2.y - p1.y);
                // Two coincident points give no direction, so the rule fails.
                if (dx == 0 && dy == 0) {
                    return false;
                }
                // 直线与坐标轴的夹角，0~90 度
                double angle = rule.ruleType == RULE_TYPE_X_AXIS_ANGLE
                        ? Math.toDegrees(Math.atan2(dy, dx)) : Math.toDegrees(Math.atan2(dx, dy));
                return compare(angle, rule.operator, rule.threshold);
            }
            default:
                return false;
        }
    }

    /**
     * 范围是动作遮罩坐标系里的矩形（乘以相机缩放即为预览画面坐标，与本模型的 1080P 坐标一致）；
     * 规则没有带范围时不满足
     */
    private static boolean isPointInRange(OriginalSkeletonJointModel point, RangeModel range) {
        // A range with zero or negative width or height never contains a point.
        if (range == null || range.width <= 0 || range.height <= 0) {
            return false;
        }
        float scale = CommonFactory.getCameraScale();
        // With originX 100, width 200 and a scale of 1.5, the accepted x runs from 150 to 450; all
        // four edges are inclusive.
        float left = range.originX * scale;
        float top = range.originY * scale;
        float right = (range.originX + range.width) * scale;
        float bottom = (range.originY + range.height) * scale;
        return point.x >= left && point.x <= right && point.y >= top && point.y <= bottom;
    }

    private OriginalSkeletonJointModel getJoint(int type) {
        // The rule's index is used as a list position. An index outside the list gives null, so
        // the rule fails instead of throwing.
        if (type < 0 || type >= joints.size()) {
            return null;
        }
        OriginalSkeletonJointModel joint = joints.get(type);
        // A joint whose isIllegal check fails is treated the same as a missing joint.
        if (joint == null || joint.isIllegal()) {
            return null;
        }
        return joint;
    }

    /**
     * 两个向量的夹角，0~180 度；有零向量时为 NaN
     */
    private static double vectorAngle(double x1, double y1, double x2, double y2) {
        double len = Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2);
        if (len == 0) {
            return Double.NaN;
        }
        double cos = (x1 * x2 + y1 * y2) / len;
        // Rounding can push the ratio slightly past plus or minus 1, where acos would return NaN;
        // clamping keeps parallel vectors at exactly 0 or 180.
        cos = Math.max(-1.0, Math.min(1.0, cos));
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * 0 大于，1 小于，2 等于（取整后相等）；其它运算符不满足
     */
    private static boolean compare(double value, int operator, double threshold) {
        switch (operator) {
            case OPERATOR_GREATER:
                return value > threshold;
            case OPERATOR_LESS:
                return value < threshold;
            case OPERATOR_EQUAL:
                // 44.6 and 45.4 both round to 45 and count as equal, while 44.4 and 45 do not.
                return Math.round(value) == Math.round(threshold);
            default:
                return false;
        }
    }
}

package com.rennorel.android.biz.me.utils;

import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ExerciseInfoDataHelper {

    public static final int DATA_TYPE_KCAL = 111;
    public static final int DATA_TYPE_SCORE = 222;

    // 男性每天最高消耗 卡路里
    public static final int MALE_DAY_MAX_KCAL = 240;
    // 女性每天最高消耗 卡路里
    public static final int FEMALE_DAY_MAX_KCAL = 180;

    // 最顶部Weekly/Monthly 切换 和下标选择状态
    private int mExerciseInfoShowType = 1;

    private volatile static ExerciseInfoDataHelper instance;

    public static ExerciseInfoDataHelper getInstance() {
        if (instance == null) {
            synchronized (ExerciseInfoDataHelper.class) {
                if (instance == null) {
                    instance = new ExerciseInfoDataHelper();
                }
            }
        }
        return instance;
    }

    public void setExerciseInfoShowType(int type) {
        mExerciseInfoShowType = type;
    }

    public int getExerciseInfoShowType() {
        return mExerciseInfoShowType;
    }

    /**
     * Show type 1 builds the weekly chart and show type 2 builds the monthly chart. Any other
     * value also falls back to weekly.
     */
    public List<Float> buildExerciseChartDataList(List<Float> originList, ChooseDateUtil.DateRangeInfo dateRangeInfo, int type) {

        if (mExerciseInfoShowType == 1) {
            return buildWeekExerciseChartDataList(originList, type);
        } else if (mExerciseInfoShowType == 2) {

            return buildMonthExerciseChartDataList(originList, dateRangeInfo, type);
        } else {
            return buildWeekExerciseChartDataList(originList, type);
        }
    }

    /**
     * 获取 一周 数据，按天  构建图标需要的数据
     *
     * @param type       返回值的数据类型 Kcal/Score
     */
    public List<Float> buildWeekExerciseChartDataList(List<Float> originList, int type) {

        List<Float> resultList = new ArrayList<>(7);

        int length = 7;

        for (int i = 0; i < length; i++) {

            // Assumes originList holds at least 7 entries, one per day. A shorter list throws
            // IndexOutOfBoundsException.
            float data = calculateDataPercent(originList.get(i), 1, type);
            resultList.add(data);
        }

        return resultList;
    }


    /**
     * 获取月度数据      月度数据分为两类，当月的输的1～28天的数据，和29 to 31天的汇总数据
     * 1～28天的按两天一个点的方式展示   一共有 14+1 个数据需要展示
     *
     * @param originList 原始数据
     * @param type       返回值的数据类型 Kcal/Score
     */
    public List<Float> buildMonthExerciseChartDataList(List<Float> originList, ChooseDateUtil.DateRangeInfo dateRangeInfo, int type) {

        if (dateRangeInfo == null) {
            return new ArrayList<>();
        }

        int days = 14;

        // More than 28 days adds one extra point that sums days 29 onward, so a 31-day month gives
        // 15 points and a 28-day month gives 14.
        days = dateRangeInfo.days > 28 ? 0 + days + 1 : days;

        List<Float> resultList = new ArrayList<>(days);

        float tmpData = 0;
        int count = 0;

        int temLength = originList.size();

        // Days 1 to 28 are paired: index 1 closes days 1 and 2, index 3 closes days 3 and 4, and
        // so on. Each pair sum is averaged by dividing by count, which is 2 here.
        for (int i = 0; i < temLength; i++) {

            tmpData += originList.get(i);
            count++;

            if (i < 28) {
                // 两天取一个点数据
                if (i % 2 == 1) {

                    float data = calculateDataPercent(tmpData, count, type);
                    resultList.add(data);
                    // 清理计算过的数据
                    count = 0;
                    tmpData = 0;
                }

            } else {

                // 28天之后的数据汇总为最后一个点

                if (i == temLength - 1) {

                    float data = calculateDataPercent(tmpData, count, type);
                    resultList.add(data);
                }
            }

        }

        return resultList;
    }

    /**
     * Returns the value as a share of the daily maximum over the given days. For example, 240 kcal
     * over 2 days for gender 1 gives 240 / (2 * 240) = 0.5. Any type other than the two constants
     * gives 0, and the result is not clamped to 1.
     */
    private float calculateDataPercent(float originData, int days, int type) {

        float data = 0;

        if (type == DATA_TYPE_KCAL) {

            // 计算卡路里百分比
            data = originData / (days * (LoginController.getGender() == 1 ? MALE_DAY_MAX_KCAL : FEMALE_DAY_MAX_KCAL));

        } else if (type == DATA_TYPE_SCORE) {

            // 计算分数百分比
            data = originData / (days * 100);

        }
        return data;
    }


    public BodyDataResultModel buildWeekBodyDataChartDataList(List<Float> originList, float targetData) {


        BodyDataResultModel bodyDataResultModel = new BodyDataResultModel();

        if (originList == null) {
            return bodyDataResultModel;
        }

        List<Float> scoreTextList = new ArrayList<>(7);

        List<Float> resultList = new ArrayList<>(7);
        int temcount = 0;

        int tmpLength = originList.size();

        for (int i = 0; i < tmpLength; i++) {

            scoreTextList.add(originList.get(i));

            // Zero counts as no data. temcount counts the leading zeros, so i == temcount only at
            // the first non-zero entry, which seeds min and max. Later zeros also raise temcount,
            // but then it lags i, so the seed never fires again.
            if (originList.get(i) != 0) {

                if (i == temcount) {
                    bodyDataResultModel.maxData = originList.get(i);
                    bodyDataResultModel.minData = originList.get(i);
                    bodyDataResultModel.minIndex = i;
                    bodyDataResultModel.maxIndex = i;
                }

                if (bodyDataResultModel.minData >= originList.get(i)) {
                    bodyDataResultModel.minIndex = i;
                    bodyDataResultModel.minData = originList.get(i);
                    LogHelper.i("scoreTextList", "min" + bodyDataResultModel.minData);
                }

                if (bodyDataResultModel.maxData <= originList.get(i)) {
                    bodyDataResultModel.maxIndex = i;
                    bodyDataResultModel.maxData = originList.get(i);
                }


                LogHelper.i("scoreTextList", "min" + bodyDataResultModel.minData + "max" + bodyDataResultModel.maxData);
            } else {
                temcount++;
            }

        }

        // The axis is padded by 3 on each side. For example, min 60, max 70 and target 0 give the
        // range 57 to 73. A target at or below the data minimum moves the lower bound to target -
        // 3, and a target above the maximum moves the upper bound to target + 3. With all-zero
        // data, min and max stay 0, so the range is 0 to 3.
        float maxData = bodyDataResultModel.maxData;
        float minData = bodyDataResultModel.minData - 3;

        if (minData < 0) {
            minData = 0;
        } else if (targetData != 0 && targetData <= bodyDataResultModel.minData) {
            minData = targetData - 3;
        }
        maxData = maxData < targetData ? targetData + 3 : maxData + 3;

        for (int i = 0; i < originList.size(); i++) {
            resultList.add(calculateBodyDataPercent(originList.get(i), maxData, minData));
        }

        // -1 marks that no target line exists, since 0 means no target.
        bodyDataResultModel.target = targetData != 0 ? calculateBodyDataPercent(targetData, maxData, minData) : -1;
        bodyDataResultModel.resultList = resultList;

        return bodyDataResultModel;
    }

    public BodyDataResultModel buildMonthBodyDataChartDataList(List<Float> originList, ChooseDateUtil.DateRangeInfo dateRangeInfo, float targetData) {

        BodyDataResultModel bodyDataResultModel = new BodyDataResultModel();

        if (originList == null) {
            return bodyDataResultModel;
        }
        if (dateRangeInfo == null) {
            bodyDataResultModel.resultList = new ArrayList<>();
            return bodyDataResultModel;
        }

        List<Float> centreList = new ArrayList<>();
        int index = 0;


        List<Float> resultList = new ArrayList<>();

        int temcount = 0;

        int templength = originList.size();


        for (int i = 0; i < templength; i++) {


            // Indices 0 to 29 are paired into 15 points: each even index starts a point, and a
            // non-zero odd entry replaces it. Non-zero entries past index 29 overwrite point 14,
            // so the last non-zero day wins.
            if (i <= 29) {
                if (i % 2 == 0) {
                    centreList.add(originList.get(i));
                    index++;
                    LogHelper.i("originList", "originList.get(i):" + originList.get(i) + "    index:" + index + "    i:" + i + "   centreList:" + (centreList.size()));

                } else {
                    LogHelper.i("originList", (index - 1) + "centreList" + (centreList.size()));

                    if (originList.get(i) != 0) {
                        centreList.set(index - 1, originList.get(i));
                    }
                }

            } else if (originList.get(i) != 0) {
                centreList.set(14, originList.get(i));
            }

        }


        for (int i = 0; i < centreList.size(); i++) {

            LogHelper.i("centreList", "centreList：" + centreList.get(i));


            if (centreList.get(i) != 0) {
                LogHelper.i("centreList", "centreList：index：" + i);
                if (i == temcount) {
                    bodyDataResultModel.maxData = centreList.get(i);
                    bodyDataResultModel.minData = centreList.get(i);
                    bodyDataResultModel.minIndex = i;
                    bodyDataResultModel.maxIndex = i;
                }


                if (bodyDataResultModel.minData >= centreList.get(i)) {
                    bodyDataResultModel.minIndex = i;
                    bodyDataResultModel.minData = centreList.get(i);
                    LogHelper.i("centreList", "centreList：min" + bodyDataResultModel.minData + "        i:" + i);
                }

                if (bodyDataResultModel.maxData <= centreList.get(i)) {
                    bodyDataResultModel.maxIndex = i;
                    bodyDataResultModel.maxData = centreList.get(i);
                    LogHelper.i("centreList", "centreList：max" + bodyDataResultModel.maxData + "        i:" + i);


                }

            } else {
                temcount++;
            }


        }

        float maxData = bodyDataResultModel.maxData;
        float minData = bodyDataResultModel.minData - 3;

        if (minData < 0) {
            minData = 0;
        } else if (targetData != 0 && targetData <= bodyDataResultModel.minData) {
            minData = targetData - 3;
        }
        maxData = maxData < targetData ? targetData + 3 : maxData + 3;

        for (int i = 0; i < centreList.size(); i++) {
            resultList.add(calculateBodyDataPercent(centreList.get(i), maxData, minData));
        }

        bodyDataResultModel.target = targetData != 0 ? calculateBodyDataPercent(targetData, maxData, minData) : -1;
        bodyDataResultModel.resultList = resultList;

        return bodyDataResultModel;


    }

    /**
     * Maps a value to a 0..1 position between minData and maxData, clamped at both ends. For
     * example, 65 in the range 57 to 73 gives 8 / 16 = 0.5.
     */
    private float calculateBodyDataPercent(float originData, float maxData, float minData) {
        float data;

        if (originData >= maxData) {
            data = 1;
        } else if (originData < minData) {
            data = 0;
        } else {
            data = (originData - minData) / (maxData - minData);
        }

        return data;
    }


    /**
     * Holds the min and max over non-zero entries with their chart indices, the target position
     * (-1 when none) and the normalised points.
     */
    public static class BodyDataResultModel {

        public float maxData;
        public float minData;
        public int minIndex;
        public int maxIndex;
        public float target;
        public List<Float> resultList;
    }
}

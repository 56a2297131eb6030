/*
 * Shows the user's exercise reports as a paged list grouped by month in a sticky-header
 * RecyclerView, with each report opening its own report screen when tapped. fetchData sends one
 * page request and parseExerciseListData merges the month groups in the response into
 * mReportGroups, which is sorted and handed to the adapter. Two modes share this path: all months,
 * or one month picked in the date picker, sent as the "date" parameter. resetForSingleMonth and
 * resetForMultiMonth clear the list and restart at page 1. The mIsRequesting and haveMoreData
 * flags decide whether a new request, such as one triggered by scrolling, goes out at all.
 */
package com.rennorel.android.biz.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.page.CourseResultActivity;
import com.rennorel.android.biz.course.discipline.page.CourseVideoResultActivity;
import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJReportActivity;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNReportActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseResultActivity;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.me.adapter.ExerciseRecordAdapter;
import com.rennorel.android.biz.me.adapter.LoadMoreRVOnScrollListener;
import com.rennorel.android.biz.me.model.ExerciseReportGroupModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.stickyrv.adapter.GroupedRecyclerViewAdapter;
import com.rennorel.android.core.view.stickyrv.holder.BaseViewHolder;
import com.rennorel.android.core.view.stickyrv.widget.StickyHeaderLayout;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExerciseRecordActivity extends BaseActivity {
    private static final String TAG = ExerciseRecordActivity.class.getSimpleName();
    /**
     * A page counts as full only when it holds exactly this many reports, summed over all groups;
     * that is the test for whether more pages may exist.
     */
    private static final int PAGE_SIZE = 10;
    private RecyclerView rvExerciseRecord;
    private ArrayList<ExerciseReportGroupModel> mReportGroups;
    /**
     * 1-based page index; fetchData raises it before a load-more request and onFailure lowers it
     * again.
     */
    private int pageNum = 1;
    private LoadingHelper loadingHelper;
    private ExerciseRecordAdapter adapter;
    /**
     * Start-of-day milliseconds of the picked date; sent to the server only while
     * mIsRequestSingleMonth is true.
     */
    private long mChoosedSingleMonthDate;
    private boolean mIsRequestSingleMonth = false;
    private TextView emptyBtn;
    private View emptyView;
    private StickyHeaderLayout stickyLayout;
    /**
     * Set before each request and cleared in both callbacks, so a second fetchData call made while
     * one is in flight is dropped.
     */
    private boolean mIsRequesting = false;
    // 是否还有更多数据
    private boolean haveMoreData = true;
    /**
     * Scrolling near the end asks for the next page; fetchData itself ignores the call when no
     * more data exists or a request is running.
     */
    LoadMoreRVOnScrollListener loadMoreRVOnScrollListener = new LoadMoreRVOnScrollListener() {
        @Override
        public void onLoadMore() {
            fetchData(true);
        }
    };

    @Override
    public int getRootLayout() {
        return R.layout.activity_exercise_record;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        this.titleBarView.setCenterText("训练记录");
        rvExerciseRecord = findViewById(R.id.rv_exercise_record);

        stickyLayout = findViewById(R.id.sticky_layout);

        emptyView = findViewById(R.id.ll_empty);
        emptyBtn = findViewById(R.id.tv_empty_report_btn);
        TextView emptyContentView = findViewById(R.id.tv_empty_report_content);

        if (emptyContentView != null) {
            emptyContentView.setText("没有训练记录，快去选课开始训练吧");
        }

        // Ignores fast double taps, asks the rest of the app to open course selection, then
        // release() finishes this screen.
        emptyBtn.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(emptyBtn.getId())) {
                return;
            }
            EventBusManager.post(new EventBusEvents.GoChooseCourse());
            release();
        });

        mReportGroups = new ArrayList<>();
        rvExerciseRecord.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExerciseRecordAdapter(this, mReportGroups);
        // The month header opens the picker at the current month; "read all" goes back to the
        // all-months list.
        adapter.setOnClickHeaderListener(new ExerciseRecordAdapter.OnClickHeaderListener() {
            @Override
            public void onClickMonth() {
                showDatePicker(System.currentTimeMillis());
            }

            @Override
            public void onClickReadAll() {
                resetForMultiMonth();
            }

        });
        adapter.setOnChildClickListener(new GroupedRecyclerViewAdapter.OnChildClickListener() {
            @Override
            public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition) {
                // Positions come from the adapter and may not match the list after it is cleared
                // or rebuilt, so bounds are checked before each lookup.
                if (mReportGroups == null || mReportGroups.size() <= groupPosition) {
                    return;
                }
                ExerciseReportGroupModel groupModel = mReportGroups.get(groupPosition);
                if (groupModel == null || groupModel.courseReportList == null || groupModel.courseReportList.size() <= childPosition) {
                    return;
                }
                ReportModel courseReportModel = groupModel.courseReportList.get(childPosition);
                if (courseReportModel == null) {
                    return;
                }
                // Order matters: dance reports are split into battle, reportType 3 and plain
                // dance, then video-discipline and task-dance reports are tried, and anything else
                // opens CourseResultActivity with a flag that is true when courseStyle is 1.
                if (courseReportModel.isJustDance()) {// 如果课程是跳舞，打开对应的报告页
                    if (courseReportModel.isBattle()){
                        Intent intent = new Intent(ExerciseRecordActivity.this, YSXJReportActivity.class);
                        intent.putExtra("route", "courseReport/battle");
                        intent.putExtra("courseReportId", courseReportModel.courseReportId);
                        startActivity(intent);
                    } else if (courseReportModel.reportType == 3) {
                        LogHelper.i("isLN", "isLN");
                        Intent intent = new Intent(ExerciseRecordActivity.this, YSLNReportActivity.class);
                        intent.putExtra("route", "courseReport/ln");
                        intent.putExtra("courseReportId", courseReportModel.courseReportId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ExerciseRecordActivity.this, YSJDCourseResultActivity.class);
                        intent.putExtra("route", "courseReport/dance");
                        intent.putExtra("courseReportId", courseReportModel.courseReportId);
                        startActivity(intent);
                    }
                } else if (courseReportModel.isVideoDiscipline()) {
                    LogHelper.i(TAG, "CourseVideoResultActivity.start");
                    CourseVideoResultActivity.start(ExerciseRecordActivity.this, courseReportModel.courseReportId);
                } else if (courseReportModel.isTaskDance()) {
                    Intent intent = new Intent(ExerciseRecordActivity.this, YSJDCourseResultActivity.class);
                    intent.putExtra("route", "courseReport/dance");
                    intent.putExtra("courseReportId", courseReportModel.courseReportId);
                    startActivity(intent);
                } else {
                    LogHelper.i(TAG, "CourseResultActivity.start");
                    CourseResultActivity.start(ExerciseRecordActivity.this, courseReportModel.courseReportId, courseReportModel.courseStyle == 1);
                }

            }
        });

        // loadingHelper must exist before any fetchData call, because fetchData shows it before
        // sending the request.
        rvExerciseRecord.addOnScrollListener(loadMoreRVOnScrollListener);
        rvExerciseRecord.setAdapter(adapter);
        loadingHelper = new LoadingHelper();
    }

    @Override
    public void initData() {
        super.initData();
        // First load asks for page 1 without advancing the page counter.
        fetchData(false);
    }

    private void fetchData(boolean loadMoreData) {
        // 已加载完所有数据
        if (!haveMoreData) {
            ToastManager.show(getApplicationContext(), "没有更多记录了！");
            return;
        }

        // 已在请求中
        if (mIsRequesting) {
            return;
        }
        mIsRequesting = true;

        // The page is advanced before the request; it is rolled back only in onFailure, so a retry
        // after a failure asks for the same page.
        if (loadMoreData) {
            pageNum++;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("pageNumber", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        // Without this parameter the server is asked for records across all months.
        if (mIsRequestSingleMonth) {
            params.put("date", String.valueOf(mChoosedSingleMonthDate));
        }
        // These flags ask the server to include the dance, battle, video self-discipline and user
        // dance report kinds in the list.
        params.put("showDance", "true");
        params.put("showDanceBattle", "true");
        params.put("showDanceRonan", "true");
        params.put("showVideoSelfDisciplineCourse", "true");
        params.put("showDanceUserCourse", "true");
        loadingHelper.show(getSupportFragmentManager());
        BizRequest.getInstance().getExerciseReportList(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> response) {
                // The spinner and the in-flight flag are cleared before the response is checked,
                // so an invalid response does not block later requests.
                loadingHelper.dismiss();
                mIsRequesting = false;
                // 数据是否有效
                if (ObjectHelper.isIllegal(response) || response.isIllegal() || ObjectHelper.isIllegal(response.data) || response.data.isJsonNull()) {
                    return;
                }
                parseExerciseListData(response.data);
            }

            @Override
            public void onFailure(Throwable reason) {
                loadingHelper.dismiss();
                mIsRequesting = false;
                // When nothing has been loaded yet, a failed request shows the empty page instead
                // of a blank list.
                if (loadMoreData) {
                    pageNum--;
                }
                if (mReportGroups == null || mReportGroups.isEmpty()) {
                    showEmpty();
                }
            }
        });
    }

    /**
     * Expects a JSON object whose keys are group timestamps in milliseconds and whose values hold
     * totalCaloriesConsumed, totalCount and courseReportList; Gson's getAsJsonObject throws if the
     * payload is not an object.
     */
    private void parseExerciseListData(JsonElement data) {
        JsonObject top = data.getAsJsonObject();
        // 无数据
        if (top == null || top.size() <= 0) {
            haveMoreData = false;

            if (mReportGroups != null && mReportGroups.size() == 0) {
                if (mIsRequestSingleMonth) { // 单月份数据时，显示当前月份的空数据
                    buildExerciseReportGroupModel(String.valueOf(mChoosedSingleMonthDate));
                    showExerciseList();
                } else {
                    showEmpty();
                }
            } else {
                if (adapter != null) {
                    adapter.setHaveMoreData(haveMoreData);
                }
            }
            return;
        }
        hideEmpty();
        // buildExerciseReportGroupModel returns the existing group for a key already seen, so a
        // month split across two pages ends up in one group.
        Set<String> grops = top.keySet();
        // Counts reports across every group in this response, not per group, for the page-full
        // test below.
        int count = 0;
        for (String groupStr : grops) {
            ExerciseReportGroupModel groupModel = buildExerciseReportGroupModel(groupStr);
            JsonElement tmp = top.get(groupStr);
            if (tmp != null && !tmp.isJsonNull() && tmp.isJsonObject()) {
                JsonObject groupJsonObject = tmp.getAsJsonObject();
                if (!ObjectHelper.isIllegal(groupJsonObject)) {
                    // 总卡路里
                    JsonElement ele = groupJsonObject.get("totalCaloriesConsumed");
                    if (ele != null && !ele.isJsonNull()) {
                        groupModel.totalCaloriesConsumed = ele.getAsFloat();
                    }
                    // 总数量
                    ele = groupJsonObject.get("totalCount");
                    if (ele != null && !ele.isJsonNull()) {
                        groupModel.totalCount = ele.getAsInt();
                    }
                    // 具体数据
                    ele = groupJsonObject.get("courseReportList");
                    if (ele != null && !ele.isJsonNull() && ele.isJsonArray()) {
                        JsonArray reports = ele.getAsJsonArray();
                        // 遍历集合，将数据解析到实体
                        if (reports != null) {
                            List<ReportModel> tempList = new ArrayList<>();
                            for (JsonElement o : reports) {
                                count++;
                                tempList.add(GsonManager.fromJson(o, ReportModel.class));
                            }
                            // 如果是上拉加载的数据，已经准备好groupModel的临时集合
                            if (groupModel.courseReportList != null && groupModel.courseReportList.size() > 0) {
                                groupModel.courseReportList.addAll(tempList);
                            } else {
                                groupModel.courseReportList = tempList;
                            }
                        }
                    }
                }

            }
        }
        // For example, 6 reports in one month plus 4 in another make 10, so another page is
        // allowed, while 7 in total ends paging. A last page of exactly 10 leads to one more
        // request, which comes back empty and is handled by the empty-object branch.
        if (count == PAGE_SIZE) {
            haveMoreData = true;
        } else {
            haveMoreData = false;
        }

        // New groups are appended to the end of the list, so it is sorted again before it is
        // shown.
        sortExerciseList();
    }

    /**
     * Looks up a group by its key string with a linear scan; otherwise it parses the key as
     * milliseconds (Long.parseLong throws on a non-numeric key), fills in the month and year
     * fields, records the current mode and appends the group unsorted.
     */
    private ExerciseReportGroupModel buildExerciseReportGroupModel(String groupMsStr) {
        // 如果之前已存在这个群组，则直接返回
        if (mReportGroups != null) {
            for (int index = 0; index < mReportGroups.size(); index++) {
                ExerciseReportGroupModel reportGroupModel = mReportGroups.get(index);
                if (groupMsStr.equals(reportGroupModel.groupMsStr)) {
                    return reportGroupModel;
                }
            }
        } else {
            mReportGroups = new ArrayList<>();
        }

        ExerciseReportGroupModel groupModel = new ExerciseReportGroupModel();
        groupModel.groupMs = Long.parseLong(groupMsStr);
        groupModel.groupMsStr = groupMsStr;
        groupModel.month = ChooseDateUtil.getChineseMonth(groupModel.groupMs);
        groupModel.year = ChooseDateUtil.getYear(groupModel.groupMs);
        groupModel.monthNum = ChooseDateUtil.getMonth(groupModel.groupMs);
        groupModel.isSingleMonthMode = mIsRequestSingleMonth;

        mReportGroups.add(groupModel);
        return groupModel;
    }

    private void sortExerciseList() {
        // Order comes from ExerciseReportGroupModel's own compareTo.
        Collections.sort(mReportGroups);
        showExerciseList();
    }

    private void showExerciseList() {
        if (adapter != null) {
            // The adapter is given the same list object this activity keeps changing, followed by
            // the end-of-list state.
            adapter.setGroups(mReportGroups);
            adapter.setHaveMoreData(haveMoreData);
        }
    }

    /**
     * Lets the user pick a year and month between January 1970 and the month of recommendChoose,
     * with that month preselected. If getYMTimeArray does not return two non-empty parts, the end
     * and the selection stay at the current moment. One is subtracted from the month because
     * Calendar months start at 0.
     */
    private void showDatePicker(long recommendChoose) {
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(1970, 0, 1);

        String[] ymTimeArray = ChooseDateUtil.getYMTimeArray(recommendChoose);
        if (ymTimeArray.length == 2 && !TextUtils.isEmpty(ymTimeArray[0]) && !TextUtils.isEmpty(ymTimeArray[1])) {
            endDate.set(Integer.parseInt(ymTimeArray[0]), Integer.parseInt(ymTimeArray[1]) - 1, 1);
            selectedDate.set(Integer.parseInt(ymTimeArray[0]), Integer.parseInt(ymTimeArray[1]) - 1, 1);
        }

        TimePickerView pickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Picking a month switches the list to single-month mode for that month.
                resetForSingleMonth(date);
            }
        }).setType(new boolean[]{true, true, false, false, false, false})
                .setDate(selectedDate).setLabel("", "", "", "", "", "")
                .setRangDate(startDate, endDate)
                .setSubmitColor(Color.parseColor("#ff5c4d"))
                .setCancelColor(Color.parseColor("#000000"))
                .setSubCalSize(16).build();
        pickerView.show();
    }

    private void resetForSingleMonth(Date date) {
        // The picked date is cut to the start of its day before it is stored and sent.
        mChoosedSingleMonthDate = ChooseDateUtil.getDayStartTimeMs(date.getTime());
        // The list is cleared before fetching, so an empty reply finds size 0 and shows the empty
        // month group. If a request is still in flight, fetchData drops this call.
        haveMoreData = true;
        mIsRequestSingleMonth = true;
        pageNum = 1;
        if (mReportGroups != null) {
            mReportGroups.clear();
        }
        if (adapter != null) {
            adapter.setHaveMoreData(haveMoreData);
        }
        fetchData(false);
    }

    private void resetForMultiMonth() {
        // Zero and the cleared mode flag mean fetchData leaves out the date parameter.
        mChoosedSingleMonthDate = 0;
        haveMoreData = true;
        mIsRequestSingleMonth = false;
        pageNum = 1;
        if (mReportGroups != null) {
            mReportGroups.clear();
        }
        if (adapter != null) {
            adapter.setHaveMoreData(haveMoreData);
        }
        fetchData(false);
    }

    // 展示空数据页面
    private void showEmpty() {
        // Each visibility change is also reported to VdsAgent with the same value.
        rvExerciseRecord.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(rvExerciseRecord, View.GONE);
        stickyLayout.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(stickyLayout, View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(emptyView, View.VISIBLE);
        emptyView.setBackgroundResource(R.color.sup_color_gray_bg);
        emptyBtn.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(emptyBtn, View.VISIBLE);
    }

    // 隐藏空数据页面
    private void hideEmpty() {
        emptyView.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(emptyView, View.GONE);
        rvExerciseRecord.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(rvExerciseRecord, View.VISIBLE);
        stickyLayout.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(stickyLayout, View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != adapter) {
            adapter.setOnClickHeaderListener(null);
            adapter.setOnChildClickListener(null);
        }
        if (null != rvExerciseRecord && null != loadMoreRVOnScrollListener) {
            rvExerciseRecord.removeOnScrollListener(loadMoreRVOnScrollListener);
        }
        if (null != mReportGroups) {
            mReportGroups.clear();
            mReportGroups = null;
        }
    }

    @Override
    public void release() {
        // Does the same cleanup as onDestroy and then finishes the activity; the empty-page button
        // calls it.
        super.release();
        if (null != adapter) {
            adapter.setOnClickHeaderListener(null);
            adapter.setOnChildClickListener(null);
        }
        if (null != rvExerciseRecord && null != loadMoreRVOnScrollListener) {
            rvExerciseRecord.removeOnScrollListener(loadMoreRVOnScrollListener);
        }
        if (null != mReportGroups) {
            mReportGroups.clear();
            mReportGroups = null;
        }
        finish();
    }
}

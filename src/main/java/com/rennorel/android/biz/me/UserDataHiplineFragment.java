/*
 * Drives a body-data screen for hip circumference on top of UserBodyDataFragment, with its own
 * type, captions and request keys. getBodyData and refreshRecord fetch records of this type for
 * the current mDateRangeInfo window and render them through showExerciseInfo. recordData and
 * recordTarget set up a UserBodyDataDialogFragment whose button calls createBodyData or
 * upDataTarget. A successful write ends with refreshRecord so the records are fetched again. A
 * saved reading updates no cached value, and the pickers start from a fixed 60 rather than a
 * stored measurement.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.model.BodyDataModel;
import com.rennorel.android.biz.me.model.UserBodyDataModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.Map;

public class UserDataHiplineFragment extends UserBodyDataFragment {


    /**
     * Runs on every resume, so the hip records are reloaded each time the fragment returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchUserBodyData(false,true);
    }

    /**
     * Set after the base initData so it overrides any default; 3 is sent as dataType on reads and
     * passed to both dialogs.
     */
    @Override
    public void initData() {
        super.initData();
        this.type = 3;
    }

    /**
     * Base setup runs first, then the shared text views are relabelled with hip captions in
     * centimetres.
     */
    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        tvDataText.setText("当前臀围(cm)");
        tvDataTextChange.setText("臀围变化(cm)");

        tvDataTextDays.setText("臀围记录(天)");
        tvTargetText.setText("目标臀围");
        tvRecordText.setText("臀围记录");
        tvRecord.setText("记录臀围");
    }


    /**
     * Renders with the caller's isFirstReq flag, whereas refreshRecord sends the identical query
     * but always renders with false.
     */
    @Override
    public void getBodyData(boolean isShowDialog, boolean isFirstReq) {
        super.getBodyData(isShowDialog, isFirstReq);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(type));
        // When no range is selected the request omits dateStart and dateEnd entirely.
        if (null != mDateRangeInfo) {
            long startDateMs = mDateRangeInfo.startDateMs;
            long endDateMs = mDateRangeInfo.endDateMs;
            map.put("dateStart", String.valueOf(startDateMs));
            map.put("dateEnd", String.valueOf(endDateMs));
            LogHelper.i("UserDataWeightFragment", "dateStart" + startDateMs + "        dateEnd:" + endDateMs);
        }
        BizRequest.getInstance().getBodyData(map, new RequestListener<BaseModel<BodyDataModel>>() {
            @Override
            public void onFailure(Throwable e) {
                // Cleared on failure as well as on response, so the in-progress flag never stays
                // set after a request ends.
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }

            @Override
            public void onResponse(BaseModel<BodyDataModel> model) {
                isRequsetingExerciseInfo = false;
                // A null reply, null data or a reply flagged invalid by the model shows the empty
                // state instead of rendering.
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data) || model.isIllegal()) {
                    showEmptyStatus();
                    return;
                }
                showExerciseInfo(model.data, isFirstReq);
            }
        });
    }


    /**
     * Saves the goal under targetHip. Only a valid reply with data closes the dialog, updates
     * tvTarget and refetches; on failure or a rejected reply the dialog stays open and the shown
     * target stays as it was.
     */
    @Override
    public void upDataTarget(float target, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.upDataTarget(target, userBodyWeightDialogFragment);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("targetHip", String.valueOf(target));
        BizRequest.getInstance().modifyUserInfo(map, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                if (model.isIllegal()) {
                    return;
                }
                if (model.data == null) {
                    return;
                }

                userBodyWeightDialogFragment.dismissRecord();
                tvTarget.setText(String.valueOf(target));
                refreshRecord();
            }
        });
    }

    /**
     * Posts one hip reading dated to the start of the day chosen in the dialog.
     */
    @Override
    public void createBodyData(float data, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.createBodyData(data, userBodyWeightDialogFragment);
        int currentDay = userBodyWeightDialogFragment.getCurrentDay();
        long todayMs = System.currentTimeMillis();
        long ts = ChooseDateUtil.getDayStartTimeMs(todayMs);
        // The 24L literal keeps the offset in long arithmetic. With currentDay 1 the timestamp is
        // today's start minus 86,400,000 ms, one whole day earlier; with 0 it is today's start.
        long timeStamp = ts - currentDay * 24L * 60 * 60 * 1000;

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("ts", String.valueOf(timeStamp));
        map.put("hip", String.valueOf(data));
        BizRequest.getInstance().createBodyData(map, new RequestListener<BaseModel<UserBodyDataModel>>() {
            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onResponse(BaseModel<UserBodyDataModel> model) {
                if (model.isIllegal()) {
                    return;
                }
                if (model.data == null) {
                    return;
                }
                // No cached measurement is updated here; the records are refetched and then the
                // dialog is closed.
                refreshRecord();
                userBodyWeightDialogFragment.dismissRecord();
            }
        });
    }


    /**
     * Same query as getBodyData, used after each successful write; it always renders with
     * isFirstReq false.
     */
    @Override
    public void refreshRecord() {
        super.refreshRecord();
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(type));
        if (null != mDateRangeInfo) {
            long startDateMs = mDateRangeInfo.startDateMs;
            long endDateMs = mDateRangeInfo.endDateMs;
            map.put("dateStart", String.valueOf(startDateMs));
            map.put("dateEnd", String.valueOf(endDateMs));
            LogHelper.i("UserDataWeightFragment", "dateStart" + startDateMs + "        dateEnd:" + endDateMs);
        }
        BizRequest.getInstance().getBodyData(map, new RequestListener<BaseModel<BodyDataModel>>() {
            @Override
            public void onFailure(Throwable e) {
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }

            @Override
            public void onResponse(BaseModel<BodyDataModel> model) {
                isRequsetingExerciseInfo = false;
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data) || model.isIllegal()) {
                    showEmptyStatus();
                    return;
                }
                showExerciseInfo(model.data, false);
            }
        });
    }

    /**
     * Opens the goal picker on the child fragment manager; a target of 0 means none is set, so it
     * starts at 60 instead.
     */
    @Override
    public void recordTarget(final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordTarget(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("目标臀围");
        if (0 == target) {
            userBodyWeightDialogFragment.setSelectedData(60);
        } else {
            userBodyWeightDialogFragment.setSelectedData(target);
        }
        // Hip goals are limited to 30–150, the same bounds recordData uses for readings.
        userBodyWeightDialogFragment.setRange(30, 150f);
        userBodyWeightDialogFragment.setType(type);
        // A goal carries no date, so the day selector is hidden and getCurrentDay is not read on
        // this path.
        userBodyWeightDialogFragment.hideDayChange();
        userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
            @Override
            public void onClick() {
                LogHelper.i("userBodyWeightDialogFragment", "userBodyWeightDialogFragment.getUpDataWeight()" + userBodyWeightDialogFragment.getUpData());
                upDataTarget(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
            }
        });
        userBodyWeightDialogFragment.show(getChildFragmentManager(), UserBodyDataDialogFragment.class.getSimpleName());
    }


    /**
     * Prepares the reading dialog preselected at 60 and wires its button to createBodyData. Unlike
     * recordTarget, it does not call show here but passes the dialog and type on to
     * getCurrentData.
     */
    @Override
    public void recordData(final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordData(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("记录臀围");
        userBodyWeightDialogFragment.setRange(30, 150f);
        userBodyWeightDialogFragment.setType(type);
        userBodyWeightDialogFragment.setSelectedData(60);
        userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
            @Override
            public void onClick() {
                createBodyData(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
            }
        });
        getCurrentData(type, userBodyWeightDialogFragment);

    }


}

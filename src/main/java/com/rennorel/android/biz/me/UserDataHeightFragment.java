/*
 * Drives a body-data screen for height on top of UserBodyDataFragment, supplying the height
 * captions, request keys and picker settings. Reads go through getBodyData and refreshRecord,
 * which fetch records of this type for the current mDateRangeInfo window and hand them to
 * showExerciseInfo. Writes start from recordData or recordTarget. These configure a
 * UserBodyDataDialogFragment whose button sends a reading through createBodyData or a goal through
 * upDataTarget. Each successful write ends with refreshRecord, so the shown records are fetched
 * again. The type value set in initData is sent as dataType on every read and passed to each
 * dialog.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.biz.login.LoginController;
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

public class UserDataHeightFragment extends UserBodyDataFragment {

    /**
     * Runs on every resume, not only the first display, so the records are reloaded each time the
     * fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchUserBodyData(false,true);
    }

    /**
     * The base initData runs first, so assigning type afterwards overrides anything it left there;
     * 4 is the value later sent as dataType and handed to the dialogs.
     */
    @Override
    public void initData() {
        super.initData();
        this.type = 4;
    }

    /**
     * Calls the base setup before relabelling the shared text views with height captions in
     * centimetres.
     */
    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        tvDataText.setText("当前身高(cm)");
        tvDataTextChange.setText("身高变化(cm)");

        tvDataTextDays.setText("身高记录(天)");
        tvTargetText.setText("目标身高");
        tvRecordText.setText("身高记录");
        tvRecord.setText("记录身高");
    }


    /**
     * Queries records of this type and renders them with the caller's isFirstReq flag;
     * refreshRecord builds the same request but always renders with false.
     */
    @Override
    public void getBodyData(boolean isShowDialog, boolean isFirstReq) {
        super.getBodyData(isShowDialog, isFirstReq);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(type));
        // With no range chosen, dateStart and dateEnd are simply left out and the request carries
        // only dataType and the common fields.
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
                // The in-progress flag is cleared on both failure and response, so it is reset
                // however the request ends.
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }

            @Override
            public void onResponse(BaseModel<BodyDataModel> model) {
                isRequsetingExerciseInfo = false;
                // A null reply, null data or a reply the model itself marks invalid all lead to
                // the empty state instead of rendering.
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data) || model.isIllegal()) {
                    showEmptyStatus();
                    return;
                }
                showExerciseInfo(model.data, isFirstReq);
            }
        });
    }


    /**
     * Saves a goal as targetHeight through the user-info endpoint. Only a valid reply with data
     * closes the dialog, writes the value into tvTarget and refetches, so on failure or a rejected
     * reply the dialog stays open and the shown target is unchanged.
     */
    @Override
    public void upDataTarget(float target, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.upDataTarget(target, userBodyWeightDialogFragment);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("targetHeight", String.valueOf(target));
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
     * Stores one height reading dated to the start of the day chosen in the dialog, then refreshes
     * the records once the server accepts it.
     */
    @Override
    public void createBodyData(float data, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.createBodyData(data, userBodyWeightDialogFragment);
        int currentDay = userBodyWeightDialogFragment.getCurrentDay();
        long todayMs = System.currentTimeMillis();
        long ts = ChooseDateUtil.getDayStartTimeMs(todayMs);
        // The 24L literal makes the product a long, so the day offset cannot overflow int.
        // currentDay counts days back from today: with currentDay 2 the timestamp is today's start
        // minus 172,800,000 ms, two whole days earlier.
        long timeStamp = ts - currentDay * 24L * 60 * 60 * 1000;

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("ts", String.valueOf(timeStamp));
        map.put("height", String.valueOf(data));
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
                // The cached height in LoginController is replaced only when the record's
                // createDate equals today's start, so a reading entered for an earlier day does
                // not overwrite the current height.
                if (ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis()) == model.data.createDate) {
                    LoginController.setHeight(model.data.height);
                }
                refreshRecord();
                userBodyWeightDialogFragment.dismissRecord();
            }
        });
    }


    /**
     * Same query as getBodyData, called after each successful write; it always renders with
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
     * Opens the goal picker itself on the child fragment manager, with the day selector hidden
     * because a goal carries no date.
     */
    @Override
    public void recordTarget(final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordTarget(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("目标身高");
        // A target of 0 means no goal is set yet, so the picker starts at the user's stored height
        // instead.
        if (0 == target) {
            userBodyWeightDialogFragment.setSelectedData(LoginController.getHeight());
        } else {
            userBodyWeightDialogFragment.setSelectedData(target);
        }
        // Height goals are limited to 120–220, the same bounds recordData uses for readings.
        userBodyWeightDialogFragment.setRange(120, 220f);
        userBodyWeightDialogFragment.setType(type);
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
     * Prepares the reading dialog preselected at the stored height and wires its button to
     * createBodyData. Unlike recordTarget, it does not call show here but passes the dialog and
     * type on to getCurrentData.
     */
    @Override
    public void recordData(final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordData(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("记录身高");
        userBodyWeightDialogFragment.setRange(120, 220f);
        userBodyWeightDialogFragment.setType(type);
        userBodyWeightDialogFragment.setSelectedData(LoginController.getHeight());
        userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
            @Override
            public void onClick() {
                createBodyData(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
            }
        });
        getCurrentData(type, userBodyWeightDialogFragment);
    }


}

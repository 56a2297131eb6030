/*
 * Fits the shared body-data fragment to chest girth in centimetres, with the data type fixed at 1
 * and the inherited labels set for chest values. getBodyData and refreshRecord fetch the stored
 * records for that type, within the date range when one is set. recordData and recordTarget each
 * set up a UserBodyDataDialogFragment limited to 30 through 150. Its confirm click leads either to
 * createBodyData, which stores a new reading dated a chosen number of days back, or to
 * upDataTarget, which saves the target through modifyUserInfo. On success, each saver refreshes
 * the records and closes the dialog.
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

public class UserDataChestFragment extends UserBodyDataFragment {


    @Override
    public void initData() {
        super.initData();
        // Assigned after super.initData returns; both fetch methods send it as dataType and both
        // dialogs receive it through setType.
        type = 1;

    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        tvDataText.setText("当前胸围(cm)");
        tvDataTextChange.setText("胸围变化(cm)");
        tvDataTextDays.setText("胸围记录(天)");
        tvTargetText.setText("目标胸围");
        tvRecordText.setText("胸围记录");
        // Unlike the BMI fragment, the record button keeps its visibility here.
        tvRecord.setText("记录胸围");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen fetches the data again.
        fetchUserBodyData(false, true);
    }

    @Override
    public void getBodyData(boolean isRefresh, boolean isFirstReq) {
        super.getBodyData(isRefresh, isFirstReq);

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(type));
        // With no range set, no dateStart or dateEnd is sent, only the common fields and dataType.
        if (mDateRangeInfo != null) {
            long startDateMs = mDateRangeInfo.startDateMs;
            long endDateMs = mDateRangeInfo.endDateMs;
            map.put("dateStart", String.valueOf(startDateMs));
            map.put("dateEnd", String.valueOf(endDateMs));
            LogHelper.i("UserDataWeightFragment", "dateStart" + startDateMs + "        dateEnd:" + endDateMs);
        }

        BizRequest.getInstance().getBodyData(map, new RequestListener<BaseModel<BodyDataModel>>() {
            @Override
            public void onResponse(BaseModel<BodyDataModel> model) {
                // Cleared first in both callbacks, so the in-progress flag does not stay set after
                // a reply.
                isRequsetingExerciseInfo = false;
                // A null wrapper, null data or a model that reports itself illegal all show the
                // empty state.
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data) || model.isIllegal()) {
                    showEmptyStatus();
                    return;
                }

                // isFirstReq is forwarded as given, whereas refreshRecord always passes false.
                showExerciseInfo(model.data, isFirstReq);
            }

            @Override
            public void onFailure(Throwable th) {
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }
        });


    }

    @Override
    public void upDataTarget(float chest, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.upDataTarget(chest, userBodyWeightDialogFragment);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        // The value goes out as its String.valueOf text, so 88.0f is sent as "88.0".
        map.put("targetChest", String.valueOf(chest));
        BizRequest.getInstance().modifyUserInfo(map, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                // An illegal reply, or one without data, leaves the dialog open and the target
                // unchanged; onFailure does nothing.
                if (model.isIllegal()) {
                    return;
                }
                if (model.data == null) {
                    return;
                }

                // The dialog closes and the new target shows only after the server accepts the
                // change, and then the records are fetched again.
                userBodyWeightDialogFragment.dismissRecord();
                tvTarget.setText(String.valueOf(chest));
                refreshRecord();
            }

            @Override
            public void onFailure(Throwable th) {

            }
        });
    }


    @Override
    public void createBodyData(float chest, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.createBodyData(chest, userBodyWeightDialogFragment);
        // The dialog's day offset; each unit moves the record's timestamp back by one day.
        int currentDay = userBodyWeightDialogFragment.getCurrentDay();
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        int daystamp = 24 * 60 * 60 * 1000;
        // Example: with currentDay 2, ts is the value getDayStartTimeMs returns for the current
        // time minus 172,800,000 ms, which is two days earlier.
        long ts = ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis()) - currentDay * daystamp;
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("ts", String.valueOf(ts));
        // The reading is sent under the key chest as its String.valueOf text, together with the
        // computed ts.
        map.put("chest", String.valueOf(chest));
        BizRequest.getInstance().createBodyData(map, new RequestListener<BaseModel<UserBodyDataModel>>() {
            @Override
            public void onResponse(BaseModel<UserBodyDataModel> model) {
                // A rejected reply, or one without data, leaves the dialog open; onFailure ignores
                // errors likewise.
                if (model.isIllegal()) {
                    return;
                }
                if (model.data == null) {
                    return;
                }
                // Here the records are fetched again before the dialog is dismissed, the reverse
                // of the order in upDataTarget.
                refreshRecord();
                userBodyWeightDialogFragment.dismissRecord();
            }

            @Override
            public void onFailure(Throwable th) {

            }
        });
    }

    @Override
    public void refreshRecord() {
        super.refreshRecord();
        // Sends the same request as getBodyData, but always passes false as the first-request flag
        // to showExerciseInfo.
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(type));
        if (mDateRangeInfo != null) {
            long startDateMs = mDateRangeInfo.startDateMs;
            long endDateMs = mDateRangeInfo.endDateMs;
            map.put("dateStart", String.valueOf(startDateMs));
            map.put("dateEnd", String.valueOf(endDateMs));
            LogHelper.i("UserDataWeightFragment", "dateStart" + startDateMs + "        dateEnd:" + endDateMs);
        }

        BizRequest.getInstance().getBodyData(map, new RequestListener<BaseModel<BodyDataModel>>() {
            @Override
            public void onResponse(BaseModel<BodyDataModel> model) {
                isRequsetingExerciseInfo = false;
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data) || model.isIllegal()) {
                    showEmptyStatus();
                    return;
                }

                showExerciseInfo(model.data, false);
            }

            @Override
            public void onFailure(Throwable th) {
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }
        });
    }

    @Override
    public void recordTarget(UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordTarget(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("目标胸围");
        // A target of 0 is treated as unset, so the picker starts at 60; otherwise it opens on the
        // current target.
        if (target == 0) {
            userBodyWeightDialogFragment.setSelectedData(60);
        } else {
            userBodyWeightDialogFragment.setSelectedData(target);
        }
        // The same 30 through 150 range as recordData.
        userBodyWeightDialogFragment.setRange(30, 150);
        userBodyWeightDialogFragment.setType(type);
        // Hides the day selector; createBodyData reads that value for the record date, but
        // upDataTarget never does.
        userBodyWeightDialogFragment.hideDayChange();
        // The confirm click sends the dialog's current value to upDataTarget, which saves it as
        // targetChest.
        userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
            @Override
            public void onClick() {
                LogHelper.i("userBodyWeightDialogFragment", "userBodyWeightDialogFragment.getUpDataWeight()" + userBodyWeightDialogFragment.getUpData());
                upDataTarget(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
            }
        });

        // This override shows the dialog itself, through the child fragment manager.
        userBodyWeightDialogFragment.show(getChildFragmentManager(), UserBodyDataDialogFragment.class.getSimpleName());
    }

    @Override
    public void recordData(UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordData(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("记录胸围");
        userBodyWeightDialogFragment.setRange(30, 150);
        // Always opens on 60, whatever the current target is.
        userBodyWeightDialogFragment.setSelectedData(60);
        userBodyWeightDialogFragment.setType(type);
        // Confirming here creates a new dated record through createBodyData instead of changing
        // the target.
        userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
            @Override
            public void onClick() {
                createBodyData(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
            }
        });
        // Hands the type and the dialog to the inherited getCurrentData; this method does not call
        // show itself.
        getCurrentData(type,userBodyWeightDialogFragment);
    }
}

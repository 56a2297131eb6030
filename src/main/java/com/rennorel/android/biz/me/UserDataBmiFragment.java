/*
 * Fits the shared body-data fragment to BMI. It sets the data type to 5, relabels the inherited
 * text views and hides the record button. getBodyData and refreshRecord each fetch the stored
 * records for that type, adding the selected date range when mDateRangeInfo is set, and pass the
 * result to showExerciseInfo, falling back to showEmptyStatus. recordTarget sets up the shared
 * dialog, whose confirm click calls upDataTarget; that method saves the target through
 * modifyUserInfo and, on success, refreshes the records.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.model.BodyDataModel;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.Map;

public class UserDataBmiFragment extends UserBodyDataFragment {


    @Override
    public void initData() {
        super.initData();
        // Assigned after super.initData returns; both fetch methods send it as dataType and
        // recordTarget passes it to the dialog.
        type = 5;

    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        tvDataText.setText("当前BMI");
        tvDataTextChange.setText("BMI变化");
        tvDataTextDays.setText("BMI记录(天)");
        tvTargetText.setText("目标BMI");
        tvRecordText.setText("BMI记录");
        tvRecord.setText("记录BMI");

        // This subclass sets up only the target path, and the record button is hidden.
        tvRecord.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so coming back to the screen fetches the data
        // again.
        fetchUserBodyData(false, true);
    }

    @Override
    public void getBodyData(boolean isRefresh, boolean isFirstReq) {
        // The base getBodyData runs first; this override then sends the BMI request.
        super.getBodyData(isRefresh, isFirstReq);

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(type));
        // With no range set, only the common fields and dataType are sent. Example: startDateMs
        // 1000 and endDateMs 2000 go out as the strings "1000" and "2000".
        if (mDateRangeInfo != null) {
            long startDateMs = mDateRangeInfo.startDateMs;
            long endDateMs = mDateRangeInfo.endDateMs;
            map.put("dateStart", String.valueOf(startDateMs));
            map.put("dateEnd", String.valueOf(endDateMs));
            AliLogManager.loge("UserDataWeightFragment", "dateStart" + startDateMs + "        dateEnd:" + endDateMs);
        }

        BizRequest.getInstance().getBodyData(map, new RequestListener<BaseModel<BodyDataModel>>() {
            @Override
            public void onResponse(BaseModel<BodyDataModel> model) {
                // The in-progress flag is cleared first in both callbacks, so it does not stay set
                // after any reply.
                isRequsetingExerciseInfo = false;
                // A null wrapper, null data or a model whose own isIllegal is true each lead to
                // the empty state instead of showExerciseInfo.
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data) || model.isIllegal()) {
                    showEmptyStatus();
                    return;
                }

                // isFirstReq is passed through unchanged, whereas refreshRecord always passes
                // false.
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
    public void upDataTarget(float weight, UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.upDataTarget(weight, userBodyWeightDialogFragment);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        // The float goes out as its String.valueOf text, so 22.5f is sent as "22.5".
        map.put("targetBmi", String.valueOf(weight));
        BizRequest.getInstance().modifyUserInfo(map, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                // An illegal reply, or one without data, leaves the dialog open and the target
                // text unchanged; onFailure ignores errors the same way.
                if (model.isIllegal()) {
                    return;
                }
                if (model.data == null) {
                    return;
                }

                // Only after the server accepts the change does the code close the dialog, show
                // the new target and fetch the records again.
                userBodyWeightDialogFragment.dismissRecord();
                tvTarget.setText(String.valueOf(weight));
                refreshRecord();
            }

            @Override
            public void onFailure(Throwable th) {

            }
        });
    }

    @Override
    public void recordTarget(UserBodyDataDialogFragment userBodyWeightDialogFragment) {
        super.recordTarget(userBodyWeightDialogFragment);
        userBodyWeightDialogFragment.setTitle("目标BMI");
        // The picker is limited to values from 7 through 105.
        userBodyWeightDialogFragment.setRange(7, 105);
        userBodyWeightDialogFragment.setType(type);
        userBodyWeightDialogFragment.hideDayChange();
        // The confirm click reads the dialog's current value and sends it to upDataTarget.
        userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
            @Override
            public void onClick() {
                LogHelper.i("userBodyWeightDialogFragment", "userBodyWeightDialogFragment.getUpDataWeight()" + userBodyWeightDialogFragment.getUpData());
                upDataTarget(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
            }
        });

        // Unlike the chest version, this override hands the dialog and type to the inherited
        // getCurrentData instead of calling show itself.
        getCurrentData(type,userBodyWeightDialogFragment);
    }


    @Override
    public void refreshRecord() {
        // Sends the same request as getBodyData, but always passes false as the first-request
        // flag; upDataTarget calls it after a target is saved.
        super.refreshRecord();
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
}

/*
 * Shows and edits waist measurements on top of UserBodyDataFragment, with type 2 as the dataType
 * for every read and for both dialogs. Reads go through BizRequest.getBodyData, optionally bounded
 * by the inherited mDateRangeInfo, and end in showExerciseInfo or showEmptyStatus. The target
 * dialog sends targetWaist through modifyUserInfo, and the record dialog sends a waist value with
 * a day-start timestamp through createBodyData. Each successful write ends in refreshRecord, which
 * re-reads the data as a non-first request.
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

/**
 * 腰围
 */
public class UserDataWaistlineFragment extends UserBodyDataFragment {

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, not only the first, so the shown data is reloaded each time the page
    // comes back to the front.
    fetchUserBodyData(false, true);
  }

  @Override
  public void initData() {
    super.initData();
    // Assigned after super.initData() so this value wins; 2 is sent as dataType and passed to both
    // dialogs through setType and getCurrentData.
    type = 2;
  }

  @Override public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.initView(view, savedInstanceState);
    tvDataText.setText("当前腰围(cm)");
    tvDataTextChange.setText("腰围变化(cm)");
    tvDataTextDays.setText("腰围记录(天)");
    tvTargetText.setText("目标腰围");
    tvRecordText.setText("腰围记录");
    tvRecord.setText("记录腰围");
  }

  @Override public void getBodyData(boolean isCache, final boolean isFirstReq) {
    super.getBodyData(isCache, isFirstReq);
    Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
    params.put("dataType", String.valueOf(type));
    // Without a chosen date range, the request carries only the common fields and dataType, with
    // no dateStart or dateEnd.
    if (mDateRangeInfo != null) {
      final long dateStart = mDateRangeInfo.startDateMs;
      final long dateEnd = mDateRangeInfo.endDateMs;
      params.put("dateStart", String.valueOf(dateStart));
      params.put("dateEnd", String.valueOf(dateEnd));
      LogHelper.i("UserDataWeightFragment", "dateStart" + dateStart + "        dateEnd:" + dateEnd);
    }
    BizRequest.getInstance().getBodyData(params, new RequestListener<BaseModel<BodyDataModel>>() {
      @Override public void onResponse(BaseModel<BodyDataModel> response) {
        isRequsetingExerciseInfo = false;
        // A null response, null or illegal data, or a response that reports itself illegal all
        // lead to the empty state.
        if (!ObjectHelper.isIllegal(response) && !ObjectHelper.isIllegal(response.data) && !response.isIllegal()) {
          showExerciseInfo(response.data, isFirstReq);
        } else {
          showEmptyStatus();
        }
      }

      @Override public void onFailure(Throwable error) {
        isRequsetingExerciseInfo = false;
        showEmptyStatus();
      }
    });
  }

  @Override public void upDataTarget(final float target,
                                     final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
    super.upDataTarget(target, userBodyWeightDialogFragment);
    Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
    // String.valueOf(float) keeps a decimal, so a target of 70 is sent as "70.0".
    params.put("targetWaist", String.valueOf(target));
    BizRequest.getInstance().modifyUserInfo(params, new RequestListener<BaseModel<LoginModel>>() {
      @Override public void onResponse(BaseModel<LoginModel> response) {
        // An illegal response or null data returns silently, and onFailure is empty, so the dialog
        // stays open and the shown target is unchanged.
        if (response.isIllegal()) {
          return;
        }
        if (response.data == null) {
          return;
        }
        // Runs only after the server accepted the change: close the dialog, show the new target,
        // then re-read the data.
        userBodyWeightDialogFragment.dismissRecord();
        tvTarget.setText(String.valueOf(target));
        refreshRecord();
      }

      @Override public void onFailure(Throwable error) {

      }
    });

  }

  @Override
  public void createBodyData(final float weight, final UserBodyDataDialogFragment userBodyDataDialogFragment) {
    super.createBodyData(weight, userBodyDataDialogFragment);
    // The record time is today's start minus the dialog's day count in whole days: day 0 gives
    // today's start, and day 2 gives 2 × 86,400,000 = 172,800,000 ms earlier.
    int day = userBodyDataDialogFragment.getCurrentDay();
    long currentDayMs = ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis());
    long createTimeMs = currentDayMs - (day * 86400000);
    Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
    params.put("ts", String.valueOf(createTimeMs));
    params.put("waist", String.valueOf(weight));
    BizRequest.getInstance().createBodyData(params, new RequestListener<BaseModel<UserBodyDataModel>>() {
      @Override
      public void onResponse(BaseModel<UserBodyDataModel> response) {
        if (response.isIllegal()) {
          return;
        }
        if (response.data == null) {
          return;
        }
        // Data is re-read before the dialog is closed, the reverse of the order used after a
        // target update.
        refreshRecord();
        userBodyDataDialogFragment.dismissRecord();
      }

      @Override
      public void onFailure(Throwable error) {

      }
    });

  }

  /**
   * Repeats the read in getBodyData, but without calling super.getBodyData and always as a
   * non-first request.
   */
  @Override public void refreshRecord() {
    super.refreshRecord();
    Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
    params.put("dataType", String.valueOf(type));
    if (mDateRangeInfo != null) {
      final long dateStart = mDateRangeInfo.startDateMs;
      final long dateEnd = mDateRangeInfo.endDateMs;
      params.put("dateStart", String.valueOf(dateStart));
      params.put("dateEnd", String.valueOf(dateEnd));
      LogHelper.i("UserDataWeightFragment", "dateStart" + dateStart + "        dateEnd:" + dateEnd);
    }
    BizRequest.getInstance().getBodyData(params, new RequestListener<BaseModel<BodyDataModel>>() {
      @Override public void onResponse(BaseModel<BodyDataModel> response) {
        isRequsetingExerciseInfo = false;
        if (!ObjectHelper.isIllegal(response) && !ObjectHelper.isIllegal(response.data) && !response.isIllegal()) {
          showExerciseInfo(response.data, false);
        } else {
          showEmptyStatus();
        }
      }

      @Override public void onFailure(Throwable error) {
        isRequsetingExerciseInfo = false;
        showEmptyStatus();
      }
    });
  }

  @Override
  public void recordTarget(UserBodyDataDialogFragment userBodyWeightDialogFragment) {
    super.recordTarget(userBodyWeightDialogFragment);
    userBodyWeightDialogFragment.setTitle("目标腰围");
    // A target of 0 is treated as no target yet, so the picker starts at 60; otherwise it starts
    // at the saved target.
    if (target == 0) {
      userBodyWeightDialogFragment.setSelectedData(60);
    } else {
      userBodyWeightDialogFragment.setSelectedData(target);
    }
    userBodyWeightDialogFragment.setRange(30, 150);
    // A target has no date, so the day selector is hidden; the record dialog keeps it, since
    // createBodyData reads getCurrentDay.
    userBodyWeightDialogFragment.hideDayChange();
    userBodyWeightDialogFragment.setType(type);
    userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
          @Override
          public void onClick() {
            LogHelper.i("userBodyWeightDialogFragment", "userBodyWeightDialogFragment.getUpDataWeight()" + userBodyWeightDialogFragment.getUpData());
            upDataTarget(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
          }
        });
    userBodyWeightDialogFragment.show(
        getChildFragmentManager(), UserBodyDataDialogFragment.class.getSimpleName());
  }

  @Override
  public void recordData(final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
    super.recordData(userBodyWeightDialogFragment);
    userBodyWeightDialogFragment.setTitle("记录腰围");
    userBodyWeightDialogFragment.setRange(30, 150);
    userBodyWeightDialogFragment.setType(type);
    // The record picker always starts at 60 here, whatever the current target or latest waist
    // value.
    userBodyWeightDialogFragment.setSelectedData(60);

    userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
      @Override
      public void onClick() {
        createBodyData(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
      }
    });

    // Unlike recordTarget, this method does not call show itself; it ends by handing the
    // configured dialog and type to the inherited getCurrentData.
    getCurrentData(type, userBodyWeightDialogFragment);

  }

}

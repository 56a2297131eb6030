/*
 * Shows and edits body weight in kilograms on top of UserBodyDataFragment, with type 0 as the
 * dataType for reads and dialogs. Reads go through BizRequest.getBodyData with the inherited date
 * range. Both successful writes end in refreshRecord: a targetWeight through modifyUserInfo, or a
 * weight record through createBodyData. Dialog start values come from the weight held by
 * LoginController, and a saved record dated today is written back into LoginController, so the
 * next record dialog starts from it. Failed writes do nothing and leave the dialog open.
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

public class UserDataWeightFragment extends UserBodyDataFragment {

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, not only the first.
    fetchUserBodyData(false, true);
  }

  @Override
  public void initData() {
    super.initData();
    // Set after super.initData() so it overrides the parent's value; 0 is the dataType for weight
    // in reads and dialogs.
    type = 0;

  }

  @Override
  public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.initView(view, savedInstanceState);
    tvDataText.setText("当前体重(kg)");
    tvDataTextChange.setText("体重变化(kg)");
    tvDataTextDays.setText("体重记录(天)");
    tvTargetText.setText("目标体重");
    tvRecordText.setText("体重记录");
    tvRecord.setText("记录体重");
  }

  @Override public void getBodyData(boolean isCache, final boolean isFirstReq) {
    super.getBodyData(isCache, isFirstReq);
    Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
    params.put("dataType", String.valueOf(type));
    // Without a chosen range, only dataType and the common fields are sent.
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
        // A null response, null or illegal data, or an illegal response shows the empty state, and
        // onFailure does the same.
        if (!ObjectHelper.isIllegal(response) && !ObjectHelper.isIllegal(response.data) && !response.isIllegal()) {
          // isFirstReq is passed through unchanged; refreshRecord always passes false.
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
    // Sent as String.valueOf(float), so 65 becomes "65.0".
    params.put("targetWeight", String.valueOf(target));
    BizRequest.getInstance().modifyUserInfo(params, new RequestListener<BaseModel<LoginModel>>() {
      @Override public void onResponse(BaseModel<LoginModel> response) {
        // Illegal responses, null data and failures are all ignored, leaving the dialog open and
        // the target label unchanged.
        if (response.isIllegal()) {
          return;
        }
        if (response.data == null) {
          return;
        }
        userBodyWeightDialogFragment.dismissRecord();
        tvTarget.setText(String.valueOf(target));
        refreshRecord();
      }

      @Override public void onFailure(Throwable error) {

      }
    });
  }

  /**
   * @param weight 体重单位为：千克
   */
  @Override
  public void createBodyData(final float weight, final UserBodyDataDialogFragment userBodyDataDialogFragment) {
    super.createBodyData(weight, userBodyDataDialogFragment);
    // The record time is today's start minus the dialog's day count: day 0 is today's start, and
    // day 1 is 86,400,000 ms earlier.
    int day = userBodyDataDialogFragment.getCurrentDay();
    long currentDayMs = ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis());
    long createTimeMs = currentDayMs - (day * 86400000);
    Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
    params.put("ts", String.valueOf(createTimeMs));
    params.put("weight", String.valueOf(weight));
    BizRequest.getInstance().createBodyData(params, new RequestListener<BaseModel<UserBodyDataModel>>() {
      @Override
      public void onResponse(BaseModel<UserBodyDataModel> response) {
        if (response.isIllegal()) {
          return;
        }
        if (response.data == null) {
          return;
        }
        // Only a record whose server createDate equals today's start updates the stored weight; a
        // back-dated record, such as day 1, is saved but leaves LoginController unchanged.
        if (ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis()) == response.data.createDate) {
          LoginController.setWeight(response.data.weight);
        }
        // The data is re-read first, then the dialog is closed; the target update closes the
        // dialog first instead.
        refreshRecord();
        userBodyDataDialogFragment.dismissRecord();
      }

      @Override
      public void onFailure(Throwable error) {

      }
    });

  }

  /**
   * Same request as getBodyData, but without super.getBodyData and never as a first request.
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
          //不是第一次获取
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
    userBodyWeightDialogFragment.setTitle("目标体重");
    // A target of 0 means none is set, so the picker starts 3 kg below the stored weight but not
    // below 30: 70 gives 67, while 32 gives 29 and is raised to 30.
    if (target == 0) {
      if ((LoginController.getWeight() - 3) < 30) {
        userBodyWeightDialogFragment.setSelectedData((float) 30);
      } else {
        userBodyWeightDialogFragment.setSelectedData(LoginController.getWeight() - 3);
      }
    } else {
      userBodyWeightDialogFragment.setSelectedData(target);
    }
    userBodyWeightDialogFragment.setRange(30, 150);
    userBodyWeightDialogFragment.setType(type);
    // The day selector is hidden because a target has no date; createBodyData, by contrast, reads
    // getCurrentDay from the record dialog.
    userBodyWeightDialogFragment.hideDayChange();
    // Confirming passes the picked value to upDataTarget, which closes the dialog only on success.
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


  /**
   * 记录体重，不是目标体重
   */
  @Override
  public void recordData(final UserBodyDataDialogFragment userBodyWeightDialogFragment) {
    super.recordData(userBodyWeightDialogFragment);
    userBodyWeightDialogFragment.setTitle("记录体重");
    userBodyWeightDialogFragment.setRange(30, 150);
    userBodyWeightDialogFragment.setType(type);
    // The test subtracts 3 but the value shown does not: a stored 70 gives 67, which is not below
    // 30, so 70 is shown; a stored 31 gives 28, so 30 is shown.
    if ((LoginController.getWeight() - 3) < 30) {
      userBodyWeightDialogFragment.setSelectedData((float) 30);
    } else {
      userBodyWeightDialogFragment.setSelectedData(LoginController.getWeight()
      );
    }
    userBodyWeightDialogFragment.setRecodeOnClickListener(new UserBodyDataDialogFragment.RecodeOnClickListener() {
      @Override
      public void onClick() {
        // Confirming saves the picked kilograms as a record for the selected day.
        createBodyData(userBodyWeightDialogFragment.getUpData(), userBodyWeightDialogFragment);
      }
    });

    // Does not call show here, unlike recordTarget; the configured dialog and type go to the
    // inherited getCurrentData last.
    getCurrentData(type, userBodyWeightDialogFragment);

  }




}

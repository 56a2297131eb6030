/*
 * Screen where the user picks one of two dance modes, 1 (same-screen) or 2 (rear), then starts the
 * course with that mode. onModeSelected is the single place that stores the choice in mSelectMode
 * and repaints both cards. It needs the views found in initView, because both initData and the
 * card clicks call it. Each card click also saves the choice in SPManager, and initData reads it
 * back on the next visit. While registered on the event bus, LoadingEvent messages show or hide
 * one reused progress dialog.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.view.TextRoundProgressDialog;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.makeramen.roundedimageview.RoundedImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class YSJDSelectModeActivity extends BaseActivity {

  private static final String TAG  = YSJDSelectModeActivity.class.getSimpleName();


  private RoundedImageView rivModeTV;


  private RoundedImageView rivModePhone;


  private TextView tvChooseTv;


  private TextView tvChoosePhone;


  /**
   * Current mode: 0 means nothing chosen and blocks the next step, while 1 and 2 match the two
   * cards. Any other value is stored but leaves the highlight unchanged.
   */
  private int         mSelectMode = 0;
  /**
   * Created on the first loading event and reused for every later one.
   */
  private TextRoundProgressDialog loadingDialog;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AliLogManager.loge(TAG, "onCreate");
    // Paired with the unregister in onDestroy, so onEvent only receives events while the activity
    // exists.
    EventBusManager.register(this);
  }

  @Override
  public void initView(@Nullable Bundle savedInstanceState) {
    super.initView(savedInstanceState);
    initTitleBar();
    titleBarView.setCenterText("选择模式");
    titleBarView.setRightImage(R.drawable.use_help);
    // The help icon in the title bar opens an introduction web page.
    titleBarView.setOnRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BizWebViewActivity.start(YSJDSelectModeActivity.this, "https://h5.dance-app.example/app/dance/introduce");
      }
    });
    rivModeTV = findViewById(R.id.iv_choose_tv);
    rivModePhone = findViewById(R.id.iv_choose_phone);
    // This row opens a web page that explains projection.
    RelativeLayout rvExplainProjection = findViewById(R.id.rv_explain_projection);
    rvExplainProjection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BizWebViewActivity.start(YSJDSelectModeActivity.this, "https://h5.dance-app.example/app/dance/explainProjection");
      }
    });
    tvChooseTv = findViewById(R.id.tv_choose_tv_text);
    tvChoosePhone = findViewById(R.id.tv_choose_phone_text);
    // Both cards get the same corners and border width up front, so onModeSelected only has to
    // swap border colours. Colour 0 is transparent and hides the border of the unselected card.
    rivModePhone.setCornerRadius(35f);
    rivModePhone.setBorderWidth(4f);
    rivModeTV.setCornerRadius(35f);
    rivModeTV.setBorderWidth(4f);

    TextView tvNextStep = findViewById(R.id.tv_next_step);
    tvNextStep.setOnClickListener(v -> {
      // Drops a second tap that arrives too quickly, so the course is not started twice.
      if (DisplayUtils.isFastDoubleClickNew(v.getId())) {
        return;
      }
      // Still 0 only when neither a saved choice nor the default mode gave 1 or 2 through
      // onModeSelected.
      if (mSelectMode == 0) {
        ToastManager.show(YSJDSelectModeActivity.this,"请先选择一种跳舞模式");
        return;
      }
      AliLogManager.loge(TAG, "tvNextStep mSelectMode " + mSelectMode);
      // 直接进页
      YSBSCourseService.getInstance().startJustDanceCourseWithMode(mSelectMode);
    });

    ConstraintLayout clModeTv = findViewById(R.id.cl_mode_mirror_tv);
    // Saving under the same key that initData reads makes this card the preselected one next time.
    clModeTv.setOnClickListener(v -> {
      // 选择同屏模式
      SPManager.getInstance().putInt(YSJDSelectModeActivity.this, "just_dance_user_select_mirror_mode", 1);
      onModeSelected(1);
    });

    ConstraintLayout clModePhone = findViewById(R.id.cl_mode_phone);
    clModePhone.setOnClickListener(v -> {
      // 选择后置模式
      SPManager.getInstance().putInt(YSJDSelectModeActivity.this, "just_dance_user_select_mirror_mode", 2);
      onModeSelected(2);
    });
  }

  @Override
  public void initData() {
    super.initData();
    int defaultMode = RobustParser.getInstance().getJustDanceDefaultMode();

    // 用户选过的模式优先于默认模式
    int mode = SPManager.getInstance().getInt(YSJDSelectModeActivity.this, "just_dance_user_select_mirror_mode",0);
    // A saved choice wins over the default. Example: default 1 with saved 2 gives 2. With nothing
    // saved, getInt returns 0 and the default 1 stays.
    if(mode != 0){
      defaultMode = mode;
    }
    onModeSelected(defaultMode);

  }

  /**
   * Stores the mode, then highlights exactly one card. The chosen card's border and label take the
   * accent colour, the other label turns dark grey, and the other border becomes transparent.
   */
  private void onModeSelected(int modeType) {
    mSelectMode = modeType;
    switch (mSelectMode) {
      case 1:
        rivModeTV.setBorderColor(Color.parseColor("#ff5c4d"));
        tvChooseTv.setTextColor(Color.parseColor("#ff5c4d"));
        tvChoosePhone.setTextColor(Color.parseColor("#333333"));
        rivModePhone.setBorderColor(0);
        break;
      case 2:
        rivModePhone.setBorderColor(Color.parseColor("#ff5c4d"));
        tvChooseTv.setTextColor(Color.parseColor("#333333"));
        tvChoosePhone.setTextColor(Color.parseColor("#ff5c4d"));
        rivModeTV.setBorderColor(0);
        break;
      default:
        break;
    }
  }

  @Override
  public int getRootLayout() {
    return R.layout.activity_ysjd_select_mode;
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBusManager.unregister(this);
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventBusEvents.LoadingEvent event) {
    handleLoadingEvent(event, getSupportFragmentManager());
  }


  /**
   * Shows the dialog while event.isLoading is true and dismisses it otherwise.
   */
  public void handleLoadingEvent(EventBusEvents.LoadingEvent event, FragmentManager fragmentManager) {
    if (event.isLoading) {
      showLoading(getSupportFragmentManager());
    } else {
      hideLoading();
    }
  }

  private void showLoading(FragmentManager fragmentManager) {
    if(loadingDialog == null){
      loadingDialog = new TextRoundProgressDialog();
    }
    // The isAdded check stops the same dialog fragment from being shown twice when loading events
    // arrive in a row. executePendingTransactions commits the show at once, so the next event
    // already sees isAdded as true.
    if (!loadingDialog.isAdded()) {
      loadingDialog.show(fragmentManager, TextRoundProgressDialog.class.getSimpleName());
      fragmentManager.executePendingTransactions();
    }
  }

  private void hideLoading() {
    if(loadingDialog != null){
      // dismissAllowingStateLoss can still dismiss after the activity state has been saved, where
      // a plain dismiss would throw.
      loadingDialog.dismissAllowingStateLoss();
    }
  }

}

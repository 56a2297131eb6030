/*
 * Shows a centred, non-cancelable promotional popup whose picture comes from a local file and
 * whose tap target depends on the popup model. The host must call setLaunchPopupModel and
 * setImageResource before the view is built, because initView reads both to size and load the
 * picture. Tapping the picture routes through dealJumpByRules and then dismisses; the close icon
 * only dismisses. enroll posts a schedule enrollment and, by the returned state, opens payment,
 * broadcasts a PaySuccessEvent, or shows the server hint.
 */
package com.rennorel.android.biz.growth;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennorel.android.R;
import com.rennorel.android.biz.growth.activity.Sales2BizEnrollActivity;
import com.rennorel.android.biz.growth.model.LaunchPopupModel;
import com.rennorel.android.biz.plan.PayActivity;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GrowthSplashDialogFragment extends AnimDialogFragment {

    private LaunchPopupModel launchPopupModel;

    private LoadingHelper loadingHelper;

    /**
     * Schedule name, coach name and start date are copied from the enrollment response and
     * forwarded to PayActivity as string extras.
     */
    private String mScheduleName = "";

    private String mCoachName = "";

    private long mStartDate;

    private File resource;

    @Override
    protected void initView(View view) {
        // Back presses and outside touches cannot close the popup, so the close icon or a tap on
        // the picture are the only ways out.
        setCancelable(false);
        final RoundedImageView scheduleImage = (RoundedImageView) view.findViewById(R.id.iv_schedule);
        ImageView closeImg = (ImageView) view.findViewById(R.id.iv_biz_dialog_close);
        // With no file, the picture keeps its layout size and shows nothing, yet tapping it still
        // triggers the jump.
        if (resource != null) {
            int imageWidth = DisplayUtils.dp2px(getContext(), 280);
            // The model is read without a null check here, so it must be set whenever a file is
            // set.
            float rate = ((float) launchPopupModel.launchPopupImage.height / launchPopupModel.launchPopupImage.width);
            int heightByRate = Math.round(imageWidth * rate);

            int imageHeight = heightByRate;
            // Caps the height at a 560:960 width-to-height shape; if dp2px gives 560 px, the cap
            // is 960, and a 1000x750 source (rate 0.75) gives 420, which wins the min below.
            int heightByResolution = Math.round((float)imageWidth / 560f * 960f);

            imageHeight = Math.min(imageHeight, heightByResolution);
            ViewGroup.LayoutParams layoutParams = scheduleImage.getLayoutParams();
            layoutParams.height = imageHeight;
            layoutParams.width = imageWidth;
            scheduleImage.setLayoutParams(layoutParams);
            scheduleImage.setImageURI(Uri.fromFile(resource));
        }
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }
                dismiss();
            }
        });

        // Created here and used by enroll, so enroll relies on initView having run first.
        loadingHelper = new LoadingHelper();
        scheduleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }
                // Dismissal happens after the jump even when case 3 has an empty URL and nothing
                // opens.
                if (launchPopupModel != null) {
                    dealJumpByRules();
                    dismiss();
                }
            }
        });
    }

    public void setLaunchPopupModel(LaunchPopupModel launchPopupModel) {
        this.launchPopupModel = launchPopupModel;
    }

    public void setImageResource(File resource) {
        this.resource = resource;
    }

    private void enroll() {
        // Each exit from the listener below, including failure, dismisses this loader first.
        loadingHelper.show(getChildFragmentManager());
        Map<String, String> option = BizCommonFieldMap.buildCommonFieldMap();
        option.put("scheduleId", String.valueOf(launchPopupModel.scheduleId));
        BizRequest.getInstance().scheduleEnroll(option, new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> response) {
                loadingHelper.dismiss();
                if (ObjectHelper.isIllegal(response)) {
                    return;
                }
                String alertTip = response.getHint();
                // A rejected response or missing data shows the server hint instead of proceeding.
                if (response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    ToastManager.show(getContext(), alertTip);
                    return;
                }

                int enrollState = response.data.state;
                // State 2 leads to payment, state 1 to the enrolled path, and any other state just
                // shows the hint.
                if (enrollState == 2) {
                    String orderId = response.data.orderId;
                    ScheduleModel scheduleModel = response.data.schedule;
                    // Without a schedule the payment screen is not opened and nothing is shown.
                    if (ObjectHelper.isIllegal(scheduleModel)) {
                        return;
                    }
                    mScheduleName = scheduleModel.scheduleName;
                    mCoachName = scheduleModel.teacher.teacherName;
                    mStartDate = scheduleModel.startDate;
                    HashMap<String,String> params = new HashMap<>();
                    params.put("orderId",orderId);
                    params.put("scheduleName",mScheduleName);
                    params.put("coachName",mCoachName);
                    params.put("startDate",String.valueOf(mStartDate));
                    // The fee is divided by 100 before being passed on, so 1990 becomes "19.9".
                    params.put("totalFee",String.valueOf(response.data.totalFee / 100f));
                    // The hint is forwarded only when non-empty, so PayActivity may receive no
                    // alert_tip key.
                    if(!TextUtils.isEmpty(alertTip)){
                        params.put("alert_tip",alertTip);
                    }
                    PayActivity.start(getActivity(), params, scheduleModel, response.data.needPhone);
                } else if (enrollState == 1) {
                    //报名成功
                    String orderId = response.data.orderId;
                    // The order id is stored as a long under lastestOrderId only when one was
                    // returned.
                    if (!TextUtils.isEmpty(orderId)) {
                        SPManager.getInstance().putLong(getActivity(), "lastestOrderId", Long.parseLong(orderId));
                    }
                    // Dismisses before posting so the popup is gone when subscribers react to the
                    // event.
                    dismiss();
                    EventBusEvents.PaySuccessEvent event = new EventBusEvents.PaySuccessEvent();
                    event.coachName = "";
                    event.alertTip = alertTip;
                    event.enrollPopupModel = response.data.enrollPopup;
                    EventBusManager.post(event);
                } else {
                    ToastManager.show(getContext(), alertTip);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                loadingHelper.dismiss();
            }
        });
    }

    private void dealJumpByRules() {
        // Only type 3 opens the web page; type 5 and every other type open the enrollment activity
        // for the model's scheduleId.
        switch (launchPopupModel.adContentType) {
            //运营活动页(3)
            case 3:
                if (!TextUtils.isEmpty(launchPopupModel.h5Url)) {
                    BizWebViewActivity.start(getActivity(), launchPopupModel.h5Url, "", launchPopupModel.scheduleId);
                }
                break;
            case 5:
                Sales2BizEnrollActivity.start(getActivity(), launchPopupModel.scheduleId);
                break;
            default:
                Sales2BizEnrollActivity.start(getActivity(), launchPopupModel.scheduleId);
                break;
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.growth_splash_dialog_fragment;
    }

    @Override
    protected int getDialogAnimationRes() {
        return R.style.style_growth_splash_dialog;
    }

    @Override
    public float getDimAmount() {
        // Dims the screen behind the popup at 80% opacity.
        return 0.8f;
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }
}

/*
 * Builds the plan-package screen that ends the questionnaire. initData sends the collected
 * questionnaire feedback, plus an optional coach id from the launching intent, to
 * scheduleCustomize. showContent keeps the returned ScheduleCustomizeModel and uses the slim plan
 * strategy from RobustParser to pick the comparison image, the starting product list and which
 * coach views are visible. showPackageList fills the horizontal package list and records the
 * tapped product in curProductModel, which the pay button needs before it calls scheduleEnroll. An
 * enroll state of 2 opens the payment screen. A state of 1 stores the order id, posts a
 * PaySuccessEvent and returns to the main screen, and any other state shows the server hint as a
 * toast.
 */
package com.rennorel.android.biz.plan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.adapter.SlimPlanPackageAdapter;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.ScheduleCustomizeModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SlimPlanSelectActivity extends BaseActivity {

    private static final String TAG = SlimPlanSelectActivity.class.getSimpleName();

    /**
     * Intent extra key that start() writes and initData reads back; the coach id travels as a
     * string and is forwarded unchanged as the coachId form field.
     */
    private static final String KEY_COACH_ID = "coach_id";

    private ImageView ivCompare;
    private View vChooseCoach;
    private View vCoach;
    private ImageView ivCoachAvatar;
    private TextView tvCoachTip;
    private RecyclerView rvPackage;
    private TextView tvPay;

    /**
     * Set only by showContent, and only from a non-null response; while it is still null, the
     * coach toggles change their selection and views but leave the package list alone.
     */
    private ScheduleCustomizeModel scheduleCustomizeModel;
    /**
     * Package currently chosen in the list; showPackageList resets it to null whenever the adapter
     * is replaced, and the pay button ignores taps while it is null.
     */
    private ProductModel curProductModel;

    /**
     * One helper for the enroll request: shown before the call and dismissed in both onResponse
     * and onFailure, so every outcome closes it.
     */
    private LoadingHelper loadingHelper = new LoadingHelper();

    @Override
    public int getRootLayout() {
        return R.layout.activity_slim_plan_select;
    }

    /**
     * Empty override swallows the system back key, so the screen can only be left through the
     * title bar button or after a successful enroll.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();

        titleBarView.showTitleBarShadow(false);
        titleBarView.setCenterText("目标即将达成");

        tvPay = findViewById(R.id.tv_pay);
        rvPackage = findViewById(R.id.rv_package);
        ivCompare = findViewById(R.id.iv_compare);
        vChooseCoach = findViewById(R.id.v_choose_coach);
        View vHasCoach = findViewById(R.id.v_has_coach);
        View vNoCoach = findViewById(R.id.v_no_coach);
        TextView tvWeight = findViewById(R.id.tv_weight);
        TextView tvStart = findViewById(R.id.tv_start);
        TextView tvEnd = findViewById(R.id.tv_end);
        vCoach = findViewById(R.id.v_coach);
        ivCoachAvatar = findViewById(R.id.iv_coach_avatar);
        tvCoachTip = findViewById(R.id.tv_coach_tip);

        // The period shown runs from today to 45 days later: 1000L * 60 * 60 * 24 * 45 =
        // 3,888,000,000 ms, which is larger than the int maximum of 2,147,483,647, so the L suffix
        // keeps the product in long arithmetic.
        long curTime = new Date().getTime();
        tvStart.setText(DateHelper.getStringDateByTimestamp(curTime, "MM/dd"));
        tvEnd.setText(String.format("至%s", DateHelper.getStringDateByTimestamp(curTime + 1000L * 60 * 60 * 24 * 45, "MM/dd")));

        // Under strategy 1 the left icon becomes a close icon, and the back listener below checks
        // the same value to show the quit dialog instead of simply finishing.
        if (RobustParser.getInstance().getSlimPlanStrategy() == 1) {
            titleBarView.setLeftImage(R.drawable.icon_title_bar_left_close);
        }

        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RobustParser.getInstance().getSlimPlanStrategy() == 1) {
                    QuestionnaireController.getInstance().showSelectPlanQuitDialog(SlimPlanSelectActivity.this);
                } else {
                    finish();
                }
            }
        });

        tvWeight.setText(String.valueOf(LoginController.getWeight()));

        // 有教练版本
        vHasCoach.setSelected(true);
        // The coach version starts selected, which matches the hasCoachProductList that strategies
        // 0 and 2 load first in showContent.
        vHasCoach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vHasCoach.setSelected(true);
                vNoCoach.setSelected(false);
                // The choice is written to the shared QuestionnaireController so later steps can
                // read it; the coach card's visibility follows the toggle too, shown here and
                // hidden in the no-coach listener.
                QuestionnaireController.getInstance().setHasCoach(true);
                if (scheduleCustomizeModel != null) {
                    // This rebuilds the adapter and clears curProductModel until a new
                    // package is chosen.
                    showPackageList(scheduleCustomizeModel.hasCoachProductList);
                }
                vCoach.setVisibility(View.VISIBLE);
            }
        });

        // 无教练版
        vNoCoach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vHasCoach.setSelected(false);
                vNoCoach.setSelected(true);
                QuestionnaireController.getInstance().setHasCoach(false);
                if (scheduleCustomizeModel != null) {
                    // Switching to the no-coach list has the same effect: a new adapter, and
                    // curProductModel cleared until a package is tapped again.
                    showPackageList(scheduleCustomizeModel.noCoachProductList);
                }
                vCoach.setVisibility(View.GONE);
            }
        });

        // Packages scroll sideways; the adapter itself is attached later by showPackageList once
        // data arrives.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvPackage.setLayoutManager(linearLayoutManager);

        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chosen package the tap is ignored with no message and no request.
                if (curProductModel == null) {
                    return;
                }

                loadingHelper.show(getSupportFragmentManager());

                Map<String, String> commonFieldMap = BizCommonFieldMap.buildCommonFieldMap();
                // Both ids go as strings in the form fields, on top of the common fields from
                // BizCommonFieldMap.
                commonFieldMap.put("productId", String.valueOf(curProductModel.productId));
                commonFieldMap.put("scheduleId", String.valueOf(curProductModel.scheduleId));
                BizRequest.getInstance().scheduleEnroll(commonFieldMap, new RequestListener<BaseModel<EnrollModel>>() {
                    @Override
                    public void onResponse(BaseModel<EnrollModel> baseModel) {
                        loadingHelper.dismiss();

                        // The hint is read before the checks because the payment map, the success
                        // event and the error toast all use it.
                        String alertMsg = baseModel.getHint();
                        // Both the response wrapper and its data must pass their checks; if either
                        // fails, nothing further happens beyond the loading dialog already being
                        // dismissed.
                        if (!baseModel.isIllegal() && !ObjectHelper.isIllegal(baseModel.data)) {
                            // 成功
                            int state = baseModel.data.state;
                            if (state == 2) {
                                // 待支付
                                String orderId = baseModel.data.orderId;

                                HashMap<String, String> payMap = new HashMap<>();
                                payMap.put("orderId", orderId);
                                payMap.put("scheduleName", baseModel.data.schedule.scheduleName);
                                // The fee is divided by 100f and turned into a string, so a fee of
                                // 9950 is passed as "99.5", because String.valueOf of a float
                                // drops trailing zeros.
                                payMap.put("totalFee", String.valueOf(baseModel.data.totalFee / 100f));
                                // alert_tip is only added when the server sent a non-empty hint.
                                if (!TextUtils.isEmpty(alertMsg)) {
                                    payMap.put("alert_tip", alertMsg);
                                }
                                // This screen stays open under the payment screen, since finish is
                                // only called on the direct-success path.
                                PayActivity.start(SlimPlanSelectActivity.this, payMap, baseModel.data.schedule, true);
                            } else if (state == 1) {
                                // 直接报名成功
                                String orderId = baseModel.data.orderId;
                                // The order id is stored as a long under "lastestOrderId", so it
                                // must be a numeric string here.
                                if (!TextUtils.isEmpty(orderId)) {
                                    // 本地记录最新的订单号
                                    SPManager.getInstance().putLong(SlimPlanSelectActivity.this, "lastestOrderId", Long.parseLong(orderId));
                                }

                                // Subscribers receive an empty coach name, the server hint and the
                                // enroll popup data from the response.
                                EventBusEvents.PaySuccessEvent event = new EventBusEvents.PaySuccessEvent();
                                event.coachName = "";
                                event.alertTip = alertMsg;
                                event.enrollPopupModel = baseModel.data.enrollPopup;
                                EventBusManager.post(event);

                                // Opens the main screen and then finishes this one, so it is not
                                // left on the back stack.
                                MainActivity.start(SlimPlanSelectActivity.this, MainActivity.class);
                                finish();
                            } else {
                                // 错误状态，提示后端返回的错误提示语
                                ToastManager.show(SlimPlanSelectActivity.this, alertMsg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed request only closes the loading dialog; curProductModel is
                        // kept, so the user can tap pay again.
                        loadingHelper.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void initData() {
        super.initData();

        Map<String, String> commonFieldMap = BizCommonFieldMap.buildCommonFieldMap();
        // The feedback collected by earlier questionnaire pages is sent as one JSON string field.
        commonFieldMap.put("feedbackList", GsonManager.toJson(QuestionnaireController.getInstance().getQuestionnaireFeedbackModelList()));
        String coachId = getIntent().getStringExtra(KEY_COACH_ID);
        // The coachId field is omitted when the extra is missing or empty.
        if (!TextUtils.isEmpty(coachId)) {
            commonFieldMap.put("coachId", coachId);
        }
        BizRequest.getInstance().scheduleCustomize(commonFieldMap, new RequestListener<BaseModel<ScheduleCustomizeModel>>() {
            @Override
            public void onResponse(BaseModel<ScheduleCustomizeModel> baseModel) {
                // A null data object is ignored by showContent, and a failed request leaves the
                // screen unfilled, with no list and no coach info.
                showContent(baseModel.data);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    private void showContent(ScheduleCustomizeModel data) {
        if (data == null) {
            return;
        }

        scheduleCustomizeModel = data;

        // The coach section is filled only when a coach is returned; the avatar loads only when
        // portraitImage is present, with avatar_male passed as the drawable argument.
        if (scheduleCustomizeModel.coach != null) {
            if (scheduleCustomizeModel.coach.portraitImage != null) {
                ImageManager.load(this, scheduleCustomizeModel.coach.portraitImage.url, ivCoachAvatar, R.drawable.avatar_male);
            }
            tvCoachTip.setText(scheduleCustomizeModel.coach.coachDesc);
        }

        List<ProductModel> productModelList = null;
        // The strategy is read again when the response arrives; it selects one of three layouts,
        // and any other value leaves productModelList null, so no package list is shown.
        int slimPlanStrategy = RobustParser.getInstance().getSlimPlanStrategy();
        switch (slimPlanStrategy) {
            // Strategy 0 is coach-only: coach image and list, toggles hidden, hasCoach recorded as
            // true and the coach card shown.
            case 0:
                // The image is downloaded to a file first and then shown from its file URI inside
                // the callback, so ivCompare stays empty until the download finishes.
                ImageManager.downloadOnly(this, data.hasCoachImageUrl, new ImageManager.DownloadOnlyListener() {
                    @Override
                    public void onResourceReady(@NonNull File resource) {
                        ivCompare.setImageURI(Uri.fromFile(resource));
                    }
                });
                productModelList = data.hasCoachProductList;

                vChooseCoach.setVisibility(View.GONE);
                QuestionnaireController.getInstance().setHasCoach(true);
                vCoach.setVisibility(View.VISIBLE);
                break;
            // Strategy 1 is no-coach only: no-coach image and list, toggles hidden, hasCoach
            // recorded as false and the coach card hidden.
            case 1:
                ImageManager.downloadOnly(this, data.noCoachImageUrl, new ImageManager.DownloadOnlyListener() {
                    @Override
                    public void onResourceReady(@NonNull File resource) {
                        ivCompare.setImageURI(Uri.fromFile(resource));
                    }
                });
                productModelList = data.noCoachProductList;

                vChooseCoach.setVisibility(View.GONE);
                QuestionnaireController.getInstance().setHasCoach(false);
                vCoach.setVisibility(View.GONE);
                break;
            // Strategy 2 shows both toggles and starts on the coach list, matching vHasCoach being
            // preselected; here hasCoach is only written when a toggle is clicked.
            case 2:
                ImageManager.downloadOnly(this, data.optionalImageUrl, new ImageManager.DownloadOnlyListener() {
                    @Override
                    public void onResourceReady(@NonNull File resource) {
                        ivCompare.setImageURI(Uri.fromFile(resource));
                    }
                });
                productModelList = data.hasCoachProductList;

                vChooseCoach.setVisibility(View.VISIBLE);
                vCoach.setVisibility(View.VISIBLE);
                break;
            default:
                AliLogManager.loge(TAG, "showContent wrong strategy " + slimPlanStrategy);
                break;
        }

        if (productModelList != null) {
            showPackageList(productModelList);
        }
    }

    /**
     * Every call builds a fresh adapter and clears the selection, so a product from a previous
     * list can never be enrolled by mistake; the pay text is only rewritten when a new product is
     * tapped.
     */
    private void showPackageList(List<ProductModel> productModelList) {
        curProductModel = null;
        SlimPlanPackageAdapter packageAdapter = new SlimPlanPackageAdapter(this, productModelList);
        rvPackage.setAdapter(packageAdapter);
        packageAdapter.setOnSelectListener(new SlimPlanPackageAdapter.OnSelectListener() {
            @Override
            public void onSelected(ProductModel productModel) {
                AliLogManager.loge(TAG, "productModel " + productModel.productName);
                curProductModel = productModel;
                // price is in cents; whole amounts are shown without a fraction, others with two
                // decimals, so 9950 shows as "¥99.50".
                tvPay.setText(productModel.price % 100 == 0
                        ? String.format(Locale.getDefault(), "¥%d 使用定制计划", productModel.price / 100)
                        : String.format(Locale.getDefault(), "¥%.2f 使用定制计划", productModel.price / 100.0));
            }
        });
    }

    /**
     * Launches the screen with the given coach id, which may be empty; initData then leaves it out
     * of the request.
     */
    public static void start(Context context, String coachId) {
        Intent starter = new Intent(context, SlimPlanSelectActivity.class);
        starter.putExtra(KEY_COACH_ID, coachId);
        context.startActivity(starter);
    }
}

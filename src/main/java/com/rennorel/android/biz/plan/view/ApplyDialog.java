/*
 * Bottom-anchored dialog for enrolling in one of a coach's schedules. It shows one radio button
 * per schedule, a start date limited to the next two weeks, the price with the original price
 * struck through, and optional HB credit options fetched for each schedule. It must be opened
 * through display, because showContent runs from initView and reads the list, state and
 * preselected id set there. Checking a button sets scheduleId and curScheduleModel and fetches
 * credit info again. The apply button sends both values to the enroll request, which either opens
 * PayActivity or posts a success event and returns to MainActivity.
 */
package com.rennorel.android.biz.plan.view;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.PayActivity;
import com.rennorel.android.biz.plan.adapter.HBCreditAdapter;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.HBCreditInfo;
import com.rennorel.android.biz.plan.model.HBCreditModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.biz.plan.model.SchedulePackageModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.rennorel.android.core.view.AtMostNestedScrollView;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ApplyDialog extends AnimDialogFragment {

    private static final String TAG = ApplyDialog.class.getSimpleName();
    private List<ScheduleModel> scheduleListModel;
    private TextView tvApply;
    /**
     * Id of the checked schedule as a string, sent with both the credit-info and enroll requests;
     * it is null until a radio button is checked.
     */
    private String scheduleId;
    private String coachName;
    /**
     * Enrollment state passed in through display; only 1 leaves the apply button enabled, and any
     * other value disables it and shows CommonFactory's text for that state.
     */
    private int state;
    private RadioGroup rgSchedule;
    private EditText etStartDate;
    /**
     * Chosen start day in epoch milliseconds; 0 means no date has been chosen yet, which lets the
     * first opening of the picker fill in the current time.
     */
    private long startDate;
    private TextView tvName, tvPrice;
    private EditText etCoupon;
    private RecyclerView rvHBCredit;
    /**
     * Set only while credit info is shown and cleared when it is hidden, so enroll passes -1 as
     * the selected credit number when there is none.
     */
    private HBCreditAdapter rvAdapter;
    private View divider;
    private LinearLayout llHBCredit;
    private TextView tvFreeCredit;
    /**
     * Schedule to preselect; 0 means none was given, and showContent then falls back to its
     * default choice.
     */
    private int curScheduleId;
    private AtMostNestedScrollView scrollView;
    /**
     * Model behind the checked radio button; enroll reads its schedule name and passes it on to
     * PayActivity.
     */
    private ScheduleModel curScheduleModel;
    private int serviceCardType;
    private LoadingHelper loadingHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once for each dialog instance; enroll shows it, and both request callbacks
        // dismiss it.
        loadingHelper = new LoadingHelper();
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.fragment_apply_dialog;
    }

    @Override
    protected void initView(View rootView) {
        tvApply = rootView.findViewById(R.id.tv_apply_dialog_apply);
        rgSchedule = rootView.findViewById(R.id.rg_apply_dialog_schedule);
        etStartDate = rootView.findViewById(R.id.et_apply_dialog_start_date);
        tvName = rootView.findViewById(R.id.tv_apply_dialog_name);
        tvPrice = rootView.findViewById(R.id.tv_apply_dialog_price);
        rvHBCredit = rootView.findViewById(R.id.rv_apply_dialog_hbcredit);
        divider = rootView.findViewById(R.id.divider_hbcredit_top);
        llHBCredit = rootView.findViewById(R.id.ll_apply_dialog_hbcredit);
        tvFreeCredit = rootView.findViewById(R.id.tv_apply_free_credit_logo);
        scrollView = rootView.findViewById(R.id.sv_apply_dialog_apply);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvHBCredit.setLayoutManager(llm);
        // The price text uses a bold font loaded from the app assets.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");
        tvPrice.setTypeface(typeFace);
        // Tapping the empty area outside the sheet closes the dialog; the allowing-state-loss
        // variant does not throw if the state was already saved.
        rootView.findViewById(R.id.v_apply_dialog_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // With no input type the soft keyboard does not open, so the field only changes through
        // the date picker below.
        etStartDate.setInputType(InputType.TYPE_NULL);
        etStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar starts at the current moment; it supplies the picker's initial date
                // and, after the shifts below, its bounds.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog =
                        new DatePickerDialog(Objects.requireNonNull(getActivity()), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar curCal = Calendar.getInstance();
                        // The picked day is stored as midnight in the device time zone with
                        // milliseconds cleared, so picking any day gives 00:00:00.000 of that day.
                        curCal.set(year, month, dayOfMonth, 0, 0, 0);
                        curCal.set(Calendar.MILLISECOND, 0);
                        LogHelper.i(TAG , "getTimeInMillis:" + curCal.getTimeInMillis());
                        startDate = curCal.getTimeInMillis();
                        etStartDate.setText(DateHelper.getStringDateByTimestamp(startDate, "yyyy-MM-dd"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                calendar.add(Calendar.DATE, 0);
                // The earliest selectable day is today.
                datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                // On the first opening, before any pick, today's date is filled in; startDate then
                // holds the current time of day, not midnight.
                if (startDate == 0) {
                    startDate = calendar.getTimeInMillis();
                    etStartDate.setText(DateHelper.getStringDateByTimestamp(startDate, "yyyy-MM-dd"));
                }
                // Adding 13 days sets the latest selectable day, so today and the next 13 days
                // form a 14-day window.
                calendar.add(Calendar.DATE, 13);
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                datePickerDialog.show();
            }
        });
        // Building the schedule list here relies on the fields that display sets before show.
        showContent();
    }

    /**
     * Fetches the credit options for the current scheduleId; it runs on every check change, so the
     * credit section follows the selected schedule.
     */
    private void getHBCreditInfo() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("scheduleId", scheduleId);
        BizRequest.getInstance().getHBInfo(params, new RequestListener<BaseModel<HBCreditModel>>() {
            @Override
            public void onResponse(BaseModel<HBCreditModel> response) {
                // A missing body, missing data, or a null or empty fqInfo all hide the section,
                // and so does a failed request below.
                if (ObjectHelper.isIllegal(response) || ObjectHelper.isIllegal(response.data)
                        || ObjectHelper.isIllegal(response.data.fqInfo) || response.data.fqInfo.size() <= 0) {
                    hideHBCreditInfo();
                } else {
                    showHBCreditInfo(response.data);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideHBCreditInfo();
            }
        });
    }

    /**
     * Reveals the credit row and wraps each fqInfo entry as the content of an HBCreditInfo in a
     * new adapter, which replaces any previous one.
     */
    private void showHBCreditInfo(HBCreditModel response) {
        divider.setVisibility(View.VISIBLE);
        llHBCredit.setVisibility(View.VISIBLE);
        rvHBCredit.setVisibility(View.VISIBLE);
        List<HBCreditInfo> list = new ArrayList<>();
        for (int i = 0; i < response.fqInfo.size(); i++) {
            HBCreditInfo hbCreditInfo = new HBCreditInfo();
            hbCreditInfo.content = response.fqInfo.get(i);
            list.add(hbCreditInfo);
        }
        // INVISIBLE rather than GONE keeps the free logo's space when the options are not free.
        tvFreeCredit.setVisibility(response.isFree ? View.VISIBLE : View.INVISIBLE);
        rvAdapter = new HBCreditAdapter(getActivity(), list);
        rvHBCredit.setAdapter(rvAdapter);
    }

    /**
     * Clearing the adapter marks that no credit option is available, and enroll reads that as -1.
     */
    private void hideHBCreditInfo() {
        rvAdapter = null;
        divider.setVisibility(View.GONE);
        llHBCredit.setVisibility(View.GONE);
        rvHBCredit.setVisibility(View.GONE);
    }

    /**
     * Returns at once when the list is illegal, which leaves the apply button without a click
     * handler and the group empty.
     */
    private void showContent() {
        if (ObjectHelper.isIllegal(scheduleListModel)) {
            return;
        }
        if (state == 1) {
            tvApply.setEnabled(true);
        } else {
            tvApply.setEnabled(false);
            tvApply.setText(CommonFactory.getStateString(state));
            tvApply.setBackgroundColor(ContextCompat.getColor(BizApplication.getInstance(),
                                                              R.color.common_text_gray));
        }
        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no start date, the field's hint is shown as a toast prompt instead
                // of enrolling.
                if (ObjectHelper.isIllegal(etStartDate.getText())) {
                    ToastManager.show(getContext(), etStartDate.getHint().toString());
                } else {
                    enroll();
                }
            }
        });
        for (int i = 0; i < scheduleListModel.size(); i++) {
            final ScheduleModel scheduleModel = scheduleListModel.get(i);
            // Null entries get no button, but the index still counts them, which matters for the
            // default choice at index 1.
            if (ObjectHelper.isIllegal(scheduleModel))
                continue;

            RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext())
                                                                  .inflate(R.layout.rb_apply,
                                                                           null);

            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                               DisplayUtils.dp2px(getContext(), 36));
            layoutParams.bottomMargin = DisplayUtils.dp2px(getContext(), 10);
            radioButton.setLayoutParams(layoutParams);
            radioButton.setText(scheduleModel.scheduleName);

            // The listener is set before setChecked below, so the initial check already loads the
            // name, the price and the credit info.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        curScheduleModel = scheduleModel;
                        scheduleId = String.valueOf(scheduleModel.scheduleId);
                        getHBCreditInfo();
                        LogHelper.i(TAG, "onCheckedChanged scheduleId:" + scheduleId);
                        tvName.setText(scheduleModel.scheduleName);
                        // The price shows the new price and then the old one; for example, the
                        // formatted prices ¥99 and ¥199 give "¥99 ¥199". Both spans start after
                        // the space, at index 4, and run to the end, so only the old price is
                        // struck through and grayed.
                        String oldPrice = "¥" + NumberFormat.tripZeros(scheduleModel.originPrice);
                        String newPrice = "¥" + NumberFormat.tripZeros(scheduleModel.price);
                        String totalPriceStr = newPrice + " " + oldPrice;
                        SpannableString ss = new SpannableString(totalPriceStr);
                        ss.setSpan(new StrikethroughSpan(),
                                   newPrice.length() + 1,
                                   totalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")),
                                   newPrice.length() + 1,
                                   totalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvPrice.setText(ss);
                    }
                }
            });
            // The button is added to the group before it is checked, so the group can uncheck its
            // other buttons.
            rgSchedule.addView(radioButton);
            //未指定计划时默认选中位置为1的计划，只有一个计划时选中该计划
            if (curScheduleId == 0) {
                if (i == 1 || scheduleListModel.size() == 1) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }
            } else {
                // Otherwise the button whose scheduleId matches is checked; if none matches,
                // nothing is checked and scheduleId stays null.
                if (curScheduleId == scheduleModel.scheduleId) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }
            }
        }
    }

    private void enroll() {
        // Loading is shown before the request and dismissed first in both callbacks, so it closes
        // on success, on error and on failure alike.
        loadingHelper.show(getChildFragmentManager());
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("scheduleId", scheduleId);
        params.put("startDate", String.valueOf(startDate));

        BizRequest.getInstance().scheduleEnroll(params, new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> response) {
                loadingHelper.dismiss();
                // A null response or an illegal one ends without any toast.
                if (ObjectHelper.isIllegal(response))
                    return;
                String hint = response.getHint();
                if (!response.isIllegal()) {
                    if (!ObjectHelper.isIllegal(response.data)) {
                        // State 2 means an order awaits payment, so its id, the schedule and coach
                        // names, the start date and the fee go to PayActivity.
                        if (response.data.state == EnrollModel.STATE_ORDERED_SUCCESS) {
                            String orderId = response.data.orderId;

                            HashMap<String, String> params = new HashMap<>();
                            params.put("orderId", orderId);
                            params.put("scheduleName",
                                       curScheduleModel.scheduleName);
                            params.put("coachName", coachName);
                            params.put("startDate", String.valueOf(startDate));
                            // totalFee is divided by 100 as a float; for example, 9900 becomes
                            // "99.0".
                            params.put("totalFee",
                                       String.valueOf(((float) response.data.totalFee) / 100.0f));
                            if (!TextUtils.isEmpty(hint)) {
                                params.put("alert_tip", hint);
                            }
                            // The selected credit number is passed only while the credit adapter
                            // exists; otherwise -1 is passed.
                            PayActivity.start(getContext(), params, curScheduleModel, rvAdapter != null ? rvAdapter.getSelectHBCreditNum() : -1, response.data.needPhone);
                        } else if (response.data.state == EnrollModel.STATE_BUY_SUCCESS) {
                            String orderId = response.data.orderId;
                            // orderId is parsed as a long when it is saved, so here it must be
                            // numeric; an empty id skips saving.
                            if (!TextUtils.isEmpty(orderId)) {
                                SPManager.getInstance()
                                         .putLong(BizApplication.getInstance(), "lastestOrderId",
                                                  Long.parseLong(orderId));
                            }

                            // The event carries the coach name, the server hint and the enroll
                            // popup to subscribers on the event bus.
                            EventBusEvents.PaySuccessEvent paySuccessEvent = new EventBusEvents.PaySuccessEvent();
                            paySuccessEvent.coachName = coachName;
                            paySuccessEvent.alertTip = hint;
                            paySuccessEvent.enrollPopupModel = response.data.enrollPopup;
                            EventBusManager.post(paySuccessEvent);
                            // Closes the host activity after opening MainActivity; both are skipped
                            // if the dialog is already detached.
                            if (getActivity() != null) {
                                MainActivity.start(getActivity(), MainActivity.class);
                                getActivity().finish();
                            }
                        } else {
                            // Any other state only shows the server hint.
                            ToastManager.show(getContext(), hint);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // On failure only the loading view closes; no message is shown.
                loadingHelper.dismiss();
            }
        });
    }


    public void setData(SchedulePackageModel scheduleModel) {
    }

    public void setScheduleListModel(List<ScheduleModel> scheduleListModel) {
        this.scheduleListModel = scheduleListModel;
    }

    public void setCoachName(String coachName) {
        this.coachName = coachName;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sets every input before show so that showContent, run from initView, sees them;
     * curScheduleId can only be set here, because its setter is private.
     */
    public static void display(FragmentManager manager, List<ScheduleModel> scheduleListModel, String coachName, int state, int curScheduleId, int serviceCardType) {
        ApplyDialog dialog = new ApplyDialog();
        dialog.setScheduleListModel(scheduleListModel);
        dialog.setCoachName(coachName);
        dialog.setState(state);
        dialog.setCurScheduleId(curScheduleId);
        dialog.setServiceCardType(serviceCardType);
        dialog.show(manager, ApplyDialog.class.getSimpleName());
    }

    private void setCurScheduleId(int scheduleId) {
        this.curScheduleId = scheduleId;
    }

    public void setServiceCardType(int serviceCardType) {
        this.serviceCardType = serviceCardType;
    }

    @Override
    protected int getDialogAnimationRes() {
        return R.style.animate_dialog;
    }
}

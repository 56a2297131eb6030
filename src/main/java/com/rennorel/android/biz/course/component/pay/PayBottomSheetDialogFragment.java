/*
 * A payment picker dialog that shows one product's name and price, lets the user tick WeChat or
 * Alipay, and starts payment through the shared PayController singleton. setData should run before
 * the view is built, because initView reads the product only once, through showContent. Tapping
 * pay registers this fragment's listener on the controller, shows a loading overlay, then passes
 * the ticked pay type and the product id. Either outcome from the controller hides the overlay,
 * closes the dialog and forwards the result to the optional PayStatusListener, with failure also
 * showing a toast.
 */
package com.rennorel.android.biz.course.component.pay;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.controller.PayController;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Locale;

public class PayBottomSheetDialogFragment extends AnimDialogFragment {
    /**
     * Starts empty so that the first dealChoosePayType call passes its same-type check and paints
     * every tick; afterwards it holds the last PAY_BY_ value chosen, which is what handlePay
     * receives.
     */
    private String curChoosePayType = "";
    private TextView tvTitle,tvMoney;
    private TextView tvPay;
    private RelativeLayout rlPayWechat,rlPayAlipay;
    private ImageView ivChooseHBCredit,ivChooseWechat,ivChooseAlipay;
    private LoadingHelper loadingHelper;
    /**
     * Opaque entrance code from setData; it plays no part in paying and is only handed back in
     * PayStatusListener.onSuccess.
     */
    private int mEntrance;
    private ProductModel mProductModel;
    private static final String TAG = "PayBottomSheetDialogFragment";
    private static final String PAY_BY_HBCREDIT = "pay_by_hbcredit";
    private static final String PAY_BY_WECHAT = "pay_by_wechat";
    private static final String PAY_BY_ALIPAY = "pay_by_alipay";
    /**
     * May stay null; both outcome paths check it before calling.
     */
    private PayStatusListener payStatusListener;
    @Override
    protected void initView(View rootView) {
        tvTitle = rootView.findViewById(R.id.tv_pay_bottom_sheet_dialog_title);
        tvMoney = rootView.findViewById(R.id.tv_pay_bottom_sheet_dialog_money);
        tvPay = rootView.findViewById(R.id.tv_pay);
        rlPayWechat = rootView.findViewById(R.id.rl_pay_wechat);
        rlPayAlipay = rootView.findViewById(R.id.rl_pay_alipay);
        ivChooseHBCredit = rootView.findViewById(R.id.iv_pay_choose_hbcredit);
        ivChooseWechat = rootView.findViewById(R.id.iv_pay_choose_wechat);
        ivChooseAlipay = rootView.findViewById(R.id.iv_pay_choose_alipay);
        // Each row click reports the view to VdsAgent first, then changes the selection.
        rlPayWechat.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dealChoosePayType(PAY_BY_WECHAT);
        });
        rlPayAlipay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dealChoosePayType(PAY_BY_ALIPAY);
        });
        // WeChat is preselected, so a pay tap always has a type even if the user never touches a
        // row.
        dealChoosePayType(PAY_BY_WECHAT);
        loadingHelper = new LoadingHelper();
        tvPay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Repeated taps within the double-click guard for this view id are dropped, so one
            // press cannot start two payments.
            if(DisplayUtils.isFastDoubleClickNew(tvPay.getId())){
                return;
            }
            // With no usable product the tap does nothing: no listener is set and no loading is
            // shown.
            if (ObjectHelper.isIllegal(mProductModel)){
                return;
            }
            // Registered on every tap, just before handlePay, so the singleton controller reports
            // this payment's result to this dialog.
            PayController.getInstance().setPayControllerListener(mPayControllerListener);
            // Shown before the call so it covers the whole payment; only the two controller
            // callbacks dismiss it.
            loadingHelper.show(getFragmentManager());
            PayController.getInstance().handlePay(getActivity(),curChoosePayType,mProductModel.productId);
        });
        showContent();
    }

    public void setData(ProductModel pm,int entrance){
        this.mProductModel = pm;
        this.mEntrance = entrance;
    }

    /**
     * Returns early for an unusable product, leaving the title and price views as the layout
     * defines them.
     */
    private void showContent() {
        if (ObjectHelper.isIllegal(mProductModel)){
            return;
        }
        tvTitle.setText(mProductModel.productName);
        // Price is divided by 100 before formatting, so it is treated as a count of cents: 1999
        // shows as ¥19.99.
        tvMoney.setText(String.format(Locale.getDefault(),"¥%s", NumberFormat.tripZeros(mProductModel.price/100.0)));
    }

    /**
     * Both callbacks close with dismissAllowingStateLoss, because a result can arrive after the
     * host activity has saved its state, where a plain dismiss would throw.
     */
    private PayController.PayControllerListener mPayControllerListener = new PayController.PayControllerListener() {

        @Override
        public void onSuccess() {
            onPaySuccess();
        }

        @Override
        public void onFailure() {
            if (payStatusListener != null){
                payStatusListener.onFailure();
            }
            loadingHelper.dismiss();
            dismissAllowingStateLoss();
            // The toast uses the activity, not this fragment, since the dialog has just been
            // dismissed.
            ToastManager.show(getActivity(),"支付失败");
        }
    };

    /**
     * Ignores a repeat of the current type; otherwise exactly one tick is set to chosen and the
     * other two to unchosen, e.g. going from WeChat to Alipay clears WeChat's tick and sets
     * Alipay's. A value matching no case leaves the icons as they were but is still stored.
     */
    private void dealChoosePayType(String payType) {
        if (curChoosePayType.equals(payType)){
            return;
        }
        switch (payType){
            case PAY_BY_HBCREDIT:
                ivChooseHBCredit.setImageResource(R.drawable.icon_choosed_hook);
                ivChooseWechat.setImageResource(R.drawable.icon_unchoosed_hook);
                ivChooseAlipay.setImageResource(R.drawable.icon_unchoosed_hook);
                break;
            case PAY_BY_WECHAT:
                ivChooseHBCredit.setImageResource(R.drawable.icon_unchoosed_hook);
                ivChooseWechat.setImageResource(R.drawable.icon_choosed_hook);
                ivChooseAlipay.setImageResource(R.drawable.icon_unchoosed_hook);
                break;
            case PAY_BY_ALIPAY:
                ivChooseHBCredit.setImageResource(R.drawable.icon_unchoosed_hook);
                ivChooseWechat.setImageResource(R.drawable.icon_unchoosed_hook);
                ivChooseAlipay.setImageResource(R.drawable.icon_choosed_hook);
                break;
        }
        curChoosePayType = payType;
    }

    /**
     * The listener is told before the dialog closes, while mEntrance and mProductModel are still
     * the values given to setData.
     */
    private void onPaySuccess(){
        if (payStatusListener != null){
            payStatusListener.onSuccess(mEntrance, mProductModel);
        }
        loadingHelper.dismiss();
        dismissAllowingStateLoss();
    }

    public void setPayStatusListener(PayStatusListener payStatusListener) {
        this.payStatusListener = payStatusListener;
    }

    /**
     * Layout inflated by AnimDialogFragment for this dialog.
     */
    @Override
    protected int getRootLayout() {
        return R.layout.layout_pay_bottom_sheet_dialog;
    }

    /**
     * Window animation style that AnimDialogFragment applies when showing and hiding.
     */
    @Override
    protected int getDialogAnimationRes() {
        return R.style.animate_dialog;
    }
}

/*
 * A payment dialog with a close icon that shows one product's name and price, lets the user tick
 * WeChat or Alipay, and starts payment through the shared PayController singleton. Views and
 * listeners are bound in onViewCreated, which ends by filling in the product, so setData must come
 * before the view exists. Tapping pay registers this fragment's listener on the controller, shows
 * a loading overlay and passes the chosen type and product id. Success or failure hides the
 * overlay, closes the dialog and forwards the result to the optional PayStatusListener; failure
 * shows no toast here.
 */
package com.rennorel.android.biz.course.component.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.controller.PayController;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.view.BizDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Locale;

public class PayLandDialogFragment extends BizDialogFragment {
    /**
     * Empty at first so the initial dealChoosePayType call is not skipped as a repeat; later holds
     * the PAY_BY_ value sent to handlePay.
     */
    private String curChoosePayType = "";
    private TextView tvTitle,tvMoney;
    private TextView tvPay;
    private RelativeLayout rlPayWechat,rlPayAlipay;
    private ImageView ivChooseHBCredit,ivChooseWechat,ivChooseAlipay,ivClose;
    private LoadingHelper loadingHelper;
    /**
     * Stored by setData and returned untouched through onSuccess; it does not change how payment
     * runs.
     */
    private int mEntrance;
    private ProductModel mProductModel;
    private static final String TAG = "PayLandDialogFragment";
    private static final String PAY_BY_HBCREDIT = "pay_by_hbcredit";
    private static final String PAY_BY_WECHAT = "pay_by_wechat";
    private static final String PAY_BY_ALIPAY = "pay_by_alipay";
    private PayStatusListener payStatusListener;

    @Override
    public int getRootLayout() {
        return R.layout.layout_pay_land_dialog;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        tvTitle = rootView.findViewById(R.id.tv_pay_land_dialog_title);
        tvMoney = rootView.findViewById(R.id.tv_pay_land_dialog_money);
        tvPay = rootView.findViewById(R.id.tv_pay);
        rlPayWechat = rootView.findViewById(R.id.rl_pay_wechat);
        rlPayAlipay = rootView.findViewById(R.id.rl_pay_alipay);
        ivChooseHBCredit = rootView.findViewById(R.id.iv_pay_choose_hbcredit);
        ivChooseWechat = rootView.findViewById(R.id.iv_pay_choose_wechat);
        ivChooseAlipay = rootView.findViewById(R.id.iv_pay_choose_alipay);
        ivClose = rootView.findViewById(R.id.iv_pay_land_close);
        rlPayWechat.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dealChoosePayType(PAY_BY_WECHAT);
        });
        rlPayAlipay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dealChoosePayType(PAY_BY_ALIPAY);
        });
        // WeChat starts ticked, giving the pay button a type before any row is touched.
        dealChoosePayType(PAY_BY_WECHAT);
        loadingHelper = new LoadingHelper();
        tvPay.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // A second tap inside the double-click window for this view id is ignored, preventing
            // a duplicate payment request.
            if(DisplayUtils.isFastDoubleClickNew(tvPay.getId())){
                return;
            }
            // Without a usable product, the tap returns before the overlay or controller is
            // touched.
            if (ObjectHelper.isIllegal(mProductModel)){
                return;
            }
            // Set right before handlePay so the shared controller's result comes back to this
            // dialog instance.
            PayController.getInstance().setPayControllerListener(mPayControllerListener);
            // The overlay stays up until onSuccess or onFailure below dismisses it.
            loadingHelper.show(getFragmentManager());
            PayController.getInstance().handlePay(getActivity(),curChoosePayType,mProductModel.productId);
        });
        // Closing through the icon calls neither status callback.
        ivClose.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dismissAllowingStateLoss();
        });
        showContent();
    }

    public void setData(ProductModel pm,int entrance){
        this.mProductModel = pm;
        this.mEntrance = entrance;
    }

    /**
     * Leaves the title and price views untouched when the product is unusable; otherwise writes
     * the name and a ¥-prefixed amount.
     */
    private void showContent() {
        if (ObjectHelper.isIllegal(mProductModel)){
            return;
        }
        tvTitle.setText(mProductModel.productName);
        tvMoney.setText(String.format(Locale.getDefault(),"¥%s", NumberFormat.tripZeros(mProductModel.price/100)));
    }

    /**
     * Both outcomes use dismissAllowingStateLoss, since the callback may run after the activity
     * has saved its state.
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
        }
    };


    /**
     * Returns at once for the type already chosen; otherwise ticks the matching icon and clears
     * the other two, e.g. picking Alipay while WeChat is chosen swaps those two ticks. An
     * unmatched value changes no icon but is still stored.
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
     * Notifies before closing, passing back the entrance and product set through setData.
     */
    private void onPaySuccess(){
        if (payStatusListener != null){
            payStatusListener.onSuccess(mEntrance,mProductModel);
        }
        loadingHelper.dismiss();
        dismissAllowingStateLoss();
    }

    /**
     * Optional; a null listener just means outcomes are not reported.
     */
    public void setPayStatusListener(PayStatusListener payStatusListener) {
        this.payStatusListener = payStatusListener;
    }
}

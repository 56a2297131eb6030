/*
 * Hosts a web page for buying a product and connects it to the native payment sheet. When the page
 * sends a buy message through BaseWebViewFragment, the "data" string in the JSON payload is parsed
 * into a ProductModel, and a PayBottomSheetDialogFragment is shown for that product. A successful
 * payment is posted on the event bus, tracked for analytics and reported back to the page as
 * result 0, and then the activity finishes. A failed payment leaves the page open.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.pay.PayBottomSheetDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayStatusListener;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.common.BaseWebViewFragment;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.WebViewListenerAdapter;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class YSJDPayActivity extends BaseActivity {
    private static final String TAG = YSJDPayActivity.class.getSimpleName();
    private BaseWebViewFragment baseWebViewFragment;
    /**
     * Overwritten by each buy message the page sends. Inside the success callback the parameter of
     * the same name shadows this field, so the event and the tracking use the product the sheet
     * reports.
     */
    private ProductModel productModel;
    /**
     * Only dismiss() is called on it in this class.
     */
    private LoadingHelper loadingHelper = new LoadingHelper();

    /**
     * Launches the activity and stores the entrance value under the "entrance" intent extra.
     */
    public static void start(Context context, int entrance) {
        Intent intent = new Intent(context, YSJDPayActivity.class);
        intent.putExtra("entrance", entrance);
        context.startActivity(intent);
    }

    private static final String PAY_H5_PROD = "https://wp.app-host.example/app-h5/app/danceCard";
    private static final String PAY_H5_STAGING = "http://staging.app-host.example/app-h5/app/danceCard";

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The web page always loads the PAY_H5_PROD address.
        String mUrl = PAY_H5_PROD;
        baseWebViewFragment = new BaseWebViewFragment(mUrl);
        baseWebViewFragment.setBuyProductListener(new BaseWebViewFragment.BuyProductListener() {
            @Override
            public void onMessage(String data) {
                AliLogManager.loge(TAG, "onMessage data " + data);
                try {
                    // A malformed payload or a missing "data" key throws, is caught by the outer
                    // catch, and no sheet is shown.
                    JSONObject dataJson = new JSONObject(data);
                    String productDataJson = dataJson.getString("data");
                    productModel = GsonManager.fromJson(productDataJson, ProductModel.class);
                    PayBottomSheetDialogFragment payBottomSheetDialogFragment = new PayBottomSheetDialogFragment();
                    payBottomSheetDialogFragment.setData(productModel, 0);
                    payBottomSheetDialogFragment.show(getSupportFragmentManager(), PayBottomSheetDialogFragment.class.getSimpleName());
                    // The listener is attached right after show(), on the same sheet instance the
                    // user pays in.
                    payBottomSheetDialogFragment.setPayStatusListener(new PayStatusListener() {
                        @Override
                        public void onSuccess(int entrance, ProductModel productModel) {
                            loadingHelper.dismiss();
                            // The event takes entrance and product from the callback arguments,
                            // not from the intent extra or the field.
                            EventBusEvents.YSJDPaySuccessEvent event = new EventBusEvents.YSJDPaySuccessEvent();
                            event.entrance = entrance;
                            event.productModel = productModel;
                            EventBusManager.post(event);

                            // Tracking has its own try, so a tracking error still lets the page be
                            // told and the activity close.
                            try {
                                JSONObject params = new JSONObject();
                                params.put("extraInfo", productModel.productTrackingName);
                                params.put("totalFee", productModel.price);
                                params.put("scene", "舞动畅享卡页");
                                GIOManager.track("client_buy_dancevip", params);
                            } catch (Exception e){
                                e.printStackTrace();
                            }


                            // Sends the web page result 0 before finish() tears the activity and
                            // its fragment down.
                            if (baseWebViewFragment != null) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("result", 0);
                                    baseWebViewFragment.postPayStatus(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            finish();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // All three page-state callbacks are empty, so only the buy bridge above reacts to the
        // page.
        baseWebViewFragment.setWebViewListenrAdapter(new WebViewListenerAdapter() {
            @Override
            public void showErrorListener() {

            }

            @Override
            public void showNormalListener() {

            }

            @Override
            public void onPageFinishedListener() {

            }
        });
        // Adds the web fragment into webview_container, which comes from the layout returned by
        // getRootLayout.
        PageManager.addFragment(baseWebViewFragment, getSupportFragmentManager(), R.id.webview_container);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_pay;
    }
}

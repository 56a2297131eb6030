/*
 * Shows the member's profile, privilege due date, unlocked dance count and a content image.
 * initView first fills name and avatar from local login data. fetchData then replaces them with
 * the server's getUserMemberInfo answer. fetchData runs from initData and again when the
 * apply-record screen returns RESULT_OK. isRequesting allows one request at a time, and the
 * loading dialog is dismissed on every outcome. Renew opens the purchase page with a fixed
 * entrance value.
 */
package com.rennorel.android.biz.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDPayActivity;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.model.VipInfoModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Locale;
import java.util.Map;

/**
 * 会员中心：有跳舞特权的用户从个人中心进入。显示会员信息（到期时间、已解锁舞蹈数、权益图），
 * “开通记录”进入 VipApplyRecordActivity，返回后重新拉取；“续费”进入舞蹈特权购买页。
 * 会员状态只以服务端 getUserMemberInfo 的返回为准。
 */
public class VipCenterActivity extends BaseActivity {

    private static final String TAG = VipCenterActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to refetch after the apply-record screen returns.
     */
    private static final int REQUEST_CODE_APPLY_RECORD = 102;
    // 与 UserCenterFragment 中的入口一致：4 为个人中心发起的购买
    private static final int PAY_ENTRANCE = 4;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvDueTime;
    private TextView tvUnlockCount;
    private ImageView ivContent;
    private LoadingHelper loadingHelper;
    private boolean isRequesting = false;

    @Override
    public int getRootLayout() {
        return R.layout.activity_vip_center;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("会员中心");
        ivAvatar = findViewById(R.id.iv_vip_center_avatar);
        tvName = findViewById(R.id.tv_vip_center_name);
        tvDueTime = findViewById(R.id.tv_vip_center_due_time);
        tvUnlockCount = findViewById(R.id.tv_vip_center_unlock_count);
        ivContent = findViewById(R.id.iv_vip_center_content);

        View rlRecord = findViewById(R.id.rl_vip_center_apply_record);
        rlRecord.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(rlRecord.getId())) {
                return;
            }
            // Started for a result, so a RESULT_OK return triggers fetchData.
            startActivityForResult(new Intent(VipCenterActivity.this, VipApplyRecordActivity.class),
                    REQUEST_CODE_APPLY_RECORD);
        });
        TextView tvRenew = findViewById(R.id.tv_vip_center_renew);
        tvRenew.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(tvRenew.getId())) {
                return;
            }
            YSJDPayActivity.start(VipCenterActivity.this, PAY_ENTRANCE);
        });

        // Shown at once from local login data so the header is not empty while the request runs.
        // Gender 1 picks the male placeholder; any other value picks the female one.
        tvName.setText(LoginController.getUserName());
        ImageManager.loadPlaceHolder(this, LoginController.getAvatar(), ivAvatar,
                LoginController.getGender() == 1 ? R.drawable.avatar_male : R.drawable.avatar_female);
        // Shown by fetchData and dismissed by hideLoading; onDestroy sets it to null.
        loadingHelper = new LoadingHelper();
    }

    @Override
    public void initData() {
        super.initData();
        fetchData();
    }

    private void fetchData() {
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        // Avoids stacking a second dialog when one is already showing.
        if (loadingHelper != null && !loadingHelper.isShowing()) {
            loadingHelper.show(getSupportFragmentManager(), true);
        }
        Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getUserMemberInfo(fields, new RequestListener<BaseModel<VipInfoModel>>() {
            @Override
            public void onResponse(BaseModel<VipInfoModel> response) {
                isRequesting = false;
                hideLoading();
                // An invalid envelope or missing data leaves the local values set in initView in
                // place.
                if (ObjectHelper.isIllegal(response) || response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                showVipInfo(response.data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                isRequesting = false;
                hideLoading();
                AliLogManager.loge(TAG, "getUserMemberInfo failed " + throwable);
            }
        });
    }

    private void showVipInfo(VipInfoModel vipInfoModel) {
        LoginModel user = vipInfoModel.user;
        if (user != null) {
            tvName.setText(user.getUserName());
            ImageManager.loadPlaceHolder(this, user.avatarUrl, ivAvatar,
                    user.gender == 1 ? R.drawable.avatar_male : R.drawable.avatar_female);
            // The date appears only when the privilege flag is set and the due time is positive. A
            // true flag with due time 0 therefore also shows the expired text.
            if (user.dancePrivilege && user.dancePrivilegeDueTime > 0) {
                // DateHelper formats the timestamp with the year, month and day pattern given on
                // the next line.
                String dueDate = DateHelper.getStringDateByTimestamp(user.dancePrivilegeDueTime,
                        "yyyy\u5e74MM\u6708dd\u65e5");
                tvDueTime.setText(dueDate + "到期");
            } else {
                tvDueTime.setText(R.string.user_center_vip_expired);
            }
        }
        // unLockDanceCount is printed as it comes, 0 included.
        tvUnlockCount.setText(String.format(Locale.getDefault(), "已解锁舞蹈 %d 支", vipInfoModel.unLockDanceCount));
        // The image key is turned into a URL by CommonFactory.buildImageUrl. Without a key, the
        // view is hidden so no empty area remains.
        if (!ObjectHelper.isIllegal(vipInfoModel.contentImage)) {
            ivContent.setVisibility(View.VISIBLE);
            ImageManager.load(this, CommonFactory.buildImageUrl(vipInfoModel.contentImage), ivContent);
        } else {
            ivContent.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refetches only on RESULT_OK; a cancelled return keeps the current data.
        if (requestCode == REQUEST_CODE_APPLY_RECORD && resultCode == RESULT_OK) {
            fetchData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog left showing if the screen closes mid-request. The nulled helper then
        // makes a late callback's hideLoading do nothing.
        hideLoading();
        loadingHelper = null;
    }
}

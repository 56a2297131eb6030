/*
 * Settings screen that shows the account ID (tapping copies it to the clipboard), a masked phone
 * number or a bind-phone entry, two locally stored mode switches, optional cache controls, and
 * three push switches that report each change to the server. initView wires all views once.
 * onResume rebuilds the system-notification row each time the screen comes back to the foreground.
 * Clearing the cache goes through a confirm dialog, and CacheManager callbacks then drive a
 * loading dialog and the size label. The cache-limit row opens CacheMaxSizeSettingActivity, and
 * onActivityResult refreshes the limit label when that screen returns RESULT_OK.
 */
package com.rennorel.android.biz.me;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.CacheManager;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.getui.GeTuiManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.Map;

public class UserSettingActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to refresh the maximum cache size label after
     * CacheMaxSizeSettingActivity returns.
     */
    private static final int REQUEST_CODE_SET_CACHE_SIZE = 101;

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch swPhoneMode;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch swMirrorTvMode;
    private RelativeLayout rlPhoneMode;
    /**
     * Assigned only when cache clearing is enabled, so it stays null otherwise; the clear-cache
     * success callback checks for that.
     */
    TextView tvCachedResSize;
    /**
     * Also assigned only when cache clearing is enabled; onActivityResult null-checks it before
     * updating.
     */
    private TextView tvCacheSizeMax;
    private TextView tvPhoneTitle;
    private View vPhone;
    private ImageView ivPhoneArrow;
    /**
     * Created on the first clear-cache start and kept in this field; later success and failure
     * callbacks dismiss it.
     */
    LoadingHelper loadingHelper;
    /**
     * Cover view that handlePushSwitch shows when system notifications are off and hides when they
     * are on.
     */
    private View vPushSwitchCover;

    private static final String TAG = UserSettingActivity.class.getSimpleName();

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        initTitleBar();
        titleBarView.setCenterText("设置");

        // Loaded from the app assets and applied to the account ID and, when a phone is bound, to
        // the phone number.
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "DIN_Alternate_Bold.ttf");
        TextView tvLogout = findViewById(R.id.tv_logout);
        TextView tvUserId = findViewById(R.id.tv_user_center_id);
        View vUserId = findViewById(R.id.v_user_center_id);
        LogHelper.i("tvUserId", String.valueOf(LoginController.getRennoRelId()));
        tvUserId.setText(String.valueOf(LoginController.getRennoRelId()));
        tvUserId.setTypeface(typeface);
        vUserId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce keyed by the view ID, so a fast repeat tap doesn't copy and toast
                // twice.
                if (DisplayUtils.isFastDoubleClickNew(vUserId.getId())) {
                    return;
                }
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setText(tvUserId.getText());
                    ToastManager.show(UserSettingActivity.this, "已将账号ID复制到剪贴板");
                }
            }
        });
        vPushSwitchCover = findViewById(R.id.v_push_switch_cover);
        tvPhoneTitle = findViewById(R.id.tv_user_center_phone_title);
        vPhone = findViewById(R.id.v_user_center_phone);
        TextView tvPhone = findViewById(R.id.tv_user_center_phone);
        ivPhoneArrow = findViewById(R.id.iv_user_center_phone_arrow);
        findViewById(R.id.rl_user_center_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.start(UserSettingActivity.this, AboutActivity.class);
            }
        });

        // With a bound phone the row is read-only, with no click handler and no arrow. Without
        // one, tapping starts the one-click login flow.
        boolean hasMobile = LoginController.hasMobile();
        if (hasMobile) {
            tvPhoneTitle.setText("手机号");
            vPhone.setOnClickListener(null);
            ivPhoneArrow.setVisibility(View.GONE);
            // For an 11-digit value such as 12345678901 the replacement below yields 123****8901;
            // a value without eleven consecutive digits is shown unchanged.
            tvPhone.setTypeface(typeface);
            // mask the middle four digits of the phone number
            tvPhone.setText(LoginController.getPhoneNum().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        } else {
            tvPhoneTitle.setText("绑定手机");
            ivPhoneArrow.setVisibility(View.VISIBLE);
            tvPhone.setText("");
            vPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginController.oneClickLogin(UserSettingActivity.this);
                }
            });
        }

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: log out first, then broadcast LogoutEventNow so subscribers see
                // the logged-out state, then close this screen.
                LoginController.logout(UserSettingActivity.this);
                EventBusManager.post(new EventBusEvents.LogoutEventNow());
                finish();
            }
        });

        rlPhoneMode = findViewById(R.id.rl_user_center_phone_mode);
        // The row is only ever made visible here; when the flag is off it keeps the visibility the
        // layout gives it.
        if (RobustParser.getInstance().canJustDanceMirrorSelect()) {
            rlPhoneMode.setVisibility(View.VISIBLE);
        }

        swPhoneMode = findViewById(R.id.sw_phone_mode);
        swMirrorTvMode = findViewById(R.id.sw_mirror_tv_mode);

        // Both preferences default to true when nothing has been stored yet. The checked state is
        // set before the listeners are attached, so restoring it does not write back to SPManager.
        swPhoneMode.setChecked(SPManager.getInstance().getBoolean(this, "setting_switch_phone_mode", true));
        swMirrorTvMode.setChecked(SPManager.getInstance().getBoolean(this, "setting_switch_mirror_tv_mode", true));

        swPhoneMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A change inside the debounce window returns before the new state is stored.
                if (DisplayUtils.isFastDoubleClickNew(swPhoneMode.getId())) {
                    return;
                }
                SPManager.getInstance().putBoolean(UserSettingActivity.this, "setting_switch_phone_mode", isChecked);
            }
        });

        swMirrorTvMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (DisplayUtils.isFastDoubleClickNew(swMirrorTvMode.getId())) {
                    return;
                }
                SPManager.getInstance().putBoolean(UserSettingActivity.this, "setting_switch_mirror_tv_mode", isChecked);
            }
        });

        LinearLayout llUserSettingCache = findViewById(R.id.ll_user_setting_cache);
        // When clearing is disabled the whole cache section is hidden, and its labels and click
        // handlers are never set up.
        boolean clearCacheEnable = RobustParser.getInstance().clearCacheEnable();
        llUserSettingCache.setVisibility(clearCacheEnable ? View.VISIBLE : View.GONE);

        if (clearCacheEnable) {
            tvCachedResSize = findViewById(R.id.tv_user_setting_cached_size);
            tvCachedResSize.setText(CacheManager.getInstance().getCachedResSizeStr(this));

            tvCacheSizeMax = findViewById(R.id.tv_user_setting_cache_size_max);
            tvCacheSizeMax.setText(CacheManager.getInstance().getCacheMaxSizeStr(this));

            RelativeLayout rl = findViewById(R.id.rl_user_clear_cache);
            final UserSettingActivity activity = this;
            rl.setOnClickListener(v -> {
                if (DisplayUtils.isFastDoubleClickNew(rl.getId())) return;
                // The confirm dialog appears only when the cached size is above 0 KB; at 0 the tap
                // does nothing.
                if (CacheManager.getInstance().getCachedResSizeInKB(activity) > 0) {
                    showClearCacheDialog();
                }
            });

            // The limit is chosen in a separate screen, and its result is handled in
            // onActivityResult under REQUEST_CODE_SET_CACHE_SIZE.
            findViewById(R.id.rl_user_cache_max).setOnClickListener(v -> {
                startActivityForResult(new Intent(activity, CacheMaxSizeSettingActivity.class), REQUEST_CODE_SET_CACHE_SIZE);
            });
        }

        Switch swPushPraise = findViewById(R.id.sw_push_praise);
        Switch swPushComment = findViewById(R.id.sw_push_comment);
        Switch swPushMessage = findViewById(R.id.sw_push_message);
        // Initial push states come from the cached login model, and with a null model the switches
        // keep their layout defaults. They are set before the listeners below are attached, so
        // restoring them sends no request.
        LoginModel loginModel = BizCache.getInstance().getLoginModel();
        if (loginModel != null) {
            if (loginModel.likePush) {
                swPushPraise.setChecked(true);
            } else {
                swPushPraise.setChecked(false);
            }

            if (loginModel.commentPush) {
                swPushComment.setChecked(true);
            } else {
                swPushComment.setChecked(false);
            }

            if (loginModel.messagePush) {
                swPushMessage.setChecked(true);
            } else {
                swPushMessage.setChecked(false);
            }
        }

        // Each push switch sends only its own field (likePush here) on top of the common fields,
        // as "true" or "false". The switch stays unclickable until the request ends either way,
        // which blocks overlapping requests. The response body is not read.
        swPushPraise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AliLogManager.loge(TAG, "swPushPraise isChecked " + isChecked);
                swPushPraise.setClickable(false);
                Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
                fields.put("likePush", String.valueOf(isChecked));
                BizRequest.getInstance().pushStatus(fields, new RequestListener<BaseModel<LoginModel>>() {
                    @Override
                    public void onResponse(BaseModel<LoginModel> response) {
                        swPushPraise.setClickable(true);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        swPushPraise.setClickable(true);
                    }
                });
            }
        });

        // Same pattern as the praise switch, sending commentPush.
        swPushComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AliLogManager.loge(TAG, "swPushComment isChecked " + isChecked);
                swPushComment.setClickable(false);
                Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
                fields.put("commentPush", String.valueOf(isChecked));
                BizRequest.getInstance().pushStatus(fields, new RequestListener<BaseModel<LoginModel>>() {
                    @Override
                    public void onResponse(BaseModel<LoginModel> response) {
                        swPushComment.setClickable(true);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        swPushComment.setClickable(true);
                    }
                });
            }
        });

        // Same pattern as the praise switch, sending messagePush.
        swPushMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AliLogManager.loge(TAG, "swPushMessage isChecked " + isChecked);
                swPushMessage.setClickable(false);
                Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
                fields.put("messagePush", String.valueOf(isChecked));
                BizRequest.getInstance().pushStatus(fields, new RequestListener<BaseModel<LoginModel>>() {
                    @Override
                    public void onResponse(BaseModel<LoginModel> response) {
                        swPushMessage.setClickable(true);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        swPushMessage.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Runs on every return to the screen, so a change made in the system notification settings
     * shows up when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handlePushSwitch();
    }

    private void handlePushSwitch() {
        TextView tvPushSwitch = findViewById(R.id.tv_push_switch);
        boolean isPushSwitchOn = GeTuiManager.isNotificationEnabled(this);
        AliLogManager.loge(TAG, "isPushSwitchOn " + isPushSwitchOn);
        // When notifications are off the cover view is shown and the label switches to the off
        // text; otherwise the cover is hidden.
        if (isPushSwitchOn) {
            vPushSwitchCover.setVisibility(View.GONE);
            tvPushSwitch.setText(getString(R.string.push_switch_on));
        } else {
            vPushSwitchCover.setVisibility(View.VISIBLE);
            tvPushSwitch.setText(getString(R.string.push_switch_off));
        }

        // Reassigned on each resume, replacing the previous listener; tapping the label opens the
        // push settings through GeTuiManager.openPush.
        tvPushSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeTuiManager.openPush(UserSettingActivity.this);
            }
        });
    }

    /**
     * Starts this screen with a plain explicit intent that carries no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, UserSettingActivity.class));
    }

    private void showClearCacheDialog() {
        // Only the positive button leads to clearCache; cancelling does nothing.
        AlertManager.show(getSupportFragmentManager(), "确定清除缓存吗", "取消", "确认", true, new AlertManager.AlertListener() {
            @Override
            public void onPositive() {
                clearCache();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    private void clearCache() {
        // Each CacheManager callback hands its UI work to UIHandler.post, so view changes go
        // through that handler whichever thread calls back.
        CacheManager.getInstance().clearCache(this, new CacheManager.CacheClearListener() {

            @Override
            public void onStart() {
                UIHandler.post(() -> {
                    // The loading dialog is created and shown only if none exists yet.
                    if (loadingHelper == null) {
                        loadingHelper = new LoadingHelper();
                        loadingHelper.show(getSupportFragmentManager());
                    }
                });
            }

            @Override
            public void onSuccess() {
                UIHandler.post(() -> {
                    if (loadingHelper != null) {
                        loadingHelper.dismiss();
                    }
                    ToastManager.show(UserSettingActivity.this, getResources().getString(R.string.user_setting_clear_cache_success));
                    // After success the size label is set to "0" directly rather than recomputed.
                    // The null check covers a cache section that was never set up.
                    if (tvCachedResSize != null) {
                        tvCachedResSize.setText("0");
                    }
                });
            }

            @Override
            public void onFailed() {
                // On failure only the loading dialog is dismissed, and the size label keeps its
                // old value.
                UIHandler.post(() -> {
                    if (loadingHelper != null) {
                        loadingHelper.dismiss();
                    }
                });
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and a missing data intent are ignored, even though the new limit is
        // read back from CacheManager rather than from data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SET_CACHE_SIZE:
                if (tvCacheSizeMax != null) {
                    tvCacheSizeMax.setText(CacheManager.getInstance().getCacheMaxSizeStr(this));
                }
                break;
        }

    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_setting;
    }

}

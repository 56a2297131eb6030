/*
 * Asks the user to pick one dance level, then saves it with the preference list from the previous
 * screen and opens the recommendation screen. The level list is fetched under a loading view, and
 * any failure or invalid reply shows a retry view that repeats the fetch. Tapping an item makes it
 * the only chosen one and records its levelType. The complete button checks that a level is
 * chosen, blocks further taps, plays a 3-second mask animation, and sends the save request only
 * after the animation ends. Success and failure both open the next screen and close this one, and
 * the back key is consumed throughout.
 */
package com.rennorel.android.biz.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.login.model.UserDancePreferenceInfoModel;
import com.rennorel.android.biz.login.model.UserPreferenceRecommendDanceList;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserDanceLevelActivity extends BaseActivity {

    private static final String KEY_PREFERENCE = "preference";
    private RecyclerView rvDanceLevel;
    private RelativeLayout rlComplete;
    private TextView tvComplete;
    private View vHiddenClickable;
    private ImageView ivCompleteMask;
    private RelativeLayout rlNetError;
    private RelativeLayout rlLoading;
    private RelativeLayout rlLoadingSmall;

    /**
     * Level type of the chosen item, written by the adapter's click handler; the initial -1, or
     * any value not above zero, counts as no choice.
     */
    private int mChoosedLevelType = -1;
    /**
     * Set while the save request is in flight so repeated calls return early; both callbacks clear
     * it.
     */
    private boolean mIsRequestingModifyUserPreference = false;
    /**
     * The same guard for the level-list fetch, which the retry button can trigger again.
     */
    private boolean mIsRequestingPreferenceInfo = false;

    /**
     * Preference list from the previous screen, read in initData and sent unchanged as
     * dancePreferenceInfo.
     */
    private String preferenceListStr;

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_dance_level;
    }


    public static void start(Context context, String preferenceListStr) {
        Intent intent = new Intent(context, UserDanceLevelActivity.class);
        intent.putExtra(KEY_PREFERENCE, preferenceListStr);
        context.startActivity(intent);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        rlLoadingSmall = (RelativeLayout) findViewById(R.id.rl_loading_small);
        initTitleBar();
        titleBarView.showTitleBarShadow(false);
        rvDanceLevel = (RecyclerView) findViewById(R.id.rv_user_dance_level);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rvDanceLevel.setLayoutManager(manager);

        rlComplete = (RelativeLayout) findViewById(R.id.rl_user_dance_level_complete);
        tvComplete = (TextView) findViewById(R.id.tv_user_dance_level_complete);
        // Fast repeated taps are dropped before the choice is checked.
        rlComplete.setOnClickListener(view -> {
            if (DisplayUtils.isFastDoubleClickNew(rlComplete.getId())) return;
            checkIsUserLevelChoosed();
        });

        vHiddenClickable = findViewById(R.id.v_hidden_clickable);
        ivCompleteMask = (ImageView) findViewById(R.id.iv_user_dance_level_complete_mask);
        initNetError();
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
    }

    @Override
    public void initData() {
        super.initData();
        // Read before the fetch so it is ready when the save request is built after the animation.
        preferenceListStr = getIntent().getStringExtra(KEY_PREFERENCE);
        getUserPreferenceInfo();
    }

    private void getUserPreferenceInfo() {
        // Returns at once if a fetch is already running, so a retry tap during loading does not
        // start a second one.
        if (mIsRequestingPreferenceInfo) return;
        mIsRequestingPreferenceInfo = true;
        showLoading();
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getUserDancePreference(params, new RequestListener<BaseModel<UserDancePreferenceInfoModel>>() {
            @Override
            public void onResponse(BaseModel<UserDancePreferenceInfoModel> response) {
                // The flag and loading view are reset before validation, so a later retry works
                // whatever the outcome.
                mIsRequestingPreferenceInfo = false;
                hideLoading();
                //合法性校验
                if (ObjectHelper.isIllegal(response)
                        || response.isIllegal()
                        || ObjectHelper.isIllegal(response.data)
                        || ObjectHelper.isIllegal(response.data.danceLevelList)) {
                    // An invalid reply is handled like a network failure and shows the retry view.
                    showNetError();
                    return;
                }
                hideNetError();
                showDanceLevelInfo(response.data.danceLevelList);
            }

            @Override
            public void onFailure(Throwable mThrowable) {
                mIsRequestingPreferenceInfo = false;
                hideLoading();
                showNetError();
            }
        });
    }

    private void showDanceLevelInfo(List<UserDancePreferenceInfoModel.UserDanceLevelModel> dataList) {
        // A new adapter is built each time data arrives, so a successful retry replaces the whole
        // list.
        DanceLevelAdapter adapter = new DanceLevelAdapter(this, dataList);
        adapter.setItemChangeListener(new UserDancePreferenceActivity.ItemChangeListener() {
            @Override
            public void onItemChange(boolean canModify) {
                // The adapter only ever reports true, after a new item is chosen, which gives the
                // button its enabled look; the false branch sets the unclickable look.
                if (canModify) {
                    tvComplete.setTextColor(getResources().getColor(R.color.sup_color_white));
                    rlComplete.setBackgroundResource(R.drawable.selector_user_dance_preference_complete);
                } else {
                    tvComplete.setTextColor(getResources().getColor(R.color.sup_color_gray9));
                    rlComplete.setBackgroundResource(R.drawable.shape_user_dance_preference_complete_unclickable);
                }
            }
        });
        rvDanceLevel.setAdapter(adapter);
    }

    private void checkIsUserLevelChoosed() {
        // Example: before any tap mChoosedLevelType is -1, so the toast asks for a choice; after
        // tapping an item with levelType 2 the check passes.
        if (mChoosedLevelType > 0) {
            tvComplete.setText(R.string.user_dance_level_complete_matching);
            // Setting a listener makes this view clickable, so it consumes any taps that reach it
            // while the animation and request run.
            vHiddenClickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //什么都不干，防止多次点击
                }
            });
            startAnim();
        } else {
            ToastManager.show(this, "请选择舞蹈能力");
        }
    }

    private void startAnim() {
        //按钮动画
        ObjectAnimator buttonScaleAnim = ObjectAnimator.ofFloat(ivCompleteMask, "scaleX", 1, 640);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(buttonScaleAnim);
        // The save request waits for the full 3000 ms.
        animatorSet.setDuration(3000);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // If the activity closed during the animation, no request is sent.
                if (isDestroyed() || isFinishing()) return;
                // The chosen level is sent as a decimal string, so levelType 2 becomes "2".
                modifyUserDancePreference(preferenceListStr, String.valueOf(mChoosedLevelType));
            }
        });
        animatorSet.start();
    }

    private void modifyUserDancePreference(String preferenceIds, String levelTypeId) {
        // Guards against a second save while one is pending; the small loading view is shown only
        // when a request actually starts.
        if (mIsRequestingModifyUserPreference) return;
        rlLoadingSmall.setVisibility(View.VISIBLE);
        mIsRequestingModifyUserPreference = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("dancePreferenceInfo", preferenceIds);
        params.put("levelType", levelTypeId);
        BizRequest.getInstance().modifyUserDancePreference(params, new RequestListener<BaseModel<UserPreferenceRecommendDanceList>>() {
            @Override
            public void onResponse(BaseModel<UserPreferenceRecommendDanceList> response) {
                mIsRequestingModifyUserPreference = false;
                // Checked after the flag is cleared, so a closed activity opens no new screen.
                if (isFinishing() || isDestroyed()) return;
                rlLoadingSmall.setVisibility(View.GONE);
                ArrayList<CourseModel> courses = new ArrayList<>();
                ProductModel model = null;
                // A missing or invalid data part still opens the next screen, with an empty course
                // list and a null product.
                if (!ObjectHelper.isIllegal(response.data)) {
                    if (!ObjectHelper.isIllegal(response.data.recommendDanceList)) {
                        courses.addAll(response.data.recommendDanceList);
                    }
                    model = response.data.dancePrivilegeProduct;
                }
                // This activity finishes right after starting the next screen, so back from there
                // does not return to the level list.
                PreferenceDanceDetailActivity.start(UserDanceLevelActivity.this, courses, model);
                finish();
            }

            @Override
            public void onFailure(Throwable mThrowable) {
                mIsRequestingModifyUserPreference = false;
                if (isFinishing() || isDestroyed()) return;
                rlLoadingSmall.setVisibility(View.GONE);
                ArrayList<CourseModel> courses = new ArrayList<>();
                // A failed save shows no error; the next screen opens with no courses and no
                // product.
                PreferenceDanceDetailActivity.start(UserDanceLevelActivity.this, courses, null);
                finish();
            }
        });
    }

    /**
     * Renders each level as a tappable tag; after a tap, only the tapped item is marked chosen in
     * the shared data list.
     */
    private class DanceLevelAdapter extends BaseRVAdapter<UserDancePreferenceInfoModel.UserDanceLevelModel> {
        private UserDancePreferenceActivity.ItemChangeListener mListener;

        public DanceLevelAdapter(Context context, List<UserDancePreferenceInfoModel.UserDanceLevelModel> dataList) {
            super(context, dataList);
        }

        @Override
        public int getItemLayout() {
            return R.layout.layout_user_dance_level_item;
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            // The click listener below captures position; notifyDataSetChanged rebinds every row,
            // so each listener is replaced after a change.
            UserDancePreferenceInfoModel.UserDanceLevelModel model = mDataList.get(position);
            TextView tvLevel = (TextView) holder.getView(R.id.tv_user_dance_level);
            setTagStatus(tvLevel, model);

            tvLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the item that is already chosen does nothing and does not notify the
                    // listener.
                    if (!model.isChoosed) {
                        // Example: with item 0 chosen, tapping item 2 clears item 0, marks item 2
                        // and stores item 2's levelType.
                        for (int i = 0; i < mDataList.size(); i++) {
                            if (position == i) continue;
                            mDataList.get(i).isChoosed = false;
                        }
                        model.isChoosed = true;
                        mChoosedLevelType = model.levelType;
                        // A full rebind lets setTagStatus repaint both the previously chosen row
                        // and the new one.
                        notifyDataSetChanged();
                        if (mListener != null) {
                            mListener.onItemChange(true);
                        }
                    }
                }
            });
        }

        public void setItemChangeListener(UserDancePreferenceActivity.ItemChangeListener itemChangeListener) {
            mListener = itemChangeListener;
        }

        /**
         * Text colour and background depend only on isChoosed, so a rebind after a data change is
         * enough to update the look.
         */
        private void setTagStatus(TextView textView, final UserDancePreferenceInfoModel.UserDanceLevelModel model) {
            textView.setText(model.levelContent);
            if (model.isChoosed) {
                textView.setTextColor(mContext.getResources().getColor(R.color.sup_color_white));
                textView.setBackgroundResource(R.drawable.shape_user_dance_level_choosed);
            } else {
                textView.setTextColor(mContext.getResources().getColor(R.color.black));
                textView.setBackgroundResource(R.drawable.shape_user_dance_level_normal);
            }
        }
    }

    private void initNetError() {
        rlNetError = (RelativeLayout) findViewById(R.id.rl_net_error);
        RelativeLayout rlBg = (RelativeLayout) findViewById(R.id.rl_bg);
        // The null checks let the error layout leave out these views without a crash.
        if (null != rlBg) {
            rlBg.setBackgroundResource(R.color.gray_f7f7f7);
        }
        TextView tvRefresh = (TextView) findViewById(R.id.tv_click_retry);
        if (null != tvRefresh) {
            tvRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DisplayUtils.isFastDoubleClickNew(
                            tvRefresh.getId()))
                        return;
                    // A retry goes through the same in-flight guard as the first fetch.
                    getUserPreferenceInfo();
                }
            });
        }
    }

    private void showNetError() {
        // The visibility helpers do nothing once the activity is closing, because request
        // callbacks may arrive after that.
        if (isFinishing() || isDestroyed()) return;
        if (null == rlNetError) return;
        rlNetError.setVisibility(View.VISIBLE);
    }

    private void hideNetError() {
        if (isFinishing() || isDestroyed()) return;
        if (null == rlNetError) return;
        rlNetError.setVisibility(View.GONE);
    }

    private void showLoading() {
        if (isFinishing() || isDestroyed()) return;
        if (null == rlLoading) return;
        // Visibility is changed only when it differs, so repeated calls have no further effect.
        if (rlLoading.getVisibility() != View.VISIBLE) {
            rlLoading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (isFinishing() || isDestroyed()) return;
        if (null == rlLoading) return;
        if (rlLoading.getVisibility() == View.VISIBLE) {
            rlLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on this screen; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }
}

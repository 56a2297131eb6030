/*
 * Runs a screen where the user picks dance preference tags. On start it fetches the tag list and
 * shows it as a three-column grid of toggle tags. The user can then go on with the chosen tags or
 * skip the choice. The fetched models live in mDancePreferenceList, which the adapter shares and
 * changes in place by flipping each model's isChoosed flag. The complete button joins the flagged
 * tags for UserDanceLevelActivity. The title-bar right button sends an empty preference request,
 * then opens PreferenceDanceDetailActivity and finishes, whether the request succeeds or fails.
 */
package com.rennorel.android.biz.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新用户喜好舞种选择Activity
 * 从后台接口获取用户喜好舞种列表
 * 列表UI展示，支持多选
 * 点击下一步，进入舞种难度选择页
 */
public class UserDancePreferenceActivity extends BaseActivity {
    /**
     * Holds the same list object that the adapter receives. Toggles made in the grid are therefore
     * read here directly when the complete button is checked.
     */
    private List<UserDancePreferenceInfoModel.UserDancePreferenceModel> mDancePreferenceList;
    private RecyclerView rvDancePreferenceTags;
    private TextView tvComplete;
    private RelativeLayout rlNetError;
    private RelativeLayout rlLoading;
    private RelativeLayout rlLoadingSmall;

    //防止重复请求
    private boolean mIsRequestingModifyUserPreference = false;
    /**
     * Set before the fetch and cleared first in both callbacks. A retry tap while a fetch is
     * pending is ignored, and any finished fetch, good or bad, allows the next one.
     */
    private boolean mIsRequestingPreferenceInfo = false;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // Created before initData's request, so a response always finds a list to fill.
        mDancePreferenceList = new ArrayList<>();
        rlLoadingSmall = (RelativeLayout) findViewById(R.id.rl_loading_small);

        //标题栏
        initTitleBar();
        titleBarView.showTitleBarShadow(false);
        //右上角文本按钮
        titleBarView.setRightText("\u6682\u4e0d\u9009\u62e9");
        titleBarView.setRightTextSize(14);
        titleBarView.setRightTextColor("#333333");
        titleBarView.hideBack();
        // The right button skips the tag choice and goes straight to the empty-preference request.
        titleBarView.setOnRightClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // A repeat tap within the fast-click window, keyed by this view's id, is dropped
            // before it reaches the request code.
            if(!DisplayUtils.isFastDoubleClickNew(titleBarView.getId())){
                modifyEmptyUserDancePreference();
            }
        });

        //展示标签的网格布局
        rvDancePreferenceTags = (RecyclerView)findViewById(R.id.rv_user_dance_preference_tags);
        tvComplete = (TextView)findViewById(R.id.tv_user_dance_preference_complete);
        tvComplete.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if(!DisplayUtils.isFastDoubleClickNew(tvComplete.getId())){
                // The tag check decides between showing a toast and moving on to the next page.
                checkIsUserPreferenceChoosed();
            }
        });
        // Three tags per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvDancePreferenceTags.setLayoutManager(layoutManager);

        initNetError();

        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);

    }

    @Override
    public void initData() {
        super.initData();

        // The same fetch is reused by the retry button on the error layout.
        getUserPreferenceInfo();
    }

    private void initNetError(){
        rlNetError = (RelativeLayout) findViewById(R.id.rl_net_error);

        // The background view is looked up and null-checked, so the error layout works whether or
        // not it contains this view.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_bg);
        if (rl != null) {
            rl.setBackgroundResource(R.color.gray_f7f7f7);
        }

        final TextView tvRefresh = (TextView) findViewById(R.id.tv_click_retry);
        if (tvRefresh != null) {
            tvRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (DisplayUtils.isFastDoubleClickNew(tvRefresh.getId())) {
                        return;
                    }
                    // Retrying goes through the same in-flight guard, so overlapping fetches
                    // cannot start.
                    getUserPreferenceInfo();
                }
            });
        }
    }

    private void getUserPreferenceInfo(){
        if(mIsRequestingPreferenceInfo){
            return;
        }
        mIsRequestingPreferenceInfo = true;

        // The full-screen loader stays up until either callback hides it.
        showLoading();
        Map<String , String> paramsMap = BizCommonFieldMap.buildCommonFieldMap();

        BizRequest.getInstance().getUserDancePreference(paramsMap, new RequestListener<BaseModel<UserDancePreferenceInfoModel>>() {
            @Override
            public void onResponse(BaseModel<UserDancePreferenceInfoModel> response) {
                mIsRequestingPreferenceInfo = false;
                hideLoading();
                // A missing response, a response reporting itself illegal, missing data, or a
                // missing tag list all end on the error page, so the user can retry.
                if(ObjectHelper.isIllegal(response) || response.isIllegal() ||
                        ObjectHelper.isIllegal(response.data) || ObjectHelper.isIllegal(response.data.dancePreferenceList)){
                    showNetError();
                    return;
                }
                hideNetError();

                // The error page is hidden first, so a successful retry replaces the error view
                // with the grid.
                showDancePreferenceInfo(response.data.dancePreferenceList);
            }

            @Override
            public void onFailure(Throwable t) {
                mIsRequestingPreferenceInfo = false;
                hideLoading();

                showNetError();
            }
        });

    }


    //展示预设标签列表
    private void showDancePreferenceInfo(List<UserDancePreferenceInfoModel.UserDancePreferenceModel> preferenceList){
        if(mDancePreferenceList == null){
            return;
        }
        // Clear-then-add keeps the same list object that checkIsUserPreferenceChoosed reads. A
        // fresh adapter is built on every successful load.
        mDancePreferenceList.clear();
        mDancePreferenceList.addAll(preferenceList);

        DancePreferenceAdapter adapter = new DancePreferenceAdapter(this, mDancePreferenceList);

        //调整完成按钮UI
        adapter.setItemChangeListener(isChoosed -> {
            if(isChoosed){
                tvComplete.setTextColor(getResources().getColor(R.color.sup_color_white));
                tvComplete.setBackgroundResource(R.drawable.selector_user_dance_preference_complete);
            }else{
                tvComplete.setTextColor(getResources().getColor(R.color.sup_color_gray9));
                tvComplete.setBackgroundResource(R.drawable.shape_user_dance_preference_complete_unclickable);
            }
        });
        rvDancePreferenceTags.setAdapter(adapter);
    }



    private void showNetError(){
        // Network callbacks can arrive after the screen is closing, so view changes are skipped
        // once it is finishing or destroyed.
        if(isFinishing() || isDestroyed() || rlNetError == null){
            return;
        }
        rlNetError.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(rlNetError, View.VISIBLE);
    }

    private void hideNetError(){
        if(isFinishing() || isDestroyed() || rlNetError == null){
            return;
        }
        rlNetError.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(rlNetError, View.GONE);
    }

    private void showLoading(){
        if(isFinishing() || isDestroyed() || rlLoading == null){
            return;
        }
        // The visibility is only changed when it differs, so repeated calls do nothing.
        if(rlLoading.getVisibility() != View.VISIBLE){
            rlLoading.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(rlLoading, View.VISIBLE);
        }
    }

    private void hideLoading(){
        if(isFinishing() || isDestroyed() || rlLoading == null){
            return;
        }
        // This mirrors showLoading, so hiding an already hidden loader is a no-op.
        if(rlLoading.getVisibility() == View.VISIBLE){
            rlLoading.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(rlLoading, View.GONE);
        }
    }

    //跳转到下个页面之前，需要验证标签是否已经填写
    private void checkIsUserPreferenceChoosed(){
        if(ObjectHelper.isIllegal(mDancePreferenceList)){
            return;
        }
        // Chosen tags are joined with commas. For example, if tags A, B and C are shown and A and
        // C are chosen, the string is "A,C".
        String preferenceList = "";
        for(UserDancePreferenceInfoModel.UserDancePreferenceModel model : mDancePreferenceList){
            if(model.isChoosed){
                // The first chosen tag is added without a leading comma.
                if(TextUtils.isEmpty(preferenceList)){
                    preferenceList += model.preferenceTag;
                }else{
                    preferenceList += "," + model.preferenceTag;
                }
            }
        }
        // An empty string means nothing was chosen, so the toast is shown and the page stays.
        if(TextUtils.isEmpty(preferenceList)){
            //提示选择舞种
            ToastManager.show(this, "\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u821e\u8e48\u559c\u597d");
        }else{
            //跳转到下个页面
            UserDanceLevelActivity.start(this, preferenceList);
        }
    }

    //上传用户舞种喜好推荐列表为空
    private void modifyEmptyUserDancePreference(){
        // A second tap while the request is pending returns before the small loader is shown
        // again.
        if(mIsRequestingModifyUserPreference){
            return;
        }
        rlLoadingSmall.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(rlLoadingSmall, View.VISIBLE);

        mIsRequestingModifyUserPreference = true;
        Map<String, String> paramsMap = BizCommonFieldMap.buildCommonFieldMap();

        BizRequest.getInstance().modifyUserDancePreference(paramsMap, new RequestListener<BaseModel<UserPreferenceRecommendDanceList>>() {
            @Override
            public void onResponse(BaseModel<UserPreferenceRecommendDanceList> response) {
                mIsRequestingModifyUserPreference = false;
                if(isFinishing() || isDestroyed()){
                    return;
                }
                rlLoadingSmall.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(rlLoadingSmall, View.GONE);
                // Defaults are an empty course list and a null product. If the response carries no
                // data, the next page still opens with them.
                ArrayList<CourseModel> recommendCourseList = new ArrayList<>();
                ProductModel privilegeProduct = null;
                if(!ObjectHelper.isIllegal(response.data)){
                    if(!ObjectHelper.isIllegal(response.data.recommendDanceList)){
                        recommendCourseList.addAll(response.data.recommendDanceList);
                    }
                    // The product is taken from the data even if the course list was missing.
                    privilegeProduct = response.data.dancePrivilegeProduct;
                }

                //跳转到推荐舞蹈详情页
                PreferenceDanceDetailActivity.start(UserDancePreferenceActivity.this, recommendCourseList, privilegeProduct);
                // This screen is closed after starting the detail page.
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                mIsRequestingModifyUserPreference = false;
                if(isFinishing() || isDestroyed()){
                    return;
                }
                // The failure path also hides the loader and moves on, with no courses and no
                // product.
                rlLoadingSmall.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(rlLoadingSmall, View.GONE);
                //跳转到推荐舞蹈详情页
                ArrayList<CourseModel> recommendCourseList = new ArrayList<>();
                PreferenceDanceDetailActivity.start(UserDancePreferenceActivity.this, recommendCourseList, null);
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the screen can only be left through the next or skip
        // actions. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public int getRootLayout() {
        return R.layout.activity_user_dance_preference;
    }


    /**
     * Binds each tag model to a toggle view and reports to the activity whether any tag is chosen.
     */
    private class DancePreferenceAdapter extends BaseRVAdapter<UserDancePreferenceInfoModel.UserDancePreferenceModel>{
        private ItemChangeListener mListener;

        public DancePreferenceAdapter(Context context, List<UserDancePreferenceInfoModel.UserDancePreferenceModel> list) {
            super(context, list);
        }

        @Override
        public int getItemLayout() {
            return R.layout.layout_user_dance_preference_item;
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            // The model and position captured here are the ones the click listener uses.
            UserDancePreferenceInfoModel.UserDancePreferenceModel model = mDataList.get(position);
            TextView tvPreferenceTag = (TextView) holder.getView(R.id.tv_user_dance_preference);
            setTagStatus(tvPreferenceTag, model);

            tvPreferenceTag.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Flipping the flag changes the shared model. notifyItemChanged then rebinds
                    // the row, so setTagStatus redraws it in its new style.
                    model.isChoosed = !model.isChoosed;
                    notifyItemChanged(position);
                    if(mListener != null){
                        // The whole list is scanned after each tap. It reports true at the first
                        // chosen tag and false only if none is chosen; for example, un-choosing
                        // the last chosen tag gives false.
                        for(UserDancePreferenceInfoModel.UserDancePreferenceModel tempModel : mDataList){
                            if(tempModel.isChoosed){
                                //只要一个为true返回即可
                                mListener.onItemChange(true);
                                return;
                            }
                        }

                        //没有一个为true,返回false
                        mListener.onItemChange(false);
                    }
                }
            });
        }

        //设置回调接口
        public void setItemChangeListener(ItemChangeListener listener){
            mListener = listener;
        }

        /**
         * Text comes from preferenceTagContent, and style follows isChoosed: white text on the
         * chosen shape, black text on the normal shape.
         */
        private void setTagStatus(TextView tv, UserDancePreferenceInfoModel.UserDancePreferenceModel model){
            tv.setText(model.preferenceTagContent);
            if(model.isChoosed){
                tv.setTextColor(mContext.getResources().getColor(R.color.sup_color_white));
                tv.setBackgroundResource(R.drawable.shape_user_dance_preference_tag_choosed);
            }else{
                tv.setTextColor(mContext.getResources().getColor(R.color.black));
                tv.setBackgroundResource(R.drawable.shape_user_dance_preference_tag_normal);
            }
        }
    }


    /**
     * The adapter calls this after every tag toggle with whether any tag is now chosen.
     */
    public interface ItemChangeListener{
        void onItemChange(boolean isChoosed);
    }
}

/*
 * Lets the user pick up to three dance-menu tags from a grouped, server-supplied list and hands
 * the picks back to the caller. initView reads any earlier picks from the "dance_menu_choosed_tag"
 * extra, seeds the pick count from them and requests the tag list. parseLabelListData turns the
 * response into groups, marks tags whose labelId matches an earlier pick and puts them in
 * mChoosedTags; showTags then shows the groups in a four-column grid with one header per group.
 * Taps in the adapter and the parsing step both change mTagChoosedCount and mChoosedTags, and Save
 * returns that list under the same extra key.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.BaseDanceMenuTagModel;
import com.rennorel.android.biz.course.justdance.solo.model.DanceMenuTagModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.stickyrv.adapter.GroupedRecyclerViewAdapter;
import com.rennorel.android.core.view.stickyrv.holder.BaseViewHolder;
import com.rennorel.android.core.view.stickyrv.layoutmanager.GroupedGridLayoutManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YSJDChooseTagActivity extends BaseActivity {

    /**
     * The tip is built from three parts so that setTip can colour only TIP2 using the lengths of
     * TIP1 and TIP2; editing any part moves the span with it.
     */
    private static final String TIP1 = "选择 ";
    private static final String TIP2 = "三个";
    private static final String TIP3 = " 最适合的标签，让其他人更容易发现你的舞单";

    private TextView tvTips;
    private RecyclerView rvMenuTags;
    private YSJDChooseTagAdapter mAdapter;
    /**
     * Starts at the size of the passed-in list, not at the number of fetched tags that match it.
     * Only the click handler changes it or checks it against the limit of 3.
     */
    private int mTagChoosedCount = 0;
    /**
     * Holds the same DanceMenuTagModel objects the grid shows, so toggling a tag edits this list
     * directly.
     */
    private ArrayList<DanceMenuTagModel> mChoosedTags;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();

        // Captured so the lambdas can call the activity's own release rather than another
        // object's.
        YSJDChooseTagActivity that = this;

        titleBarView.setCenterText("选择标签");
        titleBarView.setRightText("保存");
        titleBarView.setRightTextSize(14);
        titleBarView.setRightTextColor("#333333");
        // The double-click guard uses the title bar's id, so back and save share one throttle.
        // Leaving this way sets no result, which Android reports to the caller as RESULT_CANCELED.
        titleBarView.setOnBackClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(titleBarView.getId())){
                return;
            }
            that.release();;
        });
        titleBarView.setOnRightClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(titleBarView.getId())){
                return;
            }
            if (mChoosedTags != null){
                // Reuses the launching intent, so its other extras go back too, and the picks
                // overwrite the incoming value under the same key. The list may be empty if every
                // tag was deselected.
                Intent intent = getIntent();
                intent.putExtra("dance_menu_choosed_tag", mChoosedTags);
                setResult(RESULT_OK, intent);
                that.release();
            } else {
                ToastManager.show(that, "未选择标签");
            }

        });

        tvTips = findViewById(R.id.tv_choose_tag_tip);
        setTip();

        rvMenuTags = findViewById(R.id.rv_menu_tags);
        // Must exist before the request, because checkHasChoosedTag adds to it while the response
        // is parsed.
        mChoosedTags = new ArrayList<>();

        ArrayList<DanceMenuTagModel> hasChoosedTags  = null;
        if (getIntent() != null){
            // Null when the caller passed no earlier picks; the count then stays 0.
            hasChoosedTags = (ArrayList<DanceMenuTagModel>) getIntent().getSerializableExtra("dance_menu_choosed_tag");
            if (hasChoosedTags != null){
                mTagChoosedCount = hasChoosedTags.size();
            }
        }
        // The call is asynchronous, so the grid stays empty until a usable response arrives.
        getDanceMenuLabel(hasChoosedTags);
    }

    @Override
    public void release() {
        super.release();
        // Back key, title-bar back and save all end here, so the screen always closes through this
        // one method.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the hardware back key through release so it acts like the title-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            release();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 获取舞单标签
     */
    private void getDanceMenuLabel(ArrayList<DanceMenuTagModel> hasChoosedTags){

        Map<String, String> commonFieldMap = BizCommonFieldMap.buildCommonFieldMap();

        // Any failure, or a response that is illegal, null or JSON null, leaves the screen with no
        // tags and shows no message.
        BizRequest.getInstance().getDanceMenuLabel(commonFieldMap, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> responseModel) {
                if (ObjectHelper.isIllegal(responseModel)) {
                    return;
                }

                if (responseModel.isIllegal() || ObjectHelper.isIllegal(responseModel.data) || responseModel.data.isJsonNull()) {
                    return;
                }

                parseLabelListData(responseModel.data, hasChoosedTags);
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * Expects an object whose keys are group names and whose values are arrays of tag objects. For
     * example, {"A":[t1,t2],"B":null} yields group "A" with two tags, and "B" is dropped because
     * it is not an array. Groups appear in the object's key order.
     */
    private void parseLabelListData(JsonElement labelListElem, ArrayList<DanceMenuTagModel> hasChoosedTags){
        // Gson throws IllegalStateException here if data is not a JSON object, such as a bare
        // array.
        JsonObject objectLabelList = labelListElem.getAsJsonObject();
        if (objectLabelList != null && objectLabelList.size() > 0){
            List<BaseDanceMenuTagModel> baseModels = new ArrayList<>();
            for (String label: objectLabelList.keySet()){
                BaseDanceMenuTagModel baseModel = new BaseDanceMenuTagModel();
                baseModel.groupName = label;

                JsonElement groupElementTags = objectLabelList.get(label);
                if (groupElementTags != null && !groupElementTags.isJsonNull() && groupElementTags.isJsonArray()){
                    JsonArray jsonArrayTags = groupElementTags.getAsJsonArray();
                    // If this check fails, the group is still added with tags unset;
                    // getChildrenCount treats that as zero children.
                    if (!ObjectHelper.isIllegal(jsonArrayTags) && !jsonArrayTags.isJsonNull()){
                        ArrayList<DanceMenuTagModel> tagModels = new ArrayList<>();
                        for (JsonElement element: jsonArrayTags){
                            DanceMenuTagModel tagModel = GsonManager.fromJson(element, DanceMenuTagModel.class);
                            tagModels.add(tagModel);

                            // Runs once per tag, so the earlier picks are checked against every
                            // tag in every group.
                            checkHasChoosedTag(hasChoosedTags, tagModel, label);
                        }
                        baseModel.tags = tagModels;
                    }
                    baseModels.add(baseModel);
                }
            }
            showTags(baseModels);
        }
    }

    /**
     * A tag is added once for each entry with the same labelId. If the passed list holds one id
     * twice, or the same id appears in two groups, mChoosedTags gets more than one entry for it.
     */
    private void checkHasChoosedTag(ArrayList<DanceMenuTagModel> hasChoosedTags, DanceMenuTagModel tagModel, String groupName){
        if (hasChoosedTags != null && !hasChoosedTags.isEmpty()){
            for (int i=0; i<hasChoosedTags.size(); i++){
               if (hasChoosedTags.get(i).labelId == tagModel.labelId){
                   tagModel.isChoosed = true;
                   mChoosedTags.add(tagModel);
               }
            }
        }
    }

    private void showTags(List<BaseDanceMenuTagModel> groups){
        // If no groups were parsed, no adapter is set and the grid stays empty.
        if (groups == null || groups.isEmpty()) return;
        mAdapter = new YSJDChooseTagAdapter(this, groups);
        rvMenuTags.setAdapter(mAdapter);
        // Span count 4 puts four tags on each row under each group header.
        GroupedGridLayoutManager layoutManager = new GroupedGridLayoutManager(this, 4, mAdapter);
        rvMenuTags.setLayoutManager(layoutManager);
    }

    private void setTip(){
        SpannableString spannableString = new SpannableString(TIP1+ TIP2+ TIP3);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#ff557a"));
        // With these strings start is 3 and end is 5, so only TIP2's two characters get the
        // colour.
        int start = TIP1.length();
        int end = start + TIP2.length();
        spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvTips.setText(spannableString);
    }

    /**
     * Maps each BaseDanceMenuTagModel to one header and its tags to children, with no footers.
     */
    private class YSJDChooseTagAdapter extends GroupedRecyclerViewAdapter {
        protected List<BaseDanceMenuTagModel> mGroups;

        public YSJDChooseTagAdapter(Context context, List<BaseDanceMenuTagModel> groups) {
            super(context);
            mGroups = groups;
        }

        @Override
        public int getGroupCount() {
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<DanceMenuTagModel> children = mGroups.get(groupPosition).tags;
            return children == null ? 0 : children.size();
        }

        @Override
        public boolean hasHeader(int groupPosition) {
            return true;
        }

        @Override
        public boolean hasFooter(int groupPosition) {
            return false;
        }

        /**
         * Empties the list passed in at construction, which is the activity's own group list.
         */
        public void clear() {
            mGroups.clear();
            notifyDataChanged();
        }

        public void setGroups(ArrayList<BaseDanceMenuTagModel> groups) {
            mGroups = groups;
            notifyDataChanged();
        }

        @Override
        public int getHeaderLayout(int viewType) {
            return R.layout.layout_ysjd_menu_header_item;
        }

        @Override
        public int getFooterLayout(int viewType) {
            // Never used, because hasFooter is false for every group.
            return 0;
        }

        @Override
        public int getChildLayout(int viewType) {
            return R.layout.layout_ysjd_menu_tag_item;
        }

        @Override
        public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
            holder.setText(R.id.tv_header, mGroups.get(groupPosition).groupName);
        }

        @Override
        public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
        }

        @Override
        public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
            // Layouts are reused, so the placeholder is shown again and the tag state is set again
            // on every bind.
            DanceMenuTagModel entity = mGroups.get(groupPosition).tags.get(childPosition);

            View view = holder.get(R.id.v_placeholder);
            view.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(view, View.VISIBLE);
            TextView textView = (TextView) holder.get(R.id.tv_menu_tag);
            setTagStatus(textView, entity);
            // A new listener is set on each bind so that it captures this position's entity and
            // group.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Adding a tag is refused once three are picked, but removing one is always
                    // allowed. For example, with a count of 3, tapping a picked tag lowers the
                    // count to 2, while tapping an unpicked tag only shows the toast.
                    if (!entity.isChoosed && mTagChoosedCount >= 3){
                        ToastManager.show(mContext, "最多选择3个标签");
                    } else{
                        entity.isChoosed = !entity.isChoosed;
                        if (entity.isChoosed){
                            mTagChoosedCount ++;
                            if (mChoosedTags != null){
                                mChoosedTags.add(entity);
                            }
                        } else{
                            mTagChoosedCount --;
                            if (mChoosedTags != null){
                                // Uses ArrayList.remove, which finds the entry by equals; it
                                // removes only the first match.
                                mChoosedTags.remove(entity);
                            }
                        }
                        // Redraws the whole group so the tapped tag's colour and background come
                        // from setTagStatus.
                        notifyChildrenChanged(groupPosition);
                    }
                }
            });
        }

        /**
         * Both branches set the text colour and the background, so a reused view keeps no style
         * from the tag it showed before.
         */
        private void setTagStatus(TextView textView, DanceMenuTagModel entity){
            textView.setText(entity.labelName);
            if (entity.isChoosed){
                textView.setTextColor(mContext.getResources().getColor(R.color.sup_color_white));
                textView.setBackgroundResource(R.drawable.shape_ysjd_tag_choosed);
            } else{
                textView.setTextColor(mContext.getResources().getColor(R.color.black));
                textView.setBackgroundResource(R.drawable.shape_ysjd_tag_normal);
            }
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_choose_tag;
    }
}

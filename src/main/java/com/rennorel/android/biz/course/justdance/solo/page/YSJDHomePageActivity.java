/*
 * Shows a two-column grid of dance courses under a header image, fetching the list again on every
 * resume and rebuilding the grid adapter from each response. initView wires the views and installs
 * a scroll listener that fades the title bar from transparent (white back button, no title) to
 * opaque white (black back button, centred title). The listener's pixel thresholds are computed
 * once in initView, so it relies on initView having run first. fetchData passes the response's
 * data to showContent, which loads the header image and replaces the grid adapter.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCourseItemAdapter;
import com.rennorel.android.biz.course.model.DanceModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.Map;

@Deprecated
public class YSJDHomePageActivity extends BaseActivity {

    private NestedScrollView nestedScrollView;
    private RecyclerView rlItemList;
    private ImageView ivBg;
    /**
     * Scroll offset at which the bar is fully opaque and the title fully shown; 80dp converted to
     * pixels, taken as 240px in the examples below.
     */
    private int tvNameMarginTop = 0;
    /**
     * Title bar height, 49dp in pixels, taken as 147px in the examples below.
     */
    private int titleHeight = 0;
    /**
     * Length of the band in which the background and back button fade in: 80dp minus 49dp, so 93px
     * in the examples. By construction nameMarginTitle plus titleHeight equals tvNameMarginTop.
     */
    private int nameMarginTitle = 0;

    /**
     * Launches with a plain intent and passes no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, YSJDHomePageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the page reloads the list and replaces the
        // adapter.
        fetchData();
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        // Starts with the same transparent look and white button that the listener restores at
        // scroll offset 0.
        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();
        ivBg = findViewById(R.id.iv_ysjd_bg);
        rlItemList = findViewById(R.id.rv_ysjd_item_list);
        // Two equal columns per row.
        rlItemList.setLayoutManager(new GridLayoutManager(this, 2));

        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
        tvNameMarginTop = DisplayUtils.dp2px(this, 80);
        titleHeight = DisplayUtils.dp2px(this, 49);
        nameMarginTitle = tvNameMarginTop - titleHeight;

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Offset rising (scrolling down). The zones are set by the thresholds 93, 166.5
                // and 240px.
                if (scrollY > oldScrollY) {
                    if (scrollY >= tvNameMarginTop) {
                        titleBarView.setBackgroundAlpha(1f);
                        titleBarView.setBackgroundWhite();
                        titleBarView.setLeftButtonBlack();
                        titleBarView.setLeftButtonAlpha(1f);
                        titleBarView.setCenterText("舞力全开");
                        titleBarView.setCenterAlpha(1);
                    } else if (scrollY >= 0 && scrollY < tvNameMarginTop) {
                        if (scrollY <= nameMarginTitle) {
                            // Background and back button fade in together, e.g. scrollY 60 gives
                            // 60/93≈0.65.
                            float alpha = (float) scrollY / nameMarginTitle;
                            titleBarView.setBackgroundAlpha(alpha);
                            titleBarView.setLeftButtonBlack();
                            titleBarView.setLeftButtonAlpha(alpha);
                        } else if (scrollY >= nameMarginTitle + titleHeight / 2f) {
                            titleBarView.setBackgroundAlpha(1f);
                            float alpha1 = (scrollY - nameMarginTitle - titleHeight / 2f) / (titleHeight / 2f);
                            titleBarView.setLeftButtonBlack();
                            titleBarView.setCenterText("舞力全开");
                            titleBarView.setCenterAlpha(alpha1);
                        } else if (scrollY == 0) {
                            titleBarView.setBackgroundAlpha(1f);
                            titleBarView.setTransparent();
                            titleBarView.setLeftButtonWhite();
                            titleBarView.setLeftButtonAlpha(1f);
                            titleBarView.setCenterText("");
                            titleBarView.setCenterAlpha(1);
                        }
                        // Runs for every offset in this zone, after whichever inner branch ran.
                        titleBarView.setBackgroundWhite();
                    }
                } else if (scrollY < oldScrollY) {
                    if (scrollY > 0 && scrollY <= tvNameMarginTop) {
                        if (scrollY >= nameMarginTitle && scrollY <= nameMarginTitle + titleHeight / 2f) {
                            // Title alpha runs from 0 at nameMarginTitle to 1 at nameMarginTitle +
                            // titleHeight/2, e.g. scrollY 130 gives 1-(166.5-130)/73.5≈0.50. This
                            // band is lower than the one used while scrolling down.
                            float alpha1 = 1 - (nameMarginTitle + titleHeight / 2f - scrollY) / (titleHeight / 2f);
                            titleBarView.setLeftButtonBlack();
                            titleBarView.setCenterText("舞力全开");
                            titleBarView.setCenterAlpha(alpha1);
                            titleBarView.setBackgroundAlpha(1f);
                            titleBarView.setBackgroundWhite();
                        } else if (scrollY < nameMarginTitle) {
                            // Same linear fade as on the way down; the title is not touched, so it
                            // keeps its last alpha.
                            float alpha = (float) scrollY / nameMarginTitle;
                            titleBarView.setBackgroundAlpha(alpha);
                            titleBarView.setLeftButtonAlpha(alpha);
                        }
                    } else if (scrollY == 0) {
                        titleBarView.setBackgroundAlpha(1f);
                        titleBarView.setTransparent();
                        titleBarView.setLeftButtonWhite();
                        titleBarView.setLeftButtonAlpha(1f);
                        titleBarView.setCenterText("");
                        titleBarView.setCenterAlpha(1);
                    }
                }
            }
        });
    }

    private void fetchData() {
        Map<String, String> args = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().fetchDanceList(args, new RequestListener<BaseModel<DanceModel>>() {
            @Override
            public void onResponse(BaseModel<DanceModel> response) {
                // Only the data field is passed on; showContent does the checking.
                showContent(response.data);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    public void showContent(DanceModel danceModel) {
        // Stops on a model that ObjectHelper.isIllegal rejects, leaving the current image and grid
        // as they are.
        if (ObjectHelper.isIllegal(danceModel)) return;

        if (danceModel.topImage != null) {
            ImageManager.load(this, CommonFactory.buildImageUrl(danceModel.topImage), ivBg);
        }

        // A new adapter is built for each response instead of updating the existing one.
        YSJDCourseItemAdapter adapter = new YSJDCourseItemAdapter(this, danceModel.courseList);
        rlItemList.setAdapter(adapter);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_home_page;
    }

}

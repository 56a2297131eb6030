/*
 * Binds one card per course to item_experience, showing the course name and a background image,
 * and sends a tap on the card to a screen chosen by the model's courseStyle. Rows are read from
 * the base class's mDataList, so every element must be a CourseModel or the cast during binding
 * throws. Styles 1 and 2 open a course detail page and style 5 posts a ToDanceHomePage event.
 * Style 4 hands off to CourseService. Any other style binds normally but ignores taps.
 */
package com.rennorel.android.biz.coach;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.page.CourseDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.view.cardview.CardView;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class ExperienceAdapter extends BaseRVAdapter {
    public ExperienceAdapter(Context context, List dateList) {
        super(context, dateList);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_experience;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder baseViewHolder, int i) {
        final CourseModel model = (CourseModel) mDataList.get(i);
        // When ObjectHelper.isIllegal rejects the model, the method returns before touching any
        // view. A recycled holder then keeps the text, image and click listener of the row it
        // showed before.
        if (ObjectHelper.isIllegal(model)) {
            return;
        }

        final TextView tvTitle = (TextView) baseViewHolder.getView(R.id.tv_item_experience_description);
        ImageView ivBg = (ImageView) baseViewHolder.getView(R.id.iv_item_experience);
        final CardView cvItem = (CardView) baseViewHolder.getView(R.id.cv_item);

        tvTitle.setText(model.courseName);

        // Style 4 shows a bundled drawable instead of a remote image. Every other style builds a
        // URL from model.image and shows ysca_holder_catagory until the image loads.
        if (model.courseStyle == 4) {
            ivBg.setImageResource(R.drawable.tc_experience_area);
        } else {
            ImageManager.loadPlaceHolder(
                    mContext,
                    CommonFactory.buildImageUrl(model.image),
                    ivBg,
                    R.drawable.ysca_holder_catagory);
        }

        cvItem.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (model.courseStyle == 1) { // 课程详情
                    // The fast double click check is keyed by the card's view id, so every card
                    // using cv_item shares it. Style 4 does no such check before starting.
                    if (DisplayUtils.isFastDoubleClickNew(cvItem.getId())) {
                        return;
                    }

                    CourseDetailActivity.start(
                            mContext,
                            model.courseId,
                            model.userCourseId,
                            model.dateSeq,
                            true);
                } else if (model.courseStyle == 2) { // 陪跑课程详情
                    if (DisplayUtils.isFastDoubleClickNew(cvItem.getId())) {
                        return;
                    }

                    YSBSCourseDetailActivity.start(
                            mContext,
                            model.courseId,
                            model.userCourseId,
                            model.dateSeq);
                } else if (model.courseStyle == 4) { // 悟空专区
                    CourseService.getInstance().startWuKong();
                } else if (model.courseStyle == 5) { // 舞蹈首页
                    if (DisplayUtils.isFastDoubleClickNew(cvItem.getId())) {
                        return;
                    }

                    EventBusManager.post(new EventBusEvents.ToDanceHomePage());
                }
            }
        });
    }
}

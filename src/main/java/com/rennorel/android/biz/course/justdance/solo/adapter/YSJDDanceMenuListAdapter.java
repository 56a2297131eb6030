/*
 * Lists the user's dance menus with a cover, name, dance count and total duration. Tapping a row
 * sends a createDanceToMenu request that adds the course set through setCourseId to that menu.
 * When the response and its data pass ObjectHelper's checks, the ResponseListener receives the
 * result's overAnHour flag and a success toast shows; otherwise the server's userHint is shown.
 * setResponseListener must be called before any row is tapped, because the success path calls the
 * listener directly.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.utils.TextUtils;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CreateDanceModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YSJDDanceMenuListAdapter extends BaseRVAdapter<DanceMenuModel> {

    private ResponseListener mListener;
    /**
     * Course id sent with every add request; it is 0 until setCourseId is called.
     */
    private int mCourseId;

    public YSJDDanceMenuListAdapter(Context context, List<DanceMenuModel> list) {
        super(context, list);
    }

    @Override
    public int getItemLayout() {
        return R.layout.layout_dance_menu_list_item;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final YSJDDanceMenuListAdapter.BaseViewHolder holder, final int position) {
        final DanceMenuModel model = mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) return;

        TextView tvCourseName = (TextView) holder.getView(R.id.tv_course_name);
        ImageView ivCourseImg = (ImageView) holder.getView(R.id.iv_course_img);
        TextView tvDanceListCount = (TextView) holder.getView(R.id.tv_dance_list_count);
        TextView tvDanceListDuration = (TextView) holder.getView(R.id.tv_dance_list_duration);
        LinearLayout llCourseItem = (LinearLayout) holder.getView(R.id.ll_course_item);


        tvCourseName.setText(model.danceMenuName);
        // When the image or its url is missing, an empty url is loaded instead, so the placeholder
        // cover replaces whatever a recycled holder showed.
        if (model.danceMenuImage != null && !TextUtils.isEmpty(model.danceMenuImage.url)) {
            ImageManager.loadPlaceHolder(mContext, model.danceMenuImage.url, ivCourseImg, R.drawable.ysjd_empty_menu_cover);
        } else {
            ImageManager.loadPlaceHolder(mContext, "", ivCourseImg, R.drawable.ysjd_empty_menu_cover);
        }

        String text;
        // With calories above 0, the kcal string is formatted with two arguments, the dance count
        // and the calories. Otherwise the plain string gets only the count: for example, 5 dances
        // and 0 calories format the plain string with 5.
        int countRes = R.string.ysjd_menu_list_count;
        if (model.danceMenuTotalCalorie > 0)
            countRes = R.string.ysjd_menu_list_count_kcal;

        text = mContext.getResources().getString(countRes);

        if (model.danceMenuTotalCalorie > 0) {
            // Locale.getDefault() decides how the numbers are written in the formatted text.
            text = String.format(Locale.getDefault(), text, model.danceNumber, model.danceMenuTotalCalorie);
        } else {
            text = String.format(Locale.getDefault(), text, model.danceNumber);
        }
        tvDanceListCount.setText(text);
        // When danceNumber is 0 the duration text is cleared, so a recycled holder does not keep a
        // previous row's duration.
        if (model.danceNumber > 0) {
            tvDanceListDuration.setText("(" + model.danceMenuDuration + ")");
        } else {
            tvDanceListDuration.setText("");
        }

        // Each tap sends its own request; tapping twice sends two add requests for the same menu.
        llCourseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDanceToMenu(model.danceMenuId);

            }
        });
    }

    public void setCourseId(int mCourseId) {
        this.mCourseId = mCourseId;
    }

    private void addDanceToMenu(int menuId) {
        // The request carries the common fields plus courseId from mCourseId and danceMenuId from
        // the tapped row.
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("courseId", String.valueOf(mCourseId));
        map.put("danceMenuId", String.valueOf(menuId));

        BizRequest.getInstance().createDanceToMenu(map, new RequestListener<BaseModel<CreateDanceModel>>() {
            @Override
            public void onResponse(BaseModel<CreateDanceModel> baseModel) {
                if (!ObjectHelper.isIllegal(baseModel) && !ObjectHelper.isIllegal(baseModel.data)) {
                    mListener.response(baseModel.data.overAnHour);
                    ToastManager.show(mContext, "已成功加入舞单");
                } else {
                    ToastManager.show(mContext, baseModel.userHint);
                }
            }

            // Transport failures show no message.
            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    /**
     * Receives the overAnHour flag from the server's CreateDanceModel after a successful add.
     */
    public interface ResponseListener {
        void response(boolean isOverAnHour);
    }

    public void setResponseListener(ResponseListener listener) {
        mListener = listener;
    }
}

/*
 * Binds the CourseModel rows of one dance menu into a list, showing a 1-based row number, cover,
 * duration, difficulty, completion count and VIP or unlock badges. The host sets it up through
 * setters: the menu id and name used for navigation and delete requests, whether the sort handle
 * shows, whether taps and long presses act, and three listeners. Pressing the sort handle hands
 * the holder to the drag listener, and a long press reports the position and course id to the
 * delete listener. The host can then call deleteDance, which on a "SUCCESS" reply removes that
 * index from both the shown list and the original list and notifies the success listener.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.List;
import java.util.Map;

public class YSJDCourseListAdapter extends BaseRVAdapter {

    /**
     * Sent as danceMenuId in delete requests and passed to the detail page; it stays 0 until
     * setDanceMenuIdAndName is called.
     */
    private int mDanceMenuId;
    private String mDanceMenuName;
    /**
     * True by default, so taps open the detail page and long presses report a delete; false turns
     * both off.
     */
    private boolean isNeedDelete = true;
    /**
     * False by default, so the sort handle starts INVISIBLE.
     */
    private boolean isNeedShow;
    private startDragListener draglistener;
    private deleteDanceListener deleteDanceListener;
    private deleteDanceSuccessListener deleteDanceSuccessListener;
    /**
     * Kept index-aligned with mDataList: removeData deletes the same position from both, so the
     * two lists must match in length and order.
     */
    private List<CourseModel> mOriginalList;
    /**
     * Reassigned on every bind, so it ends up holding the handle of whichever row was bound last.
     */
    private ImageView ivSortImage;

    /**
     * Raw lists are stored as given; binding casts each element to CourseModel, so callers must
     * pass CourseModel items.
     */
    public YSJDCourseListAdapter(Context context, List dataList, List originalList) {
        super(context, dataList);
        mDataList = dataList;
        mOriginalList = originalList;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_course_list;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder holder, final int position) {
        // When ObjectHelper rejects the model the method returns before touching any view, so a
        // recycled holder keeps its earlier content.
        final CourseModel model = (CourseModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) return;

        TextView tvCourseName = (TextView) holder.getView(R.id.tv_course_name);
        ImageView ivCourseImg = (ImageView) holder.getView(R.id.iv_course_img);
        TextView tvCourseNum = (TextView) holder.getView(R.id.tv_course_num);
        TextView tvCourseTime = (TextView) holder.getView(R.id.tv_course_time);
        TextView tvCourseDifficulty = (TextView) holder.getView(R.id.tv_course_detail_difficulty);
        TextView tvCoursePeopleNum = (TextView) holder.getView(R.id.tv_course_people_num);
        LinearLayout llCourseItem = (LinearLayout) holder.getView(R.id.ll_course_item);
        ImageView ivCourseVip = (ImageView) holder.getView(R.id.iv_course_vip);
        ImageView ivCourseUnlock = (ImageView) holder.getView(R.id.iv_course_unlock);
        ImageView ivSortDance = (ImageView) holder.getView(R.id.iv_sort_dance);
        ivSortImage = (ImageView) holder.getView(R.id.iv_sort_dance);

        // INVISIBLE keeps the handle's space in the layout, so the row's width is the same whether
        // sorting is shown or not.
        if (isNeedShow) {
            ivSortImage.setVisibility(View.VISIBLE);
        } else {
            ivSortImage.setVisibility(View.INVISIBLE);
        }

        // The number is 1-based: position 0 shows "1" and position 4 shows "5".
        tvCourseNum.setText(String.valueOf(position + 1));
        tvCourseName.setText(model.courseName);
        // The cast requires mContext to be an Activity; a null image skips the load.
        if (model.image != null)
            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(model.image), ivCourseImg);
        tvCourseTime.setText(DateHelper.transform(model.danceDuration));
        tvCourseDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(model.difficulty));
        tvCoursePeopleNum.setText(CommonFactory.getConvertTenThousandNumber(model.completeNumber) + mContext.getResources().getString(R.string.ysjd_dance_complete_num));

        //会员课程处理
        if (model.vipCourse) {
            // Status 2 shows the unlock badge and status 1 the VIP badge; any other status leaves
            // both badges as they were.
            if (model.danceStatus == 2) {
                ivCourseUnlock.setVisibility(View.VISIBLE);
                ivCourseVip.setVisibility(View.GONE);
            } else if (model.danceStatus == 1) {
                ivCourseVip.setVisibility(View.VISIBLE);
                ivCourseUnlock.setVisibility(View.GONE);
            }
        } else {
            ivCourseVip.setVisibility(View.GONE);
            ivCourseUnlock.setVisibility(View.GONE);
        }

        llCourseItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored while isNeedDelete is false.
                if (isNeedDelete)
                    YSJDCourseDetailActivity.start(mContext, model.courseId, mDanceMenuId, 1, mDanceMenuName);
            }
        });

        llCourseItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // position is captured at bind time; removeData rebinds every row, so later long
                // presses report updated positions.
                if (isNeedDelete && deleteDanceListener != null) {
                    deleteDanceListener.deleteListener(position, model.courseId);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        ivSortDance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN starts a drag and dims the row to half opacity, and only when a
                // drag listener is set.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (draglistener != null) {
                        draglistener.startDragItem(holder);
                        llCourseItem.setAlpha(0.5f);
                    }
                }
                // Returning true consumes every touch on the handle, so those touches never reach
                // the row's click or long-press listeners.
                return true;
            }
        });

    }

    /**
     * Only stores the flag without notifying, so the change shows at the next bind.
     */
    public void isNeedShowSortImage(boolean is) {
        isNeedShow = is;
    }

    public void setDanceMenuIdAndName(int menuId, String name) {
        mDanceMenuId = menuId;
        mDanceMenuName = name;
    }

    /**
     * notifyDataSetChanged rebinds every row, so the click and long-press checks pick up the new
     * value.
     */
    public void isNeedDeleteDance(boolean is) {
        isNeedDelete = is;
        notifyDataSetChanged();
    }

    public void setDraglistener(startDragListener draglistener) {
        this.draglistener = draglistener;
    }

    public void setdeleteDanceListener(deleteDanceListener deleteDanceListener) {
        this.deleteDanceListener = deleteDanceListener;
    }

    public void setdeleteDanceSuccessListener(deleteDanceSuccessListener deleteDanceSuccessListener) {
        this.deleteDanceSuccessListener = deleteDanceSuccessListener;
    }

    public interface startDragListener {
        void startDragItem(RecyclerView.ViewHolder holder);
    }

    public interface deleteDanceListener {
        void deleteListener(int position, int danceId);
    }

    public interface deleteDanceSuccessListener {
        void deleteSuccess();
    }

    public void removeData(int position) {
        if (mDataList == null) {
            return;
        }
        // Removing the same index from both lists keeps them aligned; a position out of range
        // throws from List.remove.
        mDataList.remove(position);
        mOriginalList.remove(position);
        notifyItemRemoved(position);
        // The full refresh rebinds the remaining rows, so their numbers and captured positions
        // shift down by one.
        notifyDataSetChanged();
    }

    public void setData(List dataList, List originalList) {
        // If either list is null, the call is ignored and the current lists stay.
        if (dataList == null || originalList == null) {
            return;
        }
        mOriginalList = originalList;
        mDataList = dataList;
        notifyDataSetChanged();
    }


    /**
     * Sends the current mDanceMenuId and the given danceId as courseId. position must still point
     * at the same row when the reply arrives, because removeData deletes by index.
     */
    public void deleteDance(final int position, int danceId) {
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("danceMenuId", String.valueOf(mDanceMenuId));
        map.put("courseId", String.valueOf(danceId));
        BizRequest.getInstance().deleteDanceToMenu(map, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> baseModel) {
                // Success means data equals "SUCCESS"; any other value, or a transport failure,
                // only shows the failure toast.
                if ("SUCCESS".equals(baseModel.data)) {
                    removeData(position);
                    if (deleteDanceSuccessListener != null) {
                        deleteDanceSuccessListener.deleteSuccess();
                    }
                    ToastManager.show(mContext, "删除舞蹈");
                } else {
                    ToastManager.show(mContext, "删除失败");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ToastManager.show(mContext, "删除失败");
            }

        });
    }
}

/*
 * Shows one dance menu inside a fragment: a summary line (dance count and total calories,
 * duration, number of locked dances), then either the course list or an empty-state panel, plus a
 * drag-to-reorder mode for menus the user built. The host passes the model with setData before the
 * view exists, and initView renders it through showContent; refreshData sets a new model and
 * renders it again later. Sorting works in steps: sortDance attaches the ItemTouchHelper, the
 * adapter's drag handle starts a drag, and onMove reorders danceMenuModel.danceList.
 * sortDanceComplete then sends the new order, and any failure restores it from the originalList
 * snapshot. Progress is reported to the host through OnDataChangeListener.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.page.ChooseImageDialog;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCourseListAdapter;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YSJDCourseMenuDetailIntroFragment extends BaseFragment {
    private static final String TAG = YSJDCourseMenuDetailIntroFragment.class.getSimpleName();

    private NestedScrollView nsvDanceMenu;
    private RecyclerView rvCourseList;
    private RoundedImageView ivEmptyMenuImage;
    private TextView tvEmptyMenuTip;
    private TextView tvEmptyMenuAddDance;
    private TextView tvMenuCount;
    private TextView tvMenuDuration;
    private ImageView ivSort;
    private TextView tvSortComplete;
    private RelativeLayout rlEmptyMenu;
    private RelativeLayout rlDefaultMenu;
    private RelativeLayout rlDefault;
    private RelativeLayout rlSort;
    private RelativeLayout rlDanceUnlockCount;
    private RelativeLayout rlDanceCourseUnlock;
    private TextView tvDanceCourseUnlockTip;

    /**
     * Supplied by setData or refreshData. During a drag its danceList is reordered in place, and
     * it is refilled from originalList when a sort is dropped or rejected.
     */
    private DanceMenuModel danceMenuModel;

    /**
     * Created only in initSort, so only for a non-empty menu whose mySelfBuilt flag is true;
     * sortDance, sortDanceComplete and notSaveSort do nothing while it is null.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Built on the first showDanceList call and reused through setData after that, so the drag and
     * delete listeners attached in initSort stay on the same instance.
     */
    private YSJDCourseListAdapter ysjdCourseListAdapter;

    /**
     * A fresh copy of danceList is taken in every showContent call that has a list; it is the
     * order restored when sorting is cancelled or the save fails.
     */
    private List<CourseModel> originalList;

    /**
     * 舞单id
     */
    private int mDanceMenuId;

    /**
     * 舞单名字
     */
    private String mDanceMenuName;
    /**
     * Set by the host through setDataChangeListener; updateSortDance and the delete-success
     * callback skip it when it is null.
     */
    private OnDataChangeListener mListener;

    /**
     * 是否可以点击完成
     */
    private boolean canClickSortComplete = true;

    private LoadingHelper loadingHelper;

    /**
     * onFetchData follows a saved sort or a successful delete, onStartHide fires when sort mode
     * opens, onStartShow fires when it closes or a save returns, and onAddDance comes from the
     * empty-state button.
     */
    public interface OnDataChangeListener {
        void onFetchData();

        void onStartShow();

        void onStartHide();

        void onAddDance();
    }

    /**
     * Takes no arguments; setData must be called before initView runs, because initView renders
     * whatever danceMenuModel holds at that moment.
     */
    public static YSJDCourseMenuDetailIntroFragment newInstance() {
        return new YSJDCourseMenuDetailIntroFragment();
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_course_menu_detail_intro;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        AliLogManager.loge(TAG, "initView");
        nsvDanceMenu = view.findViewById(R.id.nsv_ysjd_course_menu);
        rlDefaultMenu = view.findViewById(R.id.rl_default_menu);
        rlDanceUnlockCount = view.findViewById(R.id.rl_course_unlock);
        tvDanceCourseUnlockTip = view.findViewById(R.id.tv_dance_course_unlock_tip);
        rlDanceCourseUnlock = view.findViewById(R.id.rl_dance_course_unlock);
        // Any unsaved drag order is dropped before the pay screen opens, so the list goes back to
        // the order it had before sorting; a fast double tap is ignored.
        rlDanceCourseUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(rlDanceCourseUnlock.getId())) {
                    return;
                }
                notSaveSort();
                YSJDPayActivity.start(getContext(), 2);
            }
        });
        rvCourseList = view.findViewById(R.id.rv_ysjd_item_list);
        // Turning off nested scrolling leaves the scrolling to the outer NestedScrollView, so the
        // list and the header move together.
        rvCourseList.setNestedScrollingEnabled(false);
        ivEmptyMenuImage = view.findViewById(R.id.iv_empty_menu_image);
        tvEmptyMenuTip = view.findViewById(R.id.tv_empty_menu_tip);
        tvEmptyMenuAddDance = view.findViewById(R.id.tv_to_add_dance);
        rlEmptyMenu = view.findViewById(R.id.rl_empty_menu);
        // Must come after rlEmptyMenu is looked up on the line above, since resizeEmptyView
        // returns early when it is null.
        resizeEmptyView();
        rlDefault = view.findViewById(R.id.rl_default);
        tvMenuCount = view.findViewById(R.id.tv_menu_count);
        tvMenuDuration = view.findViewById(R.id.tv_menu_duration);
        ivSort = view.findViewById(R.id.iv_sort);
        ivSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDance();
            }
        });

        rlSort = view.findViewById(R.id.rl_sort);
        tvSortComplete = view.findViewById(R.id.tv_complete);
        tvSortComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止快速连续点击
                if (DisplayUtils.isFastDoubleClickNew(tvSortComplete.getId())) {
                    return;
                }
                sortDanceComplete();
            }
        });

        // Runs last because it touches every view found above; it returns early if setData was
        // never called.
        showContent();
    }


    @SuppressLint("SetTextI18n")
    private void showContent() {
        // Stops here when ObjectHelper rejects the model, which leaves every view in its layout
        // default.
        if (ObjectHelper.isIllegal(danceMenuModel)) {
            AliLogManager.loge(TAG, "showContent() -> DanceMenuModel == null");
            return;
        }
        mDanceMenuId = danceMenuModel.danceMenuId;
        if (!TextUtils.isEmpty(danceMenuModel.danceMenuName)) {
            mDanceMenuName = danceMenuModel.danceMenuName;
        } else {
            mDanceMenuName = "";
        }
        // When danceList is null, originalList keeps its previous value (null on first show) and
        // the count text is left unchanged.
        if (danceMenuModel.danceList != null) {
            originalList = new ArrayList<>();
            originalList.addAll(danceMenuModel.danceList);
            String tipContent = String.format(getResources().getString(R.string.ysjd_menu_dance_count), danceMenuModel.danceList.size(), danceMenuModel.danceMenuTotalCalorie);
            tvMenuCount.setText(tipContent);
        }
        if (!TextUtils.isEmpty(danceMenuModel.danceMenuDuration)) {
            tvMenuDuration.setText(danceMenuModel.danceMenuDuration);
        }
        // Type 2 takes the path that can show the empty state and enable sorting; every other type
        // gets the plain list with no sorting.
        if (danceMenuModel.danceMenuType == 2) {
            showUserCreateMenu(danceMenuModel);
        } else {
            showNormalMenu(danceMenuModel);
        }
    }

    public void setDataChangeListener(OnDataChangeListener listener) {
        mListener = listener;
    }

    private void showUserCreateMenu(DanceMenuModel danceMenuModel) {
        // A null or zero-length list shows the empty panel instead of the list.
        if (danceMenuModel.danceList == null || danceMenuModel.danceList.size() == 0) {
            showEmptyUserMenu(danceMenuModel);
        } else {
            showUserMenu(danceMenuModel);
        }
    }

    /**
     * Never shows the empty panel and never calls initSort, so these menus cannot be reordered.
     */
    private void showNormalMenu(DanceMenuModel danceMenuModel) {
        rlEmptyMenu.setVisibility(View.GONE);
        rlDefaultMenu.setVisibility(View.VISIBLE);
        showDanceUnlock(danceMenuModel.lockDanceCount);
        if (danceMenuModel.danceList == null) return;
        showDanceList(danceMenuModel.danceList);
    }

    /**
     * 显示空态页
     *
     * @param danceMenuModel
     */
    private void showEmptyUserMenu(DanceMenuModel danceMenuModel) {
        rlEmptyMenu.setVisibility(View.VISIBLE);
        rlDefaultMenu.setVisibility(View.GONE);
        // For the user's own menu, the image and tip come from the model and the add button calls
        // onAddDance. Otherwise a fixed cover and tip are shown, and the button is made INVISIBLE,
        // which keeps its space in the layout.
        if (danceMenuModel.mySelfBuilt) {
            if (danceMenuModel.noDanceImage != null) {
                ImageManager.load(this, danceMenuModel.noDanceImage.url, ivEmptyMenuImage);
            }
            tvEmptyMenuTip.setText(danceMenuModel.noDanceTip);
            tvEmptyMenuAddDance.setVisibility(View.VISIBLE);
            tvEmptyMenuAddDance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAddDance();
                }
            });
        } else {
            ivEmptyMenuImage.setImageResource(R.drawable.ysjd_empty_menu_cover);
            tvEmptyMenuTip.setText(R.string.ysjd_other_create_dance_menu_empty_tip);
            tvEmptyMenuAddDance.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 用户自定义舞单
     *
     * @param danceMenuModel
     */
    private void showUserMenu(DanceMenuModel danceMenuModel) {
        rlEmptyMenu.setVisibility(View.GONE);
        rlDefaultMenu.setVisibility(View.VISIBLE);
        AliLogManager.loge(TAG, "danceMenuModel.mySelfBuilt == " + danceMenuModel.mySelfBuilt);
        showDanceUnlock(danceMenuModel.lockDanceCount);
        if (danceMenuModel.danceList == null) return;
        showDanceList(danceMenuModel.danceList);
        // initSort is called only after showDanceList, because it needs the adapter that
        // showDanceList creates.
        if (danceMenuModel.mySelfBuilt) {
            ivSort.setVisibility(View.VISIBLE);
            initSort();
        } else {
            ivSort.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 初始化排序组件
     */
    private void initSort() {
        // Any missing piece leaves itemTouchHelper null, which turns sort mode off for the whole
        // fragment.
        if (danceMenuModel == null || danceMenuModel.danceList == null || danceMenuModel.danceList.size() == 0 || ysjdCourseListAdapter == null) {
            return;
        }
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Only vertical drags are allowed; the swipe flags are 0, so onSwiped is never
                // reached.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // Mirrors the on-screen move in danceMenuModel.danceList, so the list sent by
                // updateSortDance follows the dragged order. Both positions are read before
                // notifyItemMoved, and the item is moved rather than swapped.
                danceMenuModel.danceList.add(toPosition, danceMenuModel.danceList.remove(fromPosition));
                ysjdCourseListAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            // Long press does not start a drag; drags begin only when the adapter's
            // startDragListener calls startDrag.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                // ItemTouchHelper passes a null holder with ACTION_STATE_IDLE, so only real picks
                // are dimmed to 0.4 alpha. Done is blocked until the item is released.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    canClickSortComplete = false;
                    viewHolder.itemView.setBackgroundResource(R.color.white);
                    viewHolder.itemView.setAlpha((float) 0.4);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Runs when the dragged item settles; it restores full alpha and allows Done
                // again.
                canClickSortComplete = true;
                viewHolder.itemView.setBackgroundResource(R.color.white);
                viewHolder.itemView.setAlpha((float) 1.0);
                super.clearView(recyclerView, viewHolder);
            }
        };
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);

        ysjdCourseListAdapter.setDraglistener(new YSJDCourseListAdapter.startDragListener() {
            @Override
            public void startDragItem(RecyclerView.ViewHolder viewHolder) {
                //开始拖拽
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        // After the adapter reports a delete, the host refetches the menu, which comes back
        // through refreshData.
        ysjdCourseListAdapter.setdeleteDanceSuccessListener(new YSJDCourseListAdapter.deleteDanceSuccessListener() {
            @Override
            public void deleteSuccess() {
                if (mListener != null) {
                    mListener.onFetchData();
                }
            }
        });

        // A delete takes two confirmations: the DeleteDialog button, then an alert, and only the
        // alert's positive button calls deleteDance.
        ysjdCourseListAdapter.setdeleteDanceListener(new YSJDCourseListAdapter.deleteDanceListener() {
            @Override
            public void deleteListener(int position,int ysjdCourseId) {

                //显示删除弹框
                DeleteDialog deleteDialog = new DeleteDialog();
                deleteDialog.setOnDeleteListener(new DeleteDialog.onDeleteListener() {
                    @Override
                    public void onDeleteClick() {
                        AlertManager.show(getFragmentManager(), "确认从舞单中删除此舞蹈吗", "", "取消", "确认", true, new AlertManager.AlertListener() {
                            @Override
                            public void onPositive() {
                                ysjdCourseListAdapter.deleteDance(position,ysjdCourseId);

                            }
                            @Override
                            public void onNegative() {

                            }
                        });


                    }
                });
                // The isAdded check keeps the same dialog from being shown twice; it is tagged
                // with ChooseImageDialog's simple name.
                if (!deleteDialog.isAdded()) {
                    deleteDialog.show(getFragmentManager(), ChooseImageDialog.class.getSimpleName());
                }
            }
        });
        // Sort handles start hidden; sortDance shows them.
        ysjdCourseListAdapter.isNeedShowSortImage(false);
    }

    /**
     * 显示待解锁舞蹈
     *
     * @param count
     */
    private void showDanceUnlock(int count) {
        // A count of zero or less hides the row; a count of 3 sets the text to "含3首待解锁舞蹈".
        if (count <= 0) {
            rlDanceUnlockCount.setVisibility(View.GONE);
        } else {
            rlDanceUnlockCount.setVisibility(View.VISIBLE);
            tvDanceCourseUnlockTip.setText("含" + count + "首待解锁舞蹈");
        }
    }

    /**
     * 显示舞单列表
     *
     * @param list
     */
    private void showDanceList(List<CourseModel> list) {
        // originalList is null when showContent never saw a list, and in that case nothing is
        // bound.
        if (list == null || originalList == null) {
            return;
        }
        if (ysjdCourseListAdapter == null) {
            ysjdCourseListAdapter = new YSJDCourseListAdapter(getContext(), list, originalList);
        } else {
            ysjdCourseListAdapter.setData(list, originalList);
        }
        // The menu id and name are pushed again on every call, whether the adapter was just
        // created or only updated.
        ysjdCourseListAdapter.setDanceMenuIdAndName(mDanceMenuId, mDanceMenuName);
        // A new layout manager is set and the adapter attached again each time, so a refresh
        // rebinds the whole list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        rvCourseList.setLayoutManager(linearLayoutManager);
        rvCourseList.setAdapter(ysjdCourseListAdapter);
    }

    /**
     * 排序舞谱
     */
    private void sortDance() {
        // Does nothing unless initSort ran for this menu.
        if (itemTouchHelper == null) {
            return;
        }
        mListener.onStartHide();
        // Attaching the helper turns on dragging, while the adapter hides delete and shows the
        // sort handles.
        itemTouchHelper.attachToRecyclerView(rvCourseList);
        rlDefault.setVisibility(View.INVISIBLE);
        rlSort.setVisibility(View.VISIBLE);
        ysjdCourseListAdapter.isNeedDeleteDance(false);
        ysjdCourseListAdapter.isNeedShowSortImage(true);
    }

    /**
     * 完成排序舞谱
     */
    private void sortDanceComplete() {
        // Ignored while an item is still held (canClickSortComplete is false between
        // onSelectedChanged and clearView).
        if (itemTouchHelper == null || !canClickSortComplete) {
            return;
        }
        rlSort.setVisibility(View.INVISIBLE);
        rlDefault.setVisibility(View.VISIBLE);
        ysjdCourseListAdapter.isNeedDeleteDance(true);
        ysjdCourseListAdapter.isNeedShowSortImage(false);
        // Detaching stops any further drags before the order is sent.
        itemTouchHelper.attachToRecyclerView(null);
        updateSortDance();
    }


    /**
     * 更新排序结果
     */
    private void updateSortDance() {
        if (danceMenuModel == null || danceMenuModel.danceList == null || originalList == null) {
            return;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("danceMenuId", String.valueOf(mDanceMenuId));
        // Joins course ids in the current list order with commas: ids 5, 9, 3 give "5,9,3", and an
        // empty list gives "".
        String ids = "";
        for (int i = 0; i < danceMenuModel.danceList.size(); i++) {
            if (i == 0) {
                ids = ids + danceMenuModel.danceList.get(i).courseId;
            } else {
                ids = ids + "," + danceMenuModel.danceList.get(i).courseId;
            }
        }
        params.put("courseIdList", ids);

        // Both the response and failure paths call onStartShow. Only a data value of "SUCCESS"
        // triggers a refetch; any other reply puts originalList's order back into the list and the
        // adapter.
        BizRequest.getInstance().sortDanceToMenu(params, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> response) {
                if (mListener != null) {
                    mListener.onStartShow();
                }
                if ("SUCCESS".equals(response.data)) {
                    if (mListener != null) {
                        mListener.onFetchData();
                    }
                } else {
                    danceMenuModel.danceList.clear();
                    danceMenuModel.danceList.addAll(originalList);
                    ysjdCourseListAdapter.setData(danceMenuModel.danceList, originalList);
                }
            }

            // A failed request also reverts to originalList, so the screen never keeps an order
            // the server did not accept.
            @Override
            public void onFailure(Throwable e) {
                if (mListener != null) {
                    mListener.onStartShow();
                }
                danceMenuModel.danceList.clear();
                danceMenuModel.danceList.addAll(originalList);
                ysjdCourseListAdapter.setData(danceMenuModel.danceList, originalList);
            }
        });
    }

    /**
     * 不保存排序结果
     */
    public void notSaveSort() {
        // Public so the host can cancel sorting, and also used before opening the pay screen. It
        // runs whenever initSort has run, even outside sort mode, so onStartShow fires and the
        // order resets in that case too. No request is sent.
        if (ysjdCourseListAdapter == null || itemTouchHelper == null) {
            return;
        }
        rlSort.setVisibility(View.INVISIBLE);
        rlDefault.setVisibility(View.VISIBLE);
        ysjdCourseListAdapter.isNeedDeleteDance(true);
        ysjdCourseListAdapter.isNeedShowSortImage(false);
        mListener.onStartShow();
        // Restores only a non-empty list, which matches the condition under which sorting was set
        // up.
        if (danceMenuModel != null && danceMenuModel.danceList != null && danceMenuModel.danceList.size() > 0 && originalList != null) {
            danceMenuModel.danceList.clear();
            danceMenuModel.danceList.addAll(originalList);
            ysjdCourseListAdapter.setData(danceMenuModel.danceList, originalList);
        }
    }

    /**
     * Only stores the model without drawing anything; use it before the view is created, and use
     * refreshData after that.
     */
    public void setData(DanceMenuModel danceMenuModel) {
        this.danceMenuModel = danceMenuModel;
        AliLogManager.loge(TAG, "setData danceMenuModel == null : " + (this.danceMenuModel == null));
    }

    /**
     * Ignores updates once the fragment has left its activity, because showContent needs
     * getResources and the views.
     */
    public void refreshData(DanceMenuModel danceMenuModel) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        this.danceMenuModel = danceMenuModel;
        AliLogManager.loge(TAG, "refreshData danceMenuModel == null : " + (this.danceMenuModel == null));
        showContent();
    }


    /**
     * 重新调整空态占位
     */
    private void resizeEmptyView() {
        // Width is set to the screen width, and height is the screen height minus two thirds of
        // that width minus 48dp. A 1080×2340 screen at 3x density gives 2340 − 720 − 144 = 1476
        // px.
        if (getActivity() == null || rlEmptyMenu == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = rlEmptyMenu.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth(getActivity());
        layoutParams.height = ScreenUtils.getScreenHeight(getActivity()) - Math.round(layoutParams.width * 2.0f / 3.0f) - DisplayUtils.dp2px(getActivity(), 48);
        rlEmptyMenu.setLayoutParams(layoutParams);
    }

    /**
     * 滚动顶部
     */
    public void scrollToTop() {
        // Skips the call when the view is gone or the activity is ending, and scrolls only while
        // the scroll view is visible.
        if (nsvDanceMenu == null || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }
        if (nsvDanceMenu.getVisibility() == View.VISIBLE) {
            nsvDanceMenu.smoothScrollTo(0, 0);
        }
    }
}

/*
 * Shows the results of one search in a paged vertical list, for dances or for dance menus as set
 * by the type argument. The first page comes from the arguments, or from LoadMoreListener if none
 * was passed. Each later page comes through setData and is appended. A page shorter than PAGE_SIZE
 * stops further loading. The mIsRequesting and isNoMoreMessage flags gate the scroll listener, and
 * reset clears them for a new search. When a first page has no results, a two-column
 * recommendation grid appears, with a button that opens a leave-message dialog (dances) or a
 * create-menu dialog (dance menus).
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDSearchDanceMenuResultAdapter;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDSearchDanceResultAdapter;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDSearchNothingDanceAdapter;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDSearchNothingDanceMenuAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDDanceMenuRecommendModel;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDDanceRecommendModel;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchDanceMenuResultModel;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchDanceResultModel;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchResultListModel;
import com.rennorel.android.biz.course.justdance.solo.view.InputTextMsgDialog;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDUserCreateMenuDialog;
import com.rennorel.android.biz.me.adapter.LoadMoreRVOnScrollListener;
import com.rennorel.android.core.BaseFragment;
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

/**
 * 搜索页结果主页
 */
public class YSJDSearchResponseFragment extends BaseFragment {
    private static final String TAG = YSJDSearchResponseFragment.class.getSimpleName();

    private static final String KEY_SEARCH_TYPE = "searchType";
    private static final String KEY_SEARCH_RESULT = "searchResult";

    /**
     * Type values read from the arguments. They choose which result list, adapter, recommendation
     * list and empty-state action are built.
     */
    public static final int SEARCH_DANCE = 1;
    public static final int SEARCH_DANCE_MENU = 2;

    private RelativeLayout rlSearchNothing;
    private RecyclerView rvSearchResult;

    private YSJDSearchDanceResultAdapter ysjdSearchDanceResultAdapter;
    private List<YSJDSearchDanceResultModel> mDanceResultList;
    private YSJDSearchDanceMenuResultAdapter ysjdSearchDanceMenuResultAdapter;
    private List<YSJDSearchDanceMenuResultModel> mDanceMenuResultList;
    /**
     * Set once a page returns fewer than PAGE_SIZE items or a load-more page is empty. From then
     * on, scrolling shows a toast instead of loading. Only reset() clears it.
     */
    private boolean isNoMoreMessage;
    /**
     * True from the moment onLoadMore asks the host for a page until setData or reset runs. This
     * keeps one load-more request pending at a time.
     */
    private boolean mIsRequesting = false;
    private LoadMoreListener mloadMoreListener;
    private int pageNum = 1;
    /**
     * The first page passed through newInstance. It is null when the fragment must ask
     * LoadMoreListener for the first page.
     */
    private YSJDSearchResultListModel mSearchResultModel;

    /**
     * Expected full page length. For example, a page of 25 dances keeps loading enabled, while a
     * page of 12 sets isNoMoreMessage.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Defaults to SEARCH_DANCE when no arguments are set.
     */
    private int mDataType = SEARCH_DANCE;
    private NestedScrollView nsvSearchNothing;
    private TextView tvLeaveMessage;
    private TextView tvTitle;
    private TextView tvOperation;
    private RecyclerView rvSearchNothing;

    private YSJDSearchNothingDanceAdapter mDanceRecommendAdapter;
    private List<YSJDDanceRecommendModel> mDanceRecommendModelList;
    private List<YSJDDanceMenuRecommendModel> mDanceMenuRecommendModelList;
    private YSJDSearchNothingDanceMenuAdapter mDanceMenuRecommendAdapter;

    /**
     * The result model must be Serializable because it travels in the argument Bundle. Fragment
     * arguments survive recreation, so the type and first page are restored with the fragment.
     */
    public static YSJDSearchResponseFragment newInstance(int dataType, YSJDSearchResultListModel resultModel) {
        YSJDSearchResponseFragment searchResponseFragment = new YSJDSearchResponseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SEARCH_TYPE, dataType);
        bundle.putSerializable(KEY_SEARCH_RESULT, resultModel);
        searchResponseFragment.setArguments(bundle);
        return searchResponseFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDataType = getArguments().getInt(KEY_SEARCH_TYPE);
            mSearchResultModel = (YSJDSearchResultListModel) getArguments().getSerializable(KEY_SEARCH_RESULT);
            // With no model, mRequestId becomes empty and sendLeaveMessage returns without sending
            // until a fresh setData supplies one.
            mRequestId = mSearchResultModel != null ? mSearchResultModel.requestId : "";
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_search_response;
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        if (getActivity() != null) {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //获取系统输入法
        }
        rlSearchNothing = (RelativeLayout) rootView.findViewById(R.id.rl_search_respone);
        // Tapping the container hides the keyboard. Fast repeated taps on the same view id are
        // ignored.
        rlSearchNothing.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(rlSearchNothing.getId())) {
                return;
            }
            hideInputKeyboard();
        });
        initResultView(rootView);
        initNothingView(rootView);
        // Both areas start hidden so that showContent decides which one appears. If neither
        // results nor recommendations are usable, both stay hidden.
        hideSearchResult();
        hideSearchNothing();
        if (mSearchResultModel != null) {
            showContent(mSearchResultModel, false);
        } else {
            // The listener must be set before initView runs; otherwise no first page is requested
            // here.
            if (mloadMoreListener != null) {
                mloadMoreListener.onLoad(false);
            }
        }
    }

    /**
     * Only the list and adapter for the current type are created. The other type's list stays
     * null, and the show methods check for that.
     */
    private void initResultView(View rootView) {
        rvSearchResult = (RecyclerView) rootView.findViewById(R.id.rv_search_result);
        rvSearchResult.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSearchResult.addOnScrollListener(loadMoreRVOnScrollListener);
        if (mDataType == SEARCH_DANCE) {
            mDanceResultList = new ArrayList<>();
            ysjdSearchDanceResultAdapter = new YSJDSearchDanceResultAdapter(getContext(), mDanceResultList, SEARCH_DANCE);
            rvSearchResult.setAdapter(ysjdSearchDanceResultAdapter);
        } else if (mDataType == SEARCH_DANCE_MENU) {
            mDanceMenuResultList = new ArrayList<>();
            ysjdSearchDanceMenuResultAdapter = new YSJDSearchDanceMenuResultAdapter(getContext(), mDanceMenuResultList, SEARCH_DANCE_MENU);
            rvSearchResult.setAdapter(ysjdSearchDanceMenuResultAdapter);
        }
    }

    private void initNothingView(View rootView) {
        nsvSearchNothing = (NestedScrollView) rootView.findViewById(R.id.nsv_search_nothing);
        tvLeaveMessage = (TextView) rootView.findViewById(R.id.tv_search_not_find);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_search_nothing_title);
        tvOperation = (TextView) rootView.findViewById(R.id.tv_operation);
        rvSearchNothing = (RecyclerView) rootView.findViewById(R.id.rv_search_nothing);
        rvSearchNothing.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Title, message and button text all follow the same type switch as the adapters below.
        tvTitle.setText(mDataType == SEARCH_DANCE ? "推荐舞蹈" : "推荐舞单");
        tvLeaveMessage.setText(mDataType == SEARCH_DANCE ? R.string.ysjd_search_nothing_not_find_dance : R.string.ysjd_search_nothing_not_find_dance_menu);
        tvOperation.setText(mDataType == SEARCH_DANCE ? R.string.ysjd_search_nothing_leave_message : R.string.ysjd_search_nothing_create_dance_menu);
        tvOperation.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(tvOperation.getId())) {
                return;
            }
            // The button opens a message dialog for dance searches and a create-menu dialog for
            // dance menu searches.
            if (mDataType == SEARCH_DANCE) {
                showInputTextMsgDialog();
            } else {
                showCreateDanceMenuDialog();
            }
        });
        if (mDataType == SEARCH_DANCE) {
            mDanceRecommendModelList = new ArrayList<>();
            mDanceRecommendAdapter = new YSJDSearchNothingDanceAdapter(getContext(), mDanceRecommendModelList);
            // An item that ObjectHelper.isIllegal flags is ignored. Otherwise its detail page
            // opens.
            mDanceRecommendAdapter.setItemLister(model -> {
                if (!ObjectHelper.isIllegal(model)) {
                    YSJDCourseDetailActivity.start(getContext(), model.courseId, 6);
                }
            });
            rvSearchNothing.setAdapter(mDanceRecommendAdapter);
        } else {
            mDanceMenuRecommendModelList = new ArrayList<>();
            mDanceMenuRecommendAdapter = new YSJDSearchNothingDanceMenuAdapter(getContext(), mDanceMenuRecommendModelList);
            mDanceMenuRecommendAdapter.setItemLister(model -> {
                if (!ObjectHelper.isIllegal(model)) {
                    YSJDCourseMenuDetailActivity.start(getContext(), model.danceMenuId);
                }
            });
            rvSearchNothing.setAdapter(mDanceMenuRecommendAdapter);
        }
    }

    private void showSearchResult() {
        // Visibility is changed only when it differs, so repeated calls do nothing.
        if (rvSearchResult != null && rvSearchResult.getVisibility() != View.VISIBLE) {
            rvSearchResult.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearchResult() {
        if (rvSearchResult != null && rvSearchResult.getVisibility() == View.VISIBLE) {
            rvSearchResult.setVisibility(View.GONE);
        }
    }

    private void showSearchNothing() {
        if (nsvSearchNothing != null && nsvSearchNothing.getVisibility() != View.VISIBLE) {
            nsvSearchNothing.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearchNothing() {
        if (nsvSearchNothing != null && nsvSearchNothing.getVisibility() == View.VISIBLE) {
            nsvSearchNothing.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the host for every fetched page. Clearing mIsRequesting here re-enables load more.
     * The requestId is replaced only for a first page, so leave messages refer to the latest fresh
     * search. resultModel must not be null because it is dereferenced.
     */
    public void setData(YSJDSearchResultListModel resultModel, boolean isLoadMore) {
        this.mIsRequesting = false;
        if (!isLoadMore) {
            mRequestId = resultModel.requestId;
        }
        showContent(resultModel, isLoadMore);
    }

    private String mSearchContent;

    /**
     * Stored only to prefill the create-menu dialog.
     */
    public void setSearchContent(String mSearchContent) {
        this.mSearchContent = mSearchContent;
    }

    /**
     * Clears paging state and the shown results so the next setData with isLoadMore false starts a
     * new list. It does not touch the recommendation lists or the visibility of either area.
     */
    public void reset() {
        isNoMoreMessage = false;
        this.mIsRequesting = false;
        pageNum = 1;
        if (mDataType == SEARCH_DANCE) {
            if (mDanceResultList != null && !mDanceResultList.isEmpty()) {
                mDanceResultList.clear();
                if (ysjdSearchDanceResultAdapter != null) {
                    ysjdSearchDanceResultAdapter.notifyDataSetChanged();
                }
            }
        } else if (mDataType == SEARCH_DANCE_MENU) {
            if (mDanceMenuResultList != null && !mDanceMenuResultList.isEmpty()) {
                mDanceMenuResultList.clear();
                if (ysjdSearchDanceMenuResultAdapter != null) {
                    ysjdSearchDanceMenuResultAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A non-empty result page is appended to the list. An empty first page switches to
     * recommendations when they exist. An empty load-more page only marks the end. Example for
     * SEARCH_DANCE: 30 results, then 5, then no more loads; 0 results on the first page with 4
     * recommendations shows the grid.
     */
    private void showContent(YSJDSearchResultListModel resultModel, boolean isLoadMore) {
        if (mDataType == SEARCH_DANCE) {
            if (!ObjectHelper.isIllegal(resultModel.danceResultList)) {
                //不足一页说明没有更多数据
                if (resultModel.danceResultList.size() < PAGE_SIZE) {
                    isNoMoreMessage = true;
                }
                showDanceResult(resultModel);
            } else {
                if (!isLoadMore) {
                    if (!ObjectHelper.isIllegal(resultModel.danceRecommendList)) {
                        showDanceRecommend(resultModel);
                    }
                } else {
                    isNoMoreMessage = true;
                }


            }

        } else if (mDataType == SEARCH_DANCE_MENU) {
            if (!ObjectHelper.isIllegal(resultModel.danceMenuResultList)) {
                //不足一页说明没有更多数据
                if (resultModel.danceMenuResultList.size() < PAGE_SIZE) {
                    isNoMoreMessage = true;
                }
                showDanceMenuResult(resultModel);
            } else {
                if (!isLoadMore) {
                    if (!ObjectHelper.isIllegal(resultModel.danceMenuRecommendList)) {
                        showDanceMenuRecommend(resultModel);
                    }
                } else {
                    isNoMoreMessage = true;
                }
            }
        }
    }

    /**
     * Returns early when the type's list and adapter were not created.
     */
    private void showDanceResult(YSJDSearchResultListModel resultModel) {
        if (mDanceResultList == null || ysjdSearchDanceResultAdapter == null) {
            return;
        }
        hideSearchNothing();
        showSearchResult();
        mDanceResultList.addAll(resultModel.danceResultList);
        // Passes the whole accumulated list, not only the new page, to the adapter.
        ysjdSearchDanceResultAdapter.addData(mDanceResultList);
    }

    /**
     * Same flow as showDanceResult, for dance menu results.
     */
    private void showDanceMenuResult(YSJDSearchResultListModel resultModel) {
        if (mDanceMenuResultList == null || ysjdSearchDanceMenuResultAdapter == null) {
            return;
        }
        hideSearchNothing();
        showSearchResult();
        mDanceMenuResultList.addAll(resultModel.danceMenuResultList);
        ysjdSearchDanceMenuResultAdapter.addData(mDanceMenuResultList);
    }

    private void showDanceRecommend(YSJDSearchResultListModel resultModel) {
        if (mDanceRecommendModelList == null || mDanceRecommendAdapter == null) {
            return;
        }
        hideSearchResult();
        showSearchNothing();
        // Each call replaces the previously shown recommendations.
        mDanceRecommendModelList.clear();
        mDanceRecommendModelList.addAll(resultModel.danceRecommendList);
        mDanceRecommendAdapter.setData(mDanceRecommendModelList);
    }

    /**
     * Like showDanceRecommend: each call replaces the previous recommendations instead of adding
     * to them.
     */
    private void showDanceMenuRecommend(YSJDSearchResultListModel resultModel) {
        if (mDanceMenuRecommendModelList == null || mDanceMenuRecommendAdapter == null) {
            return;
        }
        hideSearchResult();
        showSearchNothing();
        mDanceMenuRecommendModelList.clear();
        mDanceMenuRecommendModelList.addAll(resultModel.danceMenuRecommendList);
        mDanceMenuRecommendAdapter.setData(mDanceMenuRecommendModelList);
    }


    /**
     * Added to the result list in initResultView and removed in onDestroy. The host's onLoad(true)
     * is expected to end in setData with isLoadMore true, which clears mIsRequesting.
     */
    LoadMoreRVOnScrollListener loadMoreRVOnScrollListener = new LoadMoreRVOnScrollListener() {
        @Override
        public void onLoadMore() {
            if (mIsRequesting) {
                return;
            }
            if (isNoMoreMessage) {
                ToastManager.show(BizApplication.getInstance(), "没有更多了！");
                return;
            }
            mIsRequesting = true;
            if (mloadMoreListener != null) {
                mloadMoreListener.onLoad(true);
            }
        }
    };

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.mloadMoreListener = listener;
    }

    /**
     * Implemented by the host. isLoadMore is false for the initial request from initView and true
     * for later pages.
     */
    public interface LoadMoreListener {
        void onLoad(boolean isLoadMore);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the scroll listener so a late scroll cannot call the host after destruction.
        if (rvSearchResult != null && loadMoreRVOnScrollListener != null) {
            rvSearchResult.removeOnScrollListener(loadMoreRVOnScrollListener);
        }
    }

    /*------------------------留言 start-----------------------*/
    private InputTextMsgDialog mInputTextMsgDialog;//输入弹窗
    /**
     * Holds the text of a message that failed on the server side so the next dialog opens
     * prefilled. It is cleared after a successful send.
     */
    private String mInputContent;//键盘输入的内容
    private String mRequestId;//搜索结果请求返回的requestID
    private InputMethodManager imm; // 管理键盘
    /**
     * Blocks a second send while one leave-message request is pending.
     */
    private boolean mIsRequestingSendLeaveMsg;

    private void showInputTextMsgDialog() {
        if (getActivity() == null) {
            return;
        }
        // The dialog is created once and reused, so its send listener is bound only once.
        if (mInputTextMsgDialog == null) {
            mInputTextMsgDialog = new InputTextMsgDialog();
            mInputTextMsgDialog.setOnLeaveMessageListener(YSJDSearchResponseFragment.this::sendLeaveMessage);
        }
        mInputTextMsgDialog.setHint(getString(R.string.ysjd_search_nothing_leave_message_hit));
        mInputTextMsgDialog.setSendFailCommentMsg(mInputContent);
        // The isAdded check stops a second show of the same dialog instance when the button is
        // tapped again while it is showing.
        if (!mInputTextMsgDialog.isAdded()) {
            mInputTextMsgDialog.show(getChildFragmentManager(), InputTextMsgDialog.class.getSimpleName());
        }
    }

    /**
     * 发送留言
     */
    private void sendLeaveMessage(String msg) {
        // Empty text and an in-flight request are ignored silently. So is a missing requestId,
        // because the message is tied to a search request.
        if (TextUtils.isEmpty(msg) || mIsRequestingSendLeaveMsg) {
            return;
        }
        if(TextUtils.isEmpty(mRequestId)){
            return;
        }
        mIsRequestingSendLeaveMsg = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("messageContent", msg);
        params.put("requestId", String.valueOf(mRequestId));
        BizRequest.getInstance().postLeaveMessage(params, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> response) {
                // The flag is cleared before the context check so that a detached fragment does
                // not block later sends.
                mIsRequestingSendLeaveMsg = false;
                if (getContext() == null) {
                    return;
                }
                // Success requires both the response and its data to be usable. Otherwise the
                // server hint is shown and the text is kept for the next dialog.
                if (!ObjectHelper.isIllegal(response) && !ObjectHelper.isIllegal(response.data)) {
                    ToastManager.show(getContext(), getString(R.string.ysjd_search_nothing_leave_message_send_success_toast));
                    autoHideInputKeyboard();
                    mInputContent = "";
                } else {
                    ToastManager.show(getContext(), response.getHint());
                    mInputContent = msg;
                }
                mInputTextMsgDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Throwable e) {
                mIsRequestingSendLeaveMsg = false;
                // On a network failure the text is written straight into the dialog, and
                // mInputContent keeps its previous value.
                mInputTextMsgDialog.setSendFailCommentMsg(msg);
                if (getContext() != null) {
                    ToastManager.show(getContext(), getString(R.string.ysjd_search_nothing_leave_message_send_failed_toast));
                }
                mInputTextMsgDialog.dismissAllowingStateLoss();
            }
        });
    }
    /*------------------------留言 end-----------------------*/

    /*------------------------创建舞单 start-----------------------*/
    private YSJDUserCreateMenuDialog mCreateMenuDialog;

    /**
     * Like the message dialog, this dialog is created once and reused. It is prefilled with the
     * latest search text each time it opens.
     */
    private void showCreateDanceMenuDialog() {
        if (mCreateMenuDialog == null) {
            mCreateMenuDialog = new YSJDUserCreateMenuDialog();
            mCreateMenuDialog.setOnCreateMenuListener(() -> {
                autoHideInputKeyboard();
                ToastManager.show(getContext(), getString(R.string.ysjd_search_nothing_create_menu_toast));
            });
        }
        mCreateMenuDialog.setContent(mSearchContent);
        if (!mCreateMenuDialog.isAdded()) {
            mCreateMenuDialog.show(getChildFragmentManager(), YSJDUserCreateMenuDialog.class.getSimpleName());
        }
    }
    /*------------------------创建舞单 end-----------------------*/

    //隐藏键盘
    private void hideInputKeyboard() {
        // Hiding needs the window token of the focused view, so nothing happens when no view has
        // focus.
        if (null != getActivity() && null != imm) {
            View view = getActivity().getCurrentFocus();
            if (null != view) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Toggles the soft keyboard through the InputMethodManager, so unlike hideInputKeyboard it
     * needs no focused view. The dialogs call it after a successful send or menu creation.
     */
    public void autoHideInputKeyboard() {
        if (null != getActivity() && null != imm) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

/*
 * Runs the dance search page: it shows local search history and server hot words, sends paged
 * keyword searches, and shows results in a two-tab ViewPager with a dance tab and a dance-list
 * tab. A search starts from typed text, a history tag, a hot word, the retry button or a result
 * fragment asking for more, and every path goes through handleSearch, then getSearchResult, then
 * handleSearchResponseStatus, then showSearchResponse. The first successful response builds both
 * tab fragments, and later responses are passed into the fragment of their type. Identical
 * requests that are still in flight are dropped through mSearchRequestList. mIsLoadingShow keeps
 * the loading dialog from being shown or dismissed twice.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCourseDetailTabLayoutAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.SearchHotwordListModel;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchResultListModel;
import com.rennorel.android.biz.course.justdance.solo.view.SearchDanceView;
import com.rennorel.android.biz.course.justdance.solo.view.TabIndicatorView;
import com.rennorel.android.biz.course.justdance.solo.view.flowlayout.FlowLayout;
import com.rennorel.android.biz.course.justdance.solo.view.flowlayout.TagAdapter;
import com.rennorel.android.biz.course.justdance.solo.view.flowlayout.TagFlowLayout;
import com.rennorel.android.common.BizSearchHistory;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * [业务]搜索舞蹈/舞单页面
 */
public class YSJDSearchDanceActivity extends BaseActivity {

    /**
     * Log tag used by LogHelper for every trace in this activity.
     */
    private static final String TAG = "YSJDSearchDanceActivity";

    /**
     * Created in initView, so showLoading and hideLoading do nothing before then.
     */
    private LoadingHelper loadingHelper;

    /**
     * [业务]舞蹈
     */
    private static final int DATA_TYPE_DANCE = 1;
    /**
     * [业务]舞单
     */
    private static final int DATA_TYPE_DANCE_MENU = 2;
    /**
     * [业务]每页个数
     */
    private static final int PAGE_SIZE = 25;

    /**
     * [接口]搜索框
     */
    private SearchDanceView sdvSearchDance;

    /**
     * [布局]搜索历史标题
     */
    private RelativeLayout rlHistoryTitle;
    /**
     * [接口]删除历史搜索
     */
    private ImageView ivHistoryClear;
    /**
     * [接口]搜索历史标签布局
     */
    private TagFlowLayout tflHistory;
    /**
     * 搜索历史列表
     */
    private List<String> mHistoryTagList;
    /**
     * 历史适配器
     */
    private TagAdapter<String> mHistoryAdapter;

    /**
     * [文案]热搜词标题
     */
    private TextView tvHotwordTitle;
    /**
     * [接口]热搜词列表
     */
    private RecyclerView rvHotword;
    /**
     * 热搜词列表
     */
    private List<SearchHotwordListModel.SearchHotwordModel> mHotwordList;
    /**
     * 热搜词适配器
     */
    private SearchHotAdapter mHotwordAdapter;

    /**
     * [布局]网络错误
     */
    private RelativeLayout rlNetError;

    /**
     * [布局]标题栏布局
     */
    private RelativeLayout rlTab;
    /**
     * [接口]tab指示器
     */
    private TabIndicatorView indicatorView;
    /**
     * [接口]ViewPager
     */
    private ViewPager viewPager;
    /**
     * [接口]ViewPager-Tab
     */
    private TabLayout tabLayout;

    /**
     * Fragment列表
     */
    private List<Fragment> mSearchResponseFragmentList;
    /**
     * Fragment适配器
     */
    private YSJDCourseDetailTabLayoutAdapter mSearchResponseFragmentAdapter;
    /**
     * [Fragment]pos 0
     */
    private YSJDSearchResponseFragment mSearchResponseDanceFragment;
    /**
     * [Fragment]pos 1
     */
    private YSJDSearchResponseFragment mSearchResponseDanceMenuFragment;

    /**
     * [页码]舞蹈页码
     */
    private int mSearchDancePageNum = 1;
    /**
     * [页码]舞单列表页码
     */
    private int mSearchDanceMenuPageNum = 1;

    /**
     * [关键字]搜索关键字
     */
    private String mKeyword = "";

    /**
     * 最近的请求 类
     */
    private class LastSearchRequest {
        /**
         * Keyword, data type and load-more flag together identify one in-flight request; two taps
         * on the same words with the same type and flag count as a duplicate.
         */
        public String keyWord;
        public int dataType;
        public boolean isLoadMore;

        /**
         * Built once per getSearchResult call, and that same instance is later passed to
         * deleteSearchRequestInfo.
         */
        public LastSearchRequest(String keyWord, int dataType, boolean isLoadMore) {
            this.keyWord = keyWord;
            this.dataType = dataType;
            this.isLoadMore = isLoadMore;
        }

        /**
         * This overload takes a LastSearchRequest, so it is chosen only where the argument's
         * static type is LastSearchRequest, as in isSameSearchRequest. List.remove uses
         * Object.equals, which matches by identity.
         */
        public boolean equals(LastSearchRequest request) {
            if (this == request) {
                return true;
            }
            // The class check keeps a subclass instance from counting as equal.
            if (request == null || getClass() != request.getClass()) {
                return false;
            }
            // All three fields must match. For example, ("jazz", 1, false) and ("jazz", 1, true)
            // are different requests, so a first-page search and a load-more can run at the same
            // time.
            return this.keyWord.equals(request.keyWord)
                    && this.dataType == request.dataType
                    && this.isLoadMore == request.isLoadMore;
        }
    }

    /**
     * 正在搜索的列表，用来处理是否有相同的搜索请求
     */
    private List<LastSearchRequest> mSearchRequestList = new ArrayList<>();

    /**
     * Layout inflated by BaseActivity for this page.
     */
    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_search_dance;
    }

    /**
     * Wires the search box, history clearing and every section. It ends with history, hot words
     * and results hidden until initData and the network fill them.
     */
    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // Must exist before initData calls showLoading.
        loadingHelper = new LoadingHelper();

        sdvSearchDance = findViewById(R.id.sdv_search_dance);
        // Search box callbacks: clear restores the starting screen, cancel closes the page, and
        // search starts a fresh first-page dance search.
        sdvSearchDance.setOnSearchOperaterCallback(new SearchDanceView.SearchOperaterCallback() {
            @Override
            public void onClearInput() {
                LogHelper.i(TAG, "onClearInput");
                // recover status
                hideSearchError();
                // Results are hidden and history is reloaded from the store, so keywords added by
                // earlier searches show up now.
                hideSearchResponse();
                getHistoryInfo();
                recoverHotwordStatus();
                // Dropping the fragments and adapter makes the next result build new tabs. Both
                // page counters go back to 1, so a later load-more asks for page 2 again.
                resetSearchResponseFragment();
                mSearchDancePageNum = 1;
                mSearchDanceMenuPageNum = 1;
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onSearch(String text) {
                LogHelper.i(TAG, "onSearch text : " + text);
                // An empty submit is ignored, so the current screen stays as it is.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // The reset must come before the request so that showSearchResponse sees a null
                // adapter and creates new fragments from this response.
                resetSearchResponseFragment();
                mSearchDancePageNum = 1;
                mSearchDanceMenuPageNum = 1;
                handleSearch(text, DATA_TYPE_DANCE, false);
            }
        });

        rlHistoryTitle = findViewById(R.id.rl_search_history_title);
        ivHistoryClear = findViewById(R.id.iv_search_history_clear);
        // A confirm dialog guards the clear action, and fast repeat taps are ignored.
        ivHistoryClear.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(ivHistoryClear.getId())) {
                return;
            }
            // 这里弹窗处理删除历史记录
            AlertManager.show(getSupportFragmentManager(), "是否清除搜索历史", "取消", "确认删除", false, new AlertManager.AlertListener() {
                @Override
                public void onPositive() {
                    // Only the stored history is cleared and the section hidden. mHistoryTagList
                    // keeps its items until getHistoryInfo reloads it.
                    BizSearchHistory.getInstance().clearHistory();
                    hideHistory();
                }

                @Override
                public void onNegative() {

                }
            });
        });

        // Hot word title, shown and hidden together with the grid.
        tvHotwordTitle = findViewById(R.id.tv_search_hot_title);

        // Each init must run before its hide call, because the hide methods return early while
        // their views are null.
        initNetError();
        initHistoryTag();
        hideHistory();
        initHotRv();
        hideHotword();
        initSearchResultTab();
        hideSearchResponse();
    }

    @Override
    public void initData() {
        // The loading dialog opened here is closed by the hot word callback, whether it succeeds
        // or fails. History comes from the local store, so it shows at once.
        super.initData();
        showLoading();
        getHistoryInfo();
        getSearchHotwordInfo();
    }

    private void initHistoryTag() {
        tflHistory = findViewById(R.id.tfl_search_history);
        mHistoryTagList = new ArrayList<>();
        // The adapter wraps mHistoryTagList itself, so later clear and addAll calls need only
        // notifyDataChanged.
        mHistoryAdapter = new TagAdapter<String>(mHistoryTagList) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                // Inflating against tflHistory without attaching lets the flow layout add the tag
                // itself.
                TextView view = (TextView) LayoutInflater.from(YSJDSearchDanceActivity.this).inflate(R.layout.item_search_history, tflHistory, false);
                view.setText(s);
                return view;
            }
        };
        tflHistory.setAdapter(mHistoryAdapter);
        tflHistory.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public void onTagClick(View view, int position, FlowLayout parent) {
                // Ignores fast repeat taps and positions outside the list, since the list can
                // change between layout and tap.
                if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
                    return;
                }
                if (ObjectHelper.isIllegal(mHistoryTagList)) {
                    return;
                }
                if (position >= mHistoryTagList.size()) {
                    return;
                }
                // Puts the tag in the input box and closes the keyboard before searching. The
                // fragments and page counters are not reset on this path.
                if (sdvSearchDance != null) {
                    sdvSearchDance.setInputText(mHistoryTagList.get(position));
                    sdvSearchDance.hideInputKeyboard();
                }
                handleSearch(mHistoryTagList.get(position), DATA_TYPE_DANCE, false);
            }
        });
    }

    private void initHotRv() {
        rvHotword = findViewById(R.id.rv_search_hot);
        mHotwordList = new ArrayList<>();
        // Two-column grid of hot words.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvHotword.setLayoutManager(layoutManager);
        mHotwordAdapter = new SearchHotAdapter(this, mHotwordList);
        // Clicks search the tapped hot word as a first-page dance search. Entries that are null or
        // have an empty word are skipped.
        mHotwordAdapter.setOnItemClick(new BaseRVAdapter.OnItemClick() {
            @Override
            public void onClick(int position) {
                if (ObjectHelper.isIllegal(mHotwordList)) {
                    return;
                }
                // Bounds check, because the list is refilled when the hot word response arrives.
                if (position >= mHotwordList.size()) {
                    return;
                }
                SearchHotwordListModel.SearchHotwordModel bean = mHotwordList.get(position);
                if (bean != null && !TextUtils.isEmpty(bean.hotword)) {
                    if (sdvSearchDance != null) {
                        sdvSearchDance.setInputText(bean.hotword);
                        sdvSearchDance.hideInputKeyboard();
                    }
                    handleSearch(bean.hotword, DATA_TYPE_DANCE, false);
                }
            }
        });
        rvHotword.setAdapter(mHotwordAdapter);
    }

    private void initSearchResultTab() {
        // Capacity 2: index 0 holds the dance fragment and index 1 the dance-list fragment,
        // matching the two tabs.
        mSearchResponseFragmentList = new ArrayList<>(2);
        rlTab = findViewById(R.id.rl_tablayout);
        indicatorView = findViewById(R.id.v_search_result_indicator);
        // The indicator is sized for two tabs, and the tab listener slides it to the selected
        // index.
        indicatorView.init(2);
        viewPager = findViewById(R.id.vp_search_result);
        tabLayout = findViewById(R.id.tl_search_result);
        // viewPage Tab
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // viewPage Tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                indicatorView.smoothSlideTo(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Binds the tabs to the pager. The pager gets its adapter later, in showSearchResponse.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Only the fragment whose type matches dataType gets the response; the other starts with null.
     * For example, a first dance search gives the dance fragment the data and the dance-list
     * fragment null.
     */
    private void initSearchResponseFragment(YSJDSearchResultListModel response, int dataType) {
        mSearchResponseDanceFragment = YSJDSearchResponseFragment.newInstance(DATA_TYPE_DANCE, dataType == DATA_TYPE_DANCE ? response : null);
        // Load requests from a fragment reuse the current mKeyword. The fragment's isPullUp value
        // is passed on as isLoadMore, which advances that type's page counter.
        mSearchResponseDanceFragment.setLoadMoreListener(new YSJDSearchResponseFragment.LoadMoreListener() {
            @Override
            public void onLoad(boolean isPullUp) {
                handleSearch(mKeyword, DATA_TYPE_DANCE, isPullUp);
            }
        });
        mSearchResponseDanceMenuFragment = YSJDSearchResponseFragment.newInstance(DATA_TYPE_DANCE_MENU, dataType == DATA_TYPE_DANCE_MENU ? response : null);
        mSearchResponseDanceMenuFragment.setLoadMoreListener(new YSJDSearchResponseFragment.LoadMoreListener() {
            @Override
            public void onLoad(boolean isPullUp) {
                handleSearch(mKeyword, DATA_TYPE_DANCE_MENU, isPullUp);
            }
        });
        // Order matters: the list index is the tab index used by the pager and the indicator.
        mSearchResponseFragmentList.add(mSearchResponseDanceFragment);
        mSearchResponseFragmentList.add(mSearchResponseDanceMenuFragment);
    }

    private void initNetError() {
        rlNetError = findViewById(R.id.rl_net_error);
        // When the background view is present, it gets a light gray background.
        RelativeLayout rlBg = (RelativeLayout) findViewById(R.id.rl_bg);
        if (rlBg != null) {
            rlBg.setBackgroundResource(R.color.gray_f7f7f7);
        }
        TextView tvRefresh;
        tvRefresh = findViewById(R.id.tv_click_retry);
        if (tvRefresh != null) {
            tvRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry searches the last keyword again as a first-page dance search, which
                    // shows the loading dialog and hides the error on success.
                    if (DisplayUtils.isFastDoubleClickNew(tvRefresh.getId())) {
                        return;
                    }
                    handleSearch(mKeyword, DATA_TYPE_DANCE, false);
                }
            });
        }
    }

    /**
     * [逻辑]获取搜索历史记录
     */
    private void getHistoryInfo() {
        // The list is refilled in place so that mHistoryAdapter, which holds this list, sees the
        // new items.
        if (mHistoryTagList != null) {
            mHistoryTagList.clear();
            if (BizSearchHistory.getInstance().getHistoryList() != null) {
                mHistoryTagList.addAll(BizSearchHistory.getInstance().getHistoryList());
            }
        }
        // The history section is shown only when the list passes the ObjectHelper check; otherwise
        // it is hidden.
        recoverHistoryStatus();
    }

    /**
     * [逻辑]恢复搜索历史的状态
     */
    private void recoverHistoryStatus() {
        if (ObjectHelper.isIllegal(mHistoryTagList)) {
            hideHistory();
        } else {
            showHistory();
        }
    }

    private void showHistory() {
        // Returns while the views or adapter are not yet built, so an early call changes nothing.
        if (tflHistory == null || rlHistoryTitle == null || mHistoryTagList == null || mHistoryAdapter == null) {
            return;
        }
        if (rlHistoryTitle.getVisibility() != View.VISIBLE) {
            rlHistoryTitle.setVisibility(View.VISIBLE);
        }
        if (tflHistory.getVisibility() != View.VISIBLE) {
            tflHistory.setVisibility(View.VISIBLE);
        }
        // Redraws the tags from the refilled mHistoryTagList.
        mHistoryAdapter.notifyDataChanged();
    }

    final void hideHistory() {
        if (tflHistory == null || rlHistoryTitle == null) {
            return;
        }
        // Visibility is changed only when it differs from the target, so repeated calls do
        // nothing.
        if (rlHistoryTitle.getVisibility() == View.VISIBLE) {
            rlHistoryTitle.setVisibility(View.GONE);
        }
        if (tflHistory.getVisibility() == View.VISIBLE) {
            tflHistory.setVisibility(View.GONE);
        }
    }

    /**
     * [逻辑]拉取热词
     */
    private void getSearchHotwordInfo() {
        // Hot words need only the common request fields.
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getSearchHotword(params, new RequestListener<BaseModel<SearchHotwordListModel>>() {
            @Override
            public void onResponse(BaseModel<SearchHotwordListModel> body) {
                // Hides the loading dialog opened in initData, even when the body is rejected.
                hideLoading();
                // A rejected body leaves the list and the section as they are, which is hidden at
                // start.
                if (ObjectHelper.isIllegal(body) || body.isIllegal()
                        || ObjectHelper.isIllegal(body.data)) {
                    return;
                }
                if (mHotwordList != null) {
                    mHotwordList.clear();
                    // New hot words replace the old ones, and one of them is also used as the
                    // input box hint.
                    if (!ObjectHelper.isIllegal(body.data.hotwordList)) {
                        mHotwordList.addAll(body.data.hotwordList);
                        // 设置hint
                        Random rand = new Random();
                        // nextInt(size) picks an index from 0 to size-1. For example, with 6 hot
                        // words any index from 0 to 5 can supply the hint.
                        int random = rand.nextInt(mHotwordList.size());
                        if (mHotwordList.get(random) != null
                                && sdvSearchDance != null
                                && !TextUtils.isEmpty(mHotwordList.get(random).hotword)) {
                            sdvSearchDance.setInputHint(mHotwordList.get(random).hotword);
                        }
                    }
                }
                // Shows the section when the refreshed list passes the check, and hides it
                // otherwise.
                recoverHotwordStatus();
            }

            @Override
            public void onFailure(Throwable t) {
                // On failure the hot word section stays hidden, and history is unaffected.
                hideLoading();
                hideHotword();
            }
        });
    }

    /**
     * Shared by the hot word response and the clear-input callback, so clearing the input brings
     * back hot words already loaded.
     */
    private void recoverHotwordStatus() {
        if (ObjectHelper.isIllegal(mHotwordList)) {
            hideHotword();
        } else {
            showHotword();
        }
    }

    private void showHotword() {
        if (rvHotword == null || tvHotwordTitle == null || mHotwordAdapter == null) {
            return;
        }
        // Skipped when the list is null, so notifyDataSetChanged never runs without data.
        if (mHotwordList == null) {
            return;
        }
        if (tvHotwordTitle.getVisibility() != View.VISIBLE) {
            tvHotwordTitle.setVisibility(View.VISIBLE);
        }
        if (rvHotword.getVisibility() != View.VISIBLE) {
            rvHotword.setVisibility(View.VISIBLE);
        }
        mHotwordAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the title and the grid together, and only those that are currently visible.
     */
    private void hideHotword() {
        if (rvHotword == null || tvHotwordTitle == null) {
            return;
        }
        if (tvHotwordTitle.getVisibility() == View.VISIBLE) {
            tvHotwordTitle.setVisibility(View.GONE);
        }
        if (rvHotword.getVisibility() == View.VISIBLE) {
            rvHotword.setVisibility(View.GONE);
        }
    }

    /**
     * [逻辑]热词列表适配器
     */
    private class SearchHotAdapter extends BaseRVAdapter<SearchHotwordListModel.SearchHotwordModel> {

        /**
         * Binds rows from the same list object as mHotwordList, so refilling that list and
         * notifying is enough.
         */
        public SearchHotAdapter(Context mContext, List<SearchHotwordListModel.SearchHotwordModel> mDataList) {
            super(mContext, mDataList);
        }

        @Override
        public int getItemLayout() {
            return R.layout.layout_search_hot_item;
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            // Each row shows a 1-based rank, the hot word and its subtitle.
            SearchHotwordListModel.SearchHotwordModel bean = mDataList.get(position);
            TextView tvIndex = (TextView) holder.getView(R.id.tv_search_hot_index);
            TextView tvName = (TextView) holder.getView(R.id.tv_search_hot_name);
            TextView tvDesc = (TextView) holder.getView(R.id.tv_search_hot_desc);
            // Positions 0 to 3 get the highlight colour. For example, position 3 shows rank 4 in
            // #ff2b59, and position 4 shows rank 5 in #666666.
            tvIndex.setTextColor(Color.parseColor(position < 4 ? "#ff2b59" : "#666666"));
            tvIndex.setText(String.valueOf(position + 1));
            tvName.setText(bean.hotword);
            tvDesc.setText(bean.subtitle);
        }
    }

    /**
     * [逻辑]记录关键字到搜索历史并发起搜索
     */
    private void handleSearch(String keyword, int dataType, boolean isLoadMore) {
        // The keyword is stored before the request so that load-more and retry reuse it.
        mKeyword = keyword;
        // Every search, including load-more and retry, records the keyword in the search history
        // store.
        BizSearchHistory.getInstance().putHistory(keyword);
        getSearchResult(keyword, dataType, isLoadMore);
    }

    /**
     * [逻辑]显示搜索反馈列表
     */
    private void showSearchResponse(YSJDSearchResultListModel response, int dataType, boolean isLoadMore) {
        LogHelper.i(TAG, "showSearchResponse");
        // A result replaces the history, hot word and error sections.
        hideHistory();
        hideHotword();
        hideSearchError();
        // Returns if the tab views or the fragment list are missing, so nothing is built in that
        // case.
        if (rlTab == null || tabLayout == null || viewPager == null || mSearchResponseFragmentList == null) {
            LogHelper.i(TAG, "showSearchResponse return");
            return;
        }
        if (rlTab.getVisibility() != View.VISIBLE) {
            rlTab.setVisibility(View.VISIBLE);
        }
        if (viewPager.getVisibility() != View.VISIBLE) {
            viewPager.setVisibility(View.VISIBLE);
        }
        // A null adapter marks the first result since the last reset. The fragments are created
        // with the response already passed in, so no setData call is needed on this path.
        if (mSearchResponseFragmentAdapter == null) {
            mSearchResponseFragmentAdapter = new YSJDCourseDetailTabLayoutAdapter(getSupportFragmentManager());
            // The fragments must exist before setFragmentList hands over
            // mSearchResponseFragmentList.
            initSearchResponseFragment(response, dataType);
            viewPager.setAdapter(mSearchResponseFragmentAdapter);
            mSearchResponseFragmentAdapter.setFragmentList(mSearchResponseFragmentList);
            // Tab labels are set only when both tab slots exist.
            if (tabLayout.getTabAt(0) != null && tabLayout.getTabAt(1) != null) {
                tabLayout.getTabAt(0).setCustomView(getTabView("舞蹈"));
                tabLayout.getTabAt(1).setCustomView(getTabView("舞单 "));
            }
            return;
        }
        // Later responses go to the fragment for their type. isLoadMore tells the fragment whether
        // to add to its list or replace it.
        if (dataType == DATA_TYPE_DANCE) {
            mSearchResponseDanceFragment.setData(response, isLoadMore);
        } else {
            mSearchResponseDanceMenuFragment.setData(response, isLoadMore);
            // Only the dance-list fragment is given the current keyword.
            mSearchResponseDanceMenuFragment.setSearchContent(mKeyword);
        }
    }

    /**
     * [逻辑]隐藏搜索结果
     */
    private void hideSearchResponse() {
        // Hides the tab bar and the pager; the fragments are kept until
        // resetSearchResponseFragment.
        if (rlTab == null || viewPager == null) {
            return;
        }
        if (rlTab.getVisibility() == View.VISIBLE) {
            rlTab.setVisibility(View.GONE);
        }
        if (viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
        }
    }

    /**
     * [逻辑]重置搜索结果页面
     * 清除搜索结果页面内的fragment状态
     * 输入框清空时恢复到最初，或者再次搜索时重置处理
     */
    private void resetSearchResponseFragment() {
        LogHelper.i(TAG, "resetSearchResponseFragment");
        // Empties the shared fragment list and notifies the old adapter before dropping it, so the
        // pager no longer shows the old fragments.
        if (mSearchResponseFragmentList != null) {
            mSearchResponseFragmentList.clear();
        }
        mSearchResponseDanceFragment = null;
        mSearchResponseDanceMenuFragment = null;
        if (mSearchResponseFragmentAdapter != null) {
            mSearchResponseFragmentAdapter.notifyDataSetChanged();
            // Setting the adapter to null makes the next showSearchResponse build a new adapter
            // and new fragments.
            mSearchResponseFragmentAdapter = null;
        }
    }

    /**
     * [逻辑]显示搜索错误页面
     */
    private void showSearchError() {
        // Skipped while the activity is finishing, since network callbacks can arrive after
        // finish.
        if (isFinishing()) {
            return;
        }
        // Every other section is hidden first, so only the error view remains.
        hideHistory();
        hideHotword();
        hideSearchResponse();
        if (rlNetError == null) {
            return;
        }
        rlNetError.setVisibility(View.VISIBLE);
    }

    private void hideSearchError() {
        // Same finishing guard as showSearchError.
        if (isFinishing()) {
            return;
        }
        if (rlNetError == null) {
            return;
        }
        rlNetError.setVisibility(View.GONE);
    }

    private View getTabView(String info) {
        // Inflated with a null parent because TabLayout adds it as the tab's custom view.
        View view = LayoutInflater.from(this).inflate(R.layout.item_course_detail_tab, null);
        TextView tvTab = (TextView) view.findViewById(R.id.tv_course_tab);
        tvTab.setText(info);
        return view;
    }

    /**
     * [逻辑]根据搜索关键字搜索(包括舞蹈或舞单)
     *
     * @param dataType   数据类型 -> 1:表示舞蹈 2:表示舞单列表
     * @param keyword    搜索关键字
     * @param isLoadMore 是否加载更多
     */
    private void getSearchResult(String keyword, final int dataType, final boolean isLoadMore) {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();

        // The same instance is kept by both callbacks, so deleteSearchRequestInfo removes exactly
        // this entry.
        final LastSearchRequest searchRequest = new LastSearchRequest(keyword, dataType, isLoadMore);
        // A request equal to one still in flight is dropped before any page counter changes, so a
        // double tap cannot skip a page.
        if (isSameSearchRequest(searchRequest)) {
            return;
        }
        addSearchRequestInfo(searchRequest);

        // A first-page request always asks for page 1 and leaves the counters as they are.
        int currentPage = 1;
        if (isLoadMore) {
            if (dataType == DATA_TYPE_DANCE) {
                // The pre-increment means the first load-more after a fresh search asks for page
                // 2, and the next one for page 3.
                currentPage = ++mSearchDancePageNum;
            } else if (dataType == DATA_TYPE_DANCE_MENU) {
                currentPage = ++mSearchDanceMenuPageNum;
            }
        } else {
            // 显示加载中
            if (dataType == DATA_TYPE_DANCE) {
                // Only a first-page dance search shows the dialog. Dance-list and load-more
                // requests run without it.
                showLoading();
            }
        }

        // Request fields: keyword, the type code (1 or 2), the page number and a page size of 25.
        params.put("keyword", keyword);
        // 数据类型 -> 1:表示舞蹈 2:表示舞单列表
        params.put("dataType", String.valueOf(dataType));
        params.put("pageNumber", String.valueOf(currentPage));
        params.put("pageSize", String.valueOf(PAGE_SIZE));

        BizRequest.getInstance().getSearchResult(params, new RequestListener<BaseModel<YSJDSearchResultListModel>>() {
            @Override
            public void onResponse(BaseModel<YSJDSearchResultListModel> body) {
                // The dialog is hidden and the in-flight entry removed before any check, so a
                // rejected body still allows the same request again.
                hideLoading();
                deleteSearchRequestInfo(searchRequest);
                // A rejected body shows the error page, including during load-more.
                if (ObjectHelper.isIllegal(body) || body.isIllegal()
                        || ObjectHelper.isIllegal(body.data)) {
                    showSearchError();
                    return;
                }
                LogHelper.i(TAG, "onResponse dataType : " + dataType);
                // The error-page rule for empty lists is applied in handleSearchResponseStatus.
                handleSearchResponseStatus(body.data, dataType, isLoadMore);
            }

            @Override
            public void onFailure(Throwable t) {
                hideLoading();
                deleteSearchRequestInfo(searchRequest);
                // A failed load-more keeps the results on screen, and only a failed first-page
                // request shows the error page.
                if (!isLoadMore) {
                    showSearchError();
                }
            }
        });

    }

    private void handleSearchResponseStatus(YSJDSearchResultListModel response, int dataType, boolean isLoadMore) {
        // The error page appears only when all four lists, results and recommendations for both
        // types, are empty on a first search. One non-empty list is enough to show the result tabs.
        if (!isLoadMore && ObjectHelper.isIllegal(response.danceResultList)
                && ObjectHelper.isIllegal(response.danceMenuResultList)
                && ObjectHelper.isIllegal(response.danceRecommendList)
                && ObjectHelper.isIllegal(response.danceMenuRecommendList)) {
            // Replaces the sections with the error view, whose retry runs a new first-page search.
            showSearchError();
            return;
        }
        // Non-empty first results and all load-more responses reach the tabs, even an empty
        // load-more page.
        showSearchResponse(response, dataType, isLoadMore);
    }

    /**
     * Returns true when any in-flight entry has the same keyword, type and load-more flag, and
     * false when the list is empty.
     */
    private boolean isSameSearchRequest(LastSearchRequest request) {
        if (ObjectHelper.isIllegal(mSearchRequestList)) {
            return false;
        }
        // Linear scan; the list holds only requests still waiting for a response.
        for (LastSearchRequest searchRequest : mSearchRequestList) {
            if (searchRequest.equals(request)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加请求请求信息
     *
     * @param request
     */
    protected void addSearchRequestInfo(LastSearchRequest request) {
        // The list is recreated if it is null, so an entry is always added.
        if (mSearchRequestList == null) {
            mSearchRequestList = new ArrayList<>();
        }
        mSearchRequestList.add(request);
    }

    /**
     * 删除请求信息
     *
     * @param request
     */
    protected void deleteSearchRequestInfo(LastSearchRequest request) {
        if (ObjectHelper.isIllegal(mSearchRequestList) || request == null) {
            return;
        }
        // Removes by identity, so the exact instance created in getSearchResult must be passed.
        mSearchRequestList.remove(request);
    }

    /**
     * True while the dialog opened by loadingHelper is on screen, so show and dismiss each run
     * only once in turn.
     */
    private boolean mIsLoadingShow = false;

    /**
     * Does nothing while the activity is finishing or destroyed, since the fragment manager cannot
     * show a dialog then.
     */
    private void showLoading() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A second show while the dialog is up does nothing, so one dismiss is enough to close it.
        if (loadingHelper != null && !mIsLoadingShow) {
            loadingHelper.show(getSupportFragmentManager());
            mIsLoadingShow = true;
        }
    }

    private void hideLoading() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Dismisses only a dialog this activity opened, so the hide calls in every response
        // callback are harmless when nothing is showing.
        if (loadingHelper != null && mIsLoadingShow) {
            loadingHelper.dismiss();
            mIsLoadingShow = false;
        }
    }
}

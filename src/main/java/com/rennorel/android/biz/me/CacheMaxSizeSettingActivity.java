/*
 * Lets the user pick a cache size limit from seven fixed options and saves the choice when the
 * screen closes. initView reads the current limit from CacheManager into mSelectedCacheSize,
 * builds the option list, and mirrors it in cacheSizeSelectList with one flag per option at the
 * same index. Tapping a row in CacheSizeAdapter updates the flags and mSelectedCacheSize and
 * redraws the list. Both the title-bar back button and the hardware back key go through release,
 * which writes mSelectedCacheSize to CacheManager, returns RESULT_OK and finishes.
 */
package com.rennorel.android.biz.me;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.CacheManager;
import com.rennorel.android.core.DisplayUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存最大尺寸设置页面
 */
public class CacheMaxSizeSettingActivity extends BaseActivity {

    /**
     * Selection flag per option, aligned by index with the adapter's data. After any row click
     * exactly one flag is true; none are true at start if the stored limit matches no option.
     */
    private List<Boolean> cacheSizeSelectList;

    /**
     * The chosen limit; -1 only until initView reads it, though -1 is also one of the offered
     * options.
     */
    private int mSelectedCacheSize = -1;

    @Override
    public int getRootLayout() {
        return R.layout.activity_cache_max_size_setting;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("设置缓存上限");
        titleBarView.setOnBackClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Rapid repeat taps on the back button are ignored, so release does not run twice from
            // this button.
            if (DisplayUtils.isFastDoubleClickNew(titleBarView.getId())) {
                return;
            }
            release();
        });
        // Read before the flags are built, because each flag is set by comparing against this
        // value.
        mSelectedCacheSize = CacheManager.getInstance().getCacheMaxSize(this);
        RecyclerView recyclerView = findViewById(R.id.rv_cache_size_list);
        LinearLayoutManager manager = new LinearLayoutManager(CacheMaxSizeSettingActivity.this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // Raw option values; CacheManager.getCacheMaxSizeStr turns each one, including the final
        // -1, into the row label.
        List<Integer> optionList = new ArrayList<>();
        optionList.add(300);
        optionList.add(500);
        optionList.add(800);
        optionList.add(1024);
        optionList.add(2048);
        optionList.add(4096);
        optionList.add(-1);

        cacheSizeSelectList = new ArrayList<>();
        for (int i = 0; i < optionList.size(); i++) {
            // Example: a stored limit of 800 gives the flags false, false, true, false, false,
            // false, false.
            cacheSizeSelectList.add(mSelectedCacheSize == optionList.get(i));
        }
        recyclerView.setAdapter(new CacheSizeAdapter(CacheMaxSizeSettingActivity.this, optionList));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the selection is saved through release instead of the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            release();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void release() {
        // The limit is written on every close, even when the selection did not change.
        super.release();
        CacheManager.getInstance().setCacheMaxSize(this, mSelectedCacheSize);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private class CacheSizeAdapter extends BaseRVAdapter<Integer> {

        public CacheSizeAdapter(Context context, List<Integer> datas) {
            super(context, datas);
        }

        @Override
        public int getItemLayout() {
            return R.layout.layout_cache_size_item;
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            int cacheValue = (int) mDataList.get(position);
            boolean isSelect = cacheSizeSelectList.get(position);
            TextView tvCacheSize = holder.getView(R.id.tv_cache_size_item);
            ImageView tvSelectHook = holder.getView(R.id.tv_cache_size_hook);
            View vDivider = holder.getView(R.id.v_divider);
            // Only the last row hides its divider.
            if (position == mDataList.size() - 1) {
                vDivider.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(vDivider, View.GONE);
            } else {
                vDivider.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(vDivider, View.VISIBLE);
            }
            setTagStatus(holder.itemView, tvCacheSize, tvSelectHook, cacheValue, isSelect);
            // position and isSelect are captured at bind time; notifyDataSetChanged rebinds every
            // row after a click, so the captured values are refreshed.
            holder.itemView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                // Clears every other row's flag but leaves the tapped row's flag alone, so tapping
                // an already selected row keeps it selected.
                for (int i = 0; i < mDataList.size(); i++) {
                    if (position != i) {
                        cacheSizeSelectList.set(i, false);
                    }
                }
                // Only a tap on an unselected row changes the chosen limit.
                if (!isSelect) {
                    cacheSizeSelectList.set(position, true);
                    mSelectedCacheSize = cacheValue;
                }
                notifyDataSetChanged();
            });
        }

        /**
         * A selected row shows the hook on a gray background. Other rows get a white background
         * and a hook set to INVISIBLE, which keeps its layout space.
         */
        private void setTagStatus(View rootView, TextView tvCacheSize, ImageView tvSelectHook, int cacheValue, boolean isSelect) {
            tvCacheSize.setText(CacheManager.getInstance().getCacheMaxSizeStr(cacheValue));
            if (isSelect) {
                tvSelectHook.setVisibility(View.VISIBLE);
                rootView.setBackgroundResource(R.color.gray_f7f7f7);
            } else {
                tvSelectHook.setVisibility(View.INVISIBLE);
                rootView.setBackgroundResource(R.color.white);
            }
        }
    }
}

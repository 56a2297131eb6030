/*
 * Shows a video loading panel with a status text, a Lottie animation and a refresh button, and
 * switches it between a loading state and a load-failed state. The constructors inflate the layout
 * into this view and call setStatus once, so the panel starts in the loading state with progress
 * 0. Callers then drive the display through setStatus or updateLoadingText. A tap on the refresh
 * button reaches the OnRefreshListener given to setOnRefreshListener.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.UIHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

public class LoadingVideoView extends RelativeLayout {
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOADFAIL = 1;


    private TextView mTvLoading;
    private LottieAnimationView mLavLoading;
    private TextView mTvRefresh;
    /**
     * Last status passed to setStatus; it starts as STATUS_LOADING, which init applies.
     */
    private int mStatus = STATUS_LOADING;
    OnRefreshListener mListener;

    public LoadingVideoView(Context context) {
        super(context);

        init(context);
    }

    public LoadingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public LoadingVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }



    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_dance_loading_video, this);

        mTvLoading = findViewById(R.id.tv_loading_video);
        mLavLoading = findViewById(R.id.lav_loading_video);
        mTvRefresh = findViewById(R.id.tv_loading_refresh);

        final LoadingVideoView self = this;
        // A tap is forwarded only when a listener is set and DisplayUtils.isFastDoubleClickNew,
        // keyed by the button's id, does not flag it as a repeated fast tap.
        mTvRefresh.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (self.mListener != null) {
                if (!DisplayUtils.isFastDoubleClickNew(self.mTvRefresh.getId())) {
                    self.mListener.onRefresh();
                }
            }
        });

        setStatus(mStatus, 0);
    }


    /**
     * Any status other than STATUS_LOADFAIL falls into the loading branch. There a progress of 0
     * shows the plain loading string, and any other value, such as 45, is formatted into the
     * progress string. Progress is ignored in the failed state, which is the only state that shows
     * the refresh button.
     */
    public void setStatus(int status, int progress) {
        mStatus = status;

        switch (status) {
            case STATUS_LOADFAIL:
                mTvLoading.setText(R.string.ysjd_loading_check_net);
                mTvRefresh.setVisibility(View.VISIBLE);
                // Each visibility change is also reported to VdsAgent.
                VdsAgent.onSetViewVisibility((View) mTvRefresh, View.VISIBLE);
                break;
            case STATUS_LOADING:
            default:
                if (progress == 0) {
                    mTvLoading.setText(R.string.ysjd_loading_res);
                } else {
                    mTvLoading.setText(String.format(getResources().getString(R.string.ysjd_loading_res_progress), progress));
                }
                mTvRefresh.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility((View) mTvRefresh, View.GONE);
                break;
        }

    }


    public void updateLoadingText(final String text) {
        // The text is applied later through UIHandler.post rather than during this call, so a
        // setStatus made in between can have its text replaced.
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTvLoading.setText(text);
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the Lottie animation and drops its listeners once the view leaves the window.
        if (mLavLoading != null) {
            mLavLoading.cancelAnimation();
            mLavLoading.removeAllAnimatorListeners();
        }
    }

    public interface OnRefreshListener{
        void onRefresh();
    }


}

/*
 * Renders the share prompt from a JSON config held in its arguments, inserting the dance name into
 * the title and content templates. Tapping the container opens a web page built from skipUrl and
 * the course id. The close icon defers to a listener that the owning component sets.
 */
package com.rennorel.android.biz.course.component.growth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.IllegalFormatException;

public class WechatShareActivityFragment extends BaseFragment {

    private static final String TAG = "WechatShareActivityFragment";
    private static final String KEY_ROBUST_DATA = "robust_data";
    private static final String KEY_DANCE_NAME = "dance_name";
    private static final String KEY_COURSE_ID = "course_id";

    private OnCloseListener onCloseListener;

    /**
     * Values go into the arguments bundle, which Android keeps when it recreates the fragment.
     */
    public static WechatShareActivityFragment newInstance(String robustData, String danceName, String courseId) {
        Bundle args = new Bundle();
        args.putString(KEY_ROBUST_DATA, robustData);
        args.putString(KEY_DANCE_NAME, danceName);
        args.putString(KEY_COURSE_ID, courseId);
        WechatShareActivityFragment fragment = new WechatShareActivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_wechat_share_activity;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        TextView tvTitle = view.findViewById(R.id.tv_wechat_share_activity_title);
        TextView tvContent = view.findViewById(R.id.tv_wechat_share_activity_content);
        TextView tvButton = view.findViewById(R.id.tv_wechat_share_activity_button);
        View vContainer = view.findViewById(R.id.v_wechat_share_activity_container);
        ImageView ivClose = view.findViewById(R.id.iv_wechat_share_activity_close);

        // Wired before the early returns below, so the close icon works even when the config is
        // missing or invalid.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        });

        // Each early return leaves the layout's default texts in place and the container without a
        // click handler.
        if (getArguments() == null) {
            return;
        }
        String robustData = getArguments().getString(KEY_ROBUST_DATA);
        if (TextUtils.isEmpty(robustData)) {
            return;
        }
        final WechatShareActivityRobustModel model = GsonManager.fromJson(robustData, WechatShareActivityRobustModel.class);
        if (model == null) {
            return;
        }
        String danceName = getArguments().getString(KEY_DANCE_NAME, "");
        // Checked first because String.format throws on a null format string.
        if (model.title == null || model.content == null) {
            return;
        }
        final String title;
        final String content;
        // Each template receives the dance name. For example, title "Join %s" with danceName "Abc"
        // gives "Join Abc". A spec such as "%d" with a String argument throws
        // IllegalFormatException, and the view is then left unfilled.
        try {
            title = String.format(model.title, danceName);
            content = String.format(model.content, danceName);
        } catch (IllegalFormatException e) {
            return;
        }
        tvTitle.setText(title);
        tvContent.setText(content);
        // The button text is used as given, with no formatting.
        tvButton.setText(model.button);
        final String courseId = getArguments().getString(KEY_COURSE_ID);
        vContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The URL is built on each click. For example, skipUrl "S" and courseId "12" give
                // "S?courseId=12".
                final String url = model.skipUrl + "?courseId=" + courseId;
                AliLogManager.loge(TAG, "url " + url);
                // The activity is null once the fragment is detached; in that case the click is
                // dropped.
                if (getActivity() != null) {
                    BizWebViewActivity.start(getActivity(), url);
                }
            }
        });

    }

    public interface OnCloseListener {
        void onClose();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

}

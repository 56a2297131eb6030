/*
 * Shows the share-activity prompt, built from remote config text, at most five times, using a
 * counter kept in SPManager. The constructor reads the config and creates the fragment with it.
 * add checks the config and the counter, then increments the counter. It then sends a GrowingIO
 * exposure event with the dance name, wires the close button to remove the fragment, and attaches
 * it.
 */
package com.rennorel.android.biz.course.component.growth;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.component.BaseComponent;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import org.json.JSONObject;

public class WechatShareActivityComponent extends BaseComponent {

    private static final String TAG = "WechatShareActivityComponent";
    private static final int MAX_SHOW_COUNT = 5;

    private String danceName;
    private String robustData;

    public WechatShareActivityComponent(String danceName, String courseId) {
        this.danceName = danceName;
        robustData = RobustParser.getInstance().getWechatShareActivityData();
        fragment = WechatShareActivityFragment.newInstance(robustData, danceName, courseId);
    }

    @Override
    public void add(final FragmentManager fragmentManager, int containerID) {
        // Without config the prompt is neither shown nor counted.
        if (TextUtils.isEmpty(robustData)) {
            AliLogManager.loge(TAG, "robustData isEmpty");
            return;
        }
        int showTipsFormCount = SPManager.getInstance().getInt(BizApplication.getInstance(), "wechat_share_activity_tips_show_count", 0);
        if (showTipsFormCount >= MAX_SHOW_COUNT) {
            return;
        }
        // The count is saved before attaching, so each passing call uses up one showing. For
        // example, a stored 4 becomes 5 and the prompt shows; every later call then returns at the
        // check above.
        showTipsFormCount++;
        SPManager.getInstance().putInt(BizApplication.getInstance(), "wechat_share_activity_tips_show_count", showTipsFormCount);

        // A tracking failure is only printed and does not stop the prompt from showing.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", danceName);
            GIOManager.track("client_justdance_share_activity_sw", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((WechatShareActivityFragment) fragment).setOnCloseListener(new WechatShareActivityFragment.OnCloseListener() {
            @Override
            public void onClose() {
                remove(fragmentManager);
            }
        });
        super.add(fragmentManager, containerID);
    }

}

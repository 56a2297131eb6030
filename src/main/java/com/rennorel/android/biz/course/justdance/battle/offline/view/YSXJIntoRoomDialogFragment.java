/*
 * Dialog fragment that offers entry to a TV dance room for a link given through setUrl. The
 * confirm button passes that url to YSXJCourseService.enterCourseFromLink and then dismisses the
 * dialog. However the fragment is destroyed, it sets the shared-preference flag
 * "homepage_can_show_dialog" to true. setUrl must be called before the user taps confirm,
 * otherwise a null url is passed on.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.view.BizDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class YSXJIntoRoomDialogFragment extends BizDialogFragment {
    public String title;
    public String tip;
    /**
     * Read only in the confirm click handler.
     */
    private String mUrl;
    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysxj_dialog_into_room;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView confirmTV = view.findViewById(R.id.tv_alert_into_room_confirm);
        TextView titleTV = view.findViewById(R.id.tv_alert_into_room_title);
        TextView tipTV = view.findViewById(R.id.tv_alert_into_room_tip);
        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                // Reports the click to the analytics agent before the handler's own work runs.
                VdsAgent.onClick(this, view);
                YSXJCourseService.getInstance().enterCourseFromLink(mUrl);
                // dismissAllowingStateLoss dismisses even after the activity has saved its state,
                // where a plain dismiss would throw.
                YSXJIntoRoomDialogFragment.this.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether the user confirmed or left another way, so the home page
        // may show its dialog again.
        SPManager.getInstance().putBoolean(BizApplication.getInstance(), "homepage_can_show_dialog",true);
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}

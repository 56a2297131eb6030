/*
 * Lists cast-screen devices by name. Tapping a row asks LeboManager to start mirroring to that
 * device and marks the row as connecting with a visible spinner and a highlighted background. The
 * tapped row's spinner and container are kept in fields so that reset can later hide the spinner
 * and restore the idle background.
 */
package com.rennorel.android.biz.course.accompany.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.castscreen.CastScreenDevice;
import com.rennorel.android.core.castscreen.LeboManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class YSBSCastScreenDeviceListAdapter extends BaseRVAdapter<CastScreenDevice> {
    /**
     * Holds the same list reference passed to the base class, so rows are bound from whatever the
     * caller has put in that list.
     */
    private List<CastScreenDevice> deviceList;
    private ProgressBar pbCurrent;
    private ViewGroup vgCurrent;

    public YSBSCastScreenDeviceListAdapter(Context context, List<CastScreenDevice> deviceList) {
        super(context, deviceList);

        this.deviceList = deviceList;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysbs_cast_screen_device_list;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder baseViewHolder, final int i) {
        final CastScreenDevice device = deviceList.get(i);

        if (device == null) {
            return;
        }

        final TextView tvName = baseViewHolder.getView(R.id.tv_cast_screen_name);
        final ProgressBar pbCastScreen = baseViewHolder.getView(R.id.pb_cast_screen);
        final ViewGroup vgContainer = baseViewHolder.getView(R.id.v_cast_screen_container);

        tvName.setText(device.name);

        baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // When isFastDoubleClickNew reports a repeat tap on this item id, the tap is
                // dropped before startMirror, so one burst of taps sends one request.
                if (DisplayUtils.isFastDoubleClickNew(baseViewHolder.itemView.getId())) {
                    return;
                }

                // try start screen, 尝试去连接指定的设备
                LeboManager.getInstance().startMirror(device.name);

                pbCastScreen.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility((View) pbCastScreen, View.VISIBLE);
                vgContainer.setBackground(BizApplication.getInstance().getDrawable(R.drawable.bg_306037_18481f));

                // Only the last tapped row is remembered. Tapping a second row overwrites these
                // fields, so reset restores only that second row.
                pbCurrent = pbCastScreen;
                vgCurrent = vgContainer;
            }
        });
    }

    /**
     * Undoes the connecting look on the remembered row. The fields are not cleared, so calling it
     * again just reapplies the idle spinner state and background.
     */
    public void reset() {
        if (pbCurrent != null) {
            pbCurrent.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility((View) pbCurrent, View.INVISIBLE);
        }

        if (vgCurrent != null) {
            vgCurrent.setBackground(BizApplication.getInstance().getDrawable(R.drawable.bg_333333_0e0e0e));
        }
    }
}

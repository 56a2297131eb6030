/*
 * Variant of PositionFragment that tracks its own event and plays only the
 * position_tips_female_5_tc clip when a media player exists. On success it shows its own tips at
 * size 32 and sets a 5-second countdown.
 */
package com.rennorel.android.biz.course.page.position;

import com.rennorel.android.R;
import com.rennorel.android.thirdparty.growingio.GIOManager;

public class YSTCPositionFragment extends PositionFragment {

    private static final String TAG = "YSTCPositionFragment";

    @Override
    public void updateSuccessTvTips(boolean enableDynamicLock) {

        if (tvTips == null) {
            return;
        }

        countDown = 5;

        tvTips.setTextSize(32);
        tvTips.setText(R.string.position_tips_locked_tc);
    }

    @Override
    public void startAudio() {

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.startByRaw(getActivity(), R.raw.position_tips_female_5_tc);
    }

    @Override
    public void trackGIO() {
        GIOManager.track("client_physicaltest_locked_sw");
    }
}

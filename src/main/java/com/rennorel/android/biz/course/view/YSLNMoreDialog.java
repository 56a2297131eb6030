/*
 * Portrait more menu for this course type with the next action hidden and a mirror switch. The
 * switch state is persisted under "mirror_video_whether_open", and each applied change is sent
 * both to YSLNCourseService and as a MirrorVideoEvent on the event bus. The very first toggle,
 * tracked by "is_first_mirror", shows an explanation dialog instead, and mirroring is turned on
 * only if the user confirms it.
 */
package com.rennorel.android.biz.course.view;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.YSJDCommonDialogFragment;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;

public class YSLNMoreDialog extends MoreDialog {

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch swMirror;
    private RelativeLayout rlMirrorSwitch;

    @Override
    public void initView(View view) {
        super.initView(view);
        setHideNext(true);
        //镜像翻转
        rlMirrorSwitch = view.findViewById(R.id.rl_mirror_switch);
        swMirror = view.findViewById(R.id.sw_mirror);
        rlMirrorSwitch.setVisibility(View.VISIBLE);
        // The saved flag defaults to off when nothing has been stored yet.
        boolean isMirrorOpen = SPManager.getInstance().getBoolean(getContext(), "mirror_video_whether_open", false);
        swMirror.setChecked(isMirrorOpen);
        swMirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A repeated toggle inside the debounce window returns early; the switch keeps its
                // new checked state, but nothing is saved or posted.
                if (DisplayUtils.isFastDoubleClickNew(swMirror.getId())) {
                    return;
                }
                boolean is_first_mirror = SPManager.getInstance().getBoolean(getContext(), "is_first_mirror", true);
                // The first-time flag is cleared as soon as the dialog is shown, so every later
                // toggle takes the else branch whether or not the user confirmed.
                if (is_first_mirror) {
                    //如果是第一次镜像翻转，弹出打开镜像翻转的Alter
                    YSJDCommonDialogFragment openMirrorAlert = new YSJDCommonDialogFragment();
                    openMirrorAlert.setTitle("镜面翻转");
                    openMirrorAlert.setContent("打开镜面翻转后，所有舞蹈视频将会左右镜面显示");
                    openMirrorAlert.setImage(R.drawable.ysjd_course_mirror_dialog_image);
                    openMirrorAlert.show(getChildFragmentManager(),
                            YSJDCommonDialogFragment.class.getSimpleName());
                    // Confirming always turns mirroring on, regardless of isChecked, and saves it
                    // as open.
                    openMirrorAlert.setConfirmListener(new YSJDCommonDialogFragment.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            //更新影像翻转
                            YSLNCourseService.getInstance().setIsDanceMirror(true);
                            EventBusEvents.MirrorVideoEvent mirrorVideoEvent = new EventBusEvents.MirrorVideoEvent();
                            mirrorVideoEvent.isMirror = true;
                            EventBusManager.post(mirrorVideoEvent);
                            //标记镜像已经打开
                            SPManager.getInstance().putBoolean(getContext(), "mirror_video_whether_open", true);
                            openMirrorAlert.dismissAllowingStateLoss();
                        }
                    });
                    SPManager.getInstance().putBoolean(getContext(), "is_first_mirror", false);
                } else {
                    //更新是否镜像
                    YSLNCourseService.getInstance().setIsDanceMirror(isChecked);
                    EventBusEvents.MirrorVideoEvent mirrorVideoEvent = new EventBusEvents.MirrorVideoEvent();
                    mirrorVideoEvent.isMirror = isChecked;
                    EventBusManager.post(mirrorVideoEvent);
                    //如果镜像翻转已关闭，出Toast
                    if (!isChecked) {
                        ToastManager.show(getContext(), "已关闭所有舞蹈视频的镜面翻转");
                    }
                    //更新sp里面的值
                    SPManager.getInstance().putBoolean(getContext(), "mirror_video_whether_open", isChecked);
                }
            }
        });
    }

    @Override
    protected int getOrientation() {
        // Portrait only.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}

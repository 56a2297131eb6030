/*
 * A debug settings screen that loads values from DebugToolsManager's preferences into text fields
 * and switches, lets the user pick preset values from popup lists, and writes every field back
 * when save is tapped. Before saving, the host, token, robust host and dance web fields are
 * compared with their stored values. If any differs, a dialog offers to restart the app through an
 * AlarmManager launch intent followed by System.exit. The three course id fields show jump icons
 * while they hold text, and those icons route through ARouter to a matching detail screen. The
 * master switch writes the open-debug flag on its own and shows or hides the float view.
 */
package com.rennorel.android.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.launcher.ARouter;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局测试设置
 */
public class DebugToolsActivityV2 extends AppCompatActivity {

    /**
     * Preset choices for the host popup. The leading empty entry lets a pick clear the field,
     * which on save stores "", the same value the getter returns by default.
     */
    private List<String> hostList = new ArrayList<>();
    /**
     * Preset choices for the robust host popup, with the same leading empty entry as hostList.
     */
    private List<String> robustHostList = new ArrayList<>();
    /**
     * Preset choices for the dance web popup. The first entry is empty, followed by four URLs.
     */
    private List<String> danceWebList = new ArrayList<>();

    /**
     * One popup is shared by every selector. If it is showing, a click on any selector icon
     * dismisses it instead of opening a new list.
     */
    private ListPopupWindow listPopupWindow;

    /**
     * Set by restart so that tapping confirm again during the two-second delay does not queue a
     * second restart.
     */
    private boolean isRestarting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_tools_new);
        EditText etHost = findViewById(R.id.et_debug_host);
        EditText etToken = findViewById(R.id.et_debug_token);
        EditText etRobustHost = findViewById(R.id.et_robust_debug_host);
        EditText etDanceWeb = findViewById(R.id.et_debug_dance_web);
        EditText etCourseId = findViewById(R.id.et_debug_course_id);
        EditText etBsCourseIdInput = findViewById(R.id.et_debug_bs_course_id);
        EditText etJustDanceCourseIdInput = findViewById(R.id.et_debug_justdance_course_id);
        EditText etUpperAngleInput = findViewById(R.id.et_debug_upper_angle);
        EditText etFloorAngleInput = findViewById(R.id.et_debug_floor_angle);
        EditText etDanceWlqkInput = findViewById(R.id.et_just_dance_debug_host_one_click_input);

        Switch swDebugTools = findViewById(R.id.sw_debug_tools);
        Switch swSkeletonInput = findViewById(R.id.sw_debug_open_skeleton_view);
        Switch swCourseUnlockInput = findViewById(R.id.sw_debug_course_unlock);
        Switch swDanceUnlockInput = findViewById(R.id.sw_debug_course_dance_unlock);
        Switch swCrashUnlock = findViewById(R.id.sw_debug_crash_unlock);
        TextView tvSave = findViewById(R.id.tv_debug_save);
        ImageView ivJumpDiscipline = findViewById(R.id.iv_jump_discipline);
        ImageView ivJumpAccompanyInput = findViewById(R.id.iv_jump_accompany);
        ImageView ivJumpDanceInput = findViewById(R.id.iv_jump_dance);
        ImageView ivDebugHostSelect = findViewById(R.id.iv_debug_host_select);
        ImageView ivDebugTokenSelect = findViewById(R.id.iv_debug_token_select);
        ImageView ivRobustHostSelect = findViewById(R.id.iv_robust_debug_host_select);
        ImageView ivDanceWebSelect = findViewById(R.id.iv_debug_dance_web_select);
        RelativeLayout rlDebugTools = findViewById(R.id.rl_debug_tools);
        RelativeLayout rlHost = findViewById(R.id.rl_debug_host);
        RelativeLayout rlDebugToken = findViewById(R.id.rl_debug_token);
        RelativeLayout rlRobustHost = findViewById(R.id.rl_robust_debug_host);
        RelativeLayout rlDanceWeb = findViewById(R.id.rl_debug_dance_web);

        //域名选择图标点击
        ivDebugHostSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListPopupWindow(etHost, hostList, rlHost);
            }
        });

        ivDebugTokenSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListPopupWindow(etToken, null, rlDebugToken);
            }
        });

        //robust域名选择图标点击
        ivRobustHostSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListPopupWindow(etRobustHost, robustHostList, rlRobustHost);
            }
        });

        ivDanceWebSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListPopupWindow(etDanceWeb, danceWebList, rlDanceWeb);
            }
        });

        //初始化输入内容
        etToken.setText(DebugToolsManager.getDebugToken(this));
        // Each getter defaults to an empty string, so length() works on first launch and the jump
        // icon starts hidden until an id has been stored.
        String courseId = DebugToolsManager.getCourseId(this);
        etCourseId.setText(courseId);
        ivJumpDiscipline.setVisibility(courseId.length() > 0 ? View.VISIBLE : View.GONE);
        String justdanceCourseId = DebugToolsManager.getJustDanceCourseId(this);
        etJustDanceCourseIdInput.setText(justdanceCourseId);
        ivJumpDanceInput.setVisibility(justdanceCourseId.length() > 0 ? View.VISIBLE : View.GONE);
        String bsCourseId = DebugToolsManager.getBSCourseId(this);
        etBsCourseIdInput.setText(bsCourseId);
        ivJumpAccompanyInput.setVisibility(bsCourseId.length() > 0 ? View.VISIBLE : View.GONE);
        String upperAngle = DebugToolsManager.getUpperAngle(this);
        etUpperAngleInput.setText(upperAngle);
        etFloorAngleInput.setText(DebugToolsManager.getFloorAngle(this));
        String danceWlqk = DebugToolsManager.getDanceWLQK(this);
        etDanceWlqkInput.setText(danceWlqk);

        //初始化下拉选择数据
        hostList.add("");
        hostList.add("http://api.c6bd1dafdf9f742a49a48982126312107.cn-beijing.alicontainer.com/rennoRel-backend/v2/");
        robustHostList.add("");
        robustHostList.add("http://robust.c6bd1dafdf9f742a49a48982126312107.cn-beijing.alicontainer.com/rennoRel-robust/");
        danceWebList.add("");
        danceWebList.add("https://wp.rennorel.top/rennoRel-h5/app/dance");
        danceWebList.add("http://staging.rennorel.top/rennoRel-h5/app/dance");
        danceWebList.add("https://wp.rennorel.top/rennoRel-h5/app/new/dance");
        danceWebList.add("http://staging.rennorel.top/rennoRel-h5/app/new/dance");

        // The master-switch row is hidden for a debuggable build and shown for any other build.
        rlDebugTools.setVisibility(DebugToolsManager.isDebugVersion(this) ? View.GONE : View.VISIBLE);

        // The switch is set before its listener is attached, so this call writes nothing to
        // preferences.
        swDebugTools.setChecked(true);
        //sp保存工具开关状态
        final SharedPreferences.Editor editor = DebugToolsManager.getEditor(this);
        swDebugTools.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FloatBallView.getInstance(DebugToolsActivityV2.this).showFloatView();
                    editor.putBoolean(DebugToolsManager.SP_KEY_IS_OPEN_DEBUG, true);
                    editor.apply();
                } else {
                    FloatBallView.getInstance(DebugToolsActivityV2.this).hideFloatView();
                    editor.putBoolean(DebugToolsManager.SP_KEY_IS_OPEN_DEBUG, false);
                    editor.apply();
                    // Switching off closes the screen at once, so unsaved edits in the other
                    // fields are dropped.
                    DebugToolsActivityV2.this.finish();
                }
            }
        });

        //监听courseId输入
        etCourseId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility follows the raw text, so text made only of spaces still shows the
                // icon. The click handler trims that text to "", which parses to 0 and leads to no
                // navigation.
                if (s.toString().length() > 0) {
                    ivJumpDiscipline.setVisibility(View.VISIBLE);
                } else {
                    ivJumpDiscipline.setVisibility(View.GONE);
                }
            }
        });

        //监听courseId输入
        etBsCourseIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    ivJumpAccompanyInput.setVisibility(View.VISIBLE);
                } else {
                    ivJumpAccompanyInput.setVisibility(View.GONE);
                }
            }
        });

        //监听courseId输入
        etJustDanceCourseIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    ivJumpDanceInput.setVisibility(View.VISIBLE);
                } else {
                    ivJumpDanceInput.setVisibility(View.GONE);
                }
            }
        });

        //跳转action
        ivJumpDiscipline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parseCourseId returns 0 for text that is not a number, such as letters or a value
                // outside int range. The icon is shown for any non-empty text, so such input reaches
                // this call. Zero or negative ids are dropped in jumpByARouter.
                jumpByARouter(parseCourseId(etCourseId.getText().toString().trim()), 1);
            }
        });
        // Type 2 routes the BS course id to its own detail screen in jumpByARouter.
        ivJumpAccompanyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpByARouter(parseCourseId(etBsCourseIdInput.getText().toString().trim()), 2);
            }
        });
        // Type 3 routes the just-dance course id.
        ivJumpDanceInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpByARouter(parseCourseId(etJustDanceCourseIdInput.getText().toString().trim()), 3);
            }
        });

        //初始化输入
        etHost.setText(DebugToolsManager.getDebugHost(this));
        etRobustHost.setText(DebugToolsManager.getDebugRobustHost(this));
        etDanceWeb.setText(DebugToolsManager.getDanceWeb(this));

        // Each switch shows its stored state here. On save, each switch's current state is written
        // back whether or not it changed.
        final boolean isOpenSkeletonView = DebugToolsManager.isOpenSkeletonView(this);
        swSkeletonInput.setChecked(isOpenSkeletonView);
        final boolean isCourseUnlock = DebugToolsManager.isCourseUnlock(this);
        swCourseUnlockInput.setChecked(isCourseUnlock);
        boolean isDanceUnlock = DebugToolsManager.isDanceUnlock(this);
        swDanceUnlockInput.setChecked(isDanceUnlock);
        final boolean isCrashRecover = DebugToolsManager.isCrashRecover(this);
        swCrashUnlock.setChecked(isCrashRecover);

        //保存、应用按钮
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否需要重启
                boolean isEqualHost = etHost.getText().toString().equals(DebugToolsManager.getDebugHost(DebugToolsActivityV2.this));
                boolean isEqualToken = etToken.getText().toString().equals(DebugToolsManager.getDebugToken(DebugToolsActivityV2.this));
                boolean isEqualRobustHost = etRobustHost.getText().toString().equals(DebugToolsManager.getDebugRobustHost(DebugToolsActivityV2.this));
                boolean isEqualDanceWeb = etDanceWeb.getText().toString().equals(DebugToolsManager.getDanceWeb(DebugToolsActivityV2.this));
                SharedPreferences.Editor editor = DebugToolsManager.getEditor(DebugToolsActivityV2.this);
                // The literal "host" is the same string as DebugToolsManager.SP_KEY_HOST, so
                // getDebugHost reads this value back.
                editor.putString("host", etHost.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_COURSE_ID, etCourseId.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_BS_COURSE_ID, etBsCourseIdInput.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_UPPER_ANGLE, etUpperAngleInput.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_FLOOR_ANGLE, etFloorAngleInput.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_DANCE_WLQK, etDanceWlqkInput.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_ROBUST_HOST, etRobustHost.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_TOKEN, etToken.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_DANCE_WEB, etDanceWeb.getText().toString());
                editor.putString(DebugToolsManager.SP_KEY_JUSTDANCE_COURSE_ID, etJustDanceCourseIdInput.getText().toString());
                // The literal key matches SP_KEY_IS_OPEN_SKELETON_VIEW, which isOpenSkeletonView
                // reads.
                editor.putBoolean("is_open_skeleton_view", swSkeletonInput.isChecked());
                editor.putBoolean(DebugToolsManager.SP_KEY_IS_COURSE_UNLOCK, swCourseUnlockInput.isChecked());
                editor.putBoolean(DebugToolsManager.SP_KEY_DANCE_COURSE_UNLOCK, swDanceUnlockInput.isChecked());
                editor.putBoolean(DebugToolsManager.SP_KEY_CRASH_RECOVER, swCrashUnlock.isChecked());
                editor.apply();
                // Only the host, token, robust host and dance web values lead to the restart
                // dialog. Changing only course ids, angles, the wlqk text or switches ends with a
                // toast and closes the screen.
                if (isEqualHost && isEqualToken && isEqualRobustHost && isEqualDanceWeb) {
                    Toast.makeText(DebugToolsActivityV2.this, "保存成功", Toast.LENGTH_SHORT).show();
                    DebugToolsActivityV2.this.finish();
                } else {
                    showRestartTipDialog();
                }
            }
        });
    }

    /**
     * 显示下拉列表
     */
    private void showListPopupWindow(EditText editText, List<String> list, RelativeLayout layout) {
        // A null or empty list shows nothing. The token selector passes null, so its icon opens no
        // popup.
        if (list != null && list.size() > 0) {
            // A second tap while the popup is open only closes it. The next tap then builds a new
            // one.
            if (listPopupWindow != null && listPopupWindow.isShowing()) {
                listPopupWindow.dismiss();
            } else {
                // A new popup is built on each open with the list and EditText from this call. The
                // item listener therefore writes into the field that belongs to the tapped
                // selector, even though the popup field is shared.
                listPopupWindow = new ListPopupWindow(DebugToolsActivityV2.this);
                listPopupWindow.setAdapter(new ArrayAdapter<String>(DebugToolsActivityV2.this, android.R.layout.simple_list_item_1, list));
                listPopupWindow.setAnchorView(layout);
                listPopupWindow.setModal(true);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same list given to the adapter. Picking the first,
                        // empty entry clears the field.
                        editText.setText(list.get(position));
                        listPopupWindow.dismiss();
                    }
                });
                listPopupWindow.show();
            }
        }
    }

    /**
     * Tapping outside cannot cancel the dialog. There is no negative button, so leaving without a
     * restart relies on the dialog's default back-key cancel, and the new values stay saved either
     * way.
     */
    private void showRestartTipDialog() {
        AlertDialog dialog = new AlertDialog.Builder(DebugToolsActivityV2.this)
                .setTitle("保存成功")
                .setMessage("点击确定自动重启应用")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The application context is passed so the delayed runnable in restart
                        // does not depend on this activity, which may be finished by then.
                        restart(DebugToolsActivityV2.this.getApplicationContext());
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The restart takes about four seconds from confirm to relaunch. A toast shows, two seconds
     * pass in the Handler, the launcher intent is scheduled two seconds ahead, and the process
     * exits so the alarm starts it fresh.
     */
    public void restart(final Context context) {
        if (isRestarting) {
            return;
        }

        isRestarting = true;
        Toast.makeText(context, "应用重启中...", Toast.LENGTH_SHORT).show();

        // A Handler made without arguments posts to the calling thread's Looper, which is the main
        // thread for a dialog click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context == null)
                    return;

                // The flag is cleared just before System.exit, so it only blocks repeat calls made
                // during the two-second wait.
                isRestarting = false;

                // The launch intent is the one the home screen uses for this package. Starting it
                // starts the app from its launcher activity.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // FLAG_ONE_SHOT lets the pending intent be sent only once.
                PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC uses wall-clock time and does not wake a sleeping device, so the relaunch
                // fires once the device is awake.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent); // 2秒钟后重启应用

                // Exiting ends the process, so no later line in this runnable would run.
                System.exit(0);
            }
        }, 2000L);
    }

    /**
     * Integer.parseInt accepts a leading sign. "42" gives 42 and "-5" gives -5, which
     * jumpByARouter then drops.
     */
    private int parseCourseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * courseId is sent as the int extra "courseId". Types 1, 2 and 3 each pick one route, and any
     * other type falls through the switch and does nothing.
     */
    private void jumpByARouter(int courseId, int type) {
        if (courseId <= 0) {
            return;
        }
        switch (type) {
            case 1:
                ARouter.getInstance().build("/app/CourseDetailActivity")
                        .withInt("courseId", courseId)
                        .navigation();
                break;
            case 2:
                ARouter.getInstance().build("/app/YSBSCourseDetailActivity")
                        .withInt("courseId", courseId)
                        .navigation();
                break;
            case 3:
                ARouter.getInstance().build("/app/YSJDCourseDetailActivity")
                        .withInt("courseId", courseId)
                        .navigation();
                break;
        }
    }

}

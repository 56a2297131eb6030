/*
 * Builds a shareable training-report card as a bitmap and lets the user save it or send it to
 * WeChat chats or Moments. start packs a ReportModel and a calorie-histogram JSON string into the
 * intent. initData reads them back, picks a random built-in background and calls buildShareView,
 * which inflates a fresh card layout, fills it from the report, and 500 ms later renders it into
 * shareBitmap for display. Choosing a new background goes through CropManager: its result arrives
 * via onActivityResult and the crop listener, which triggers a second build with the cropped file.
 * defShareBitmap keeps the first render so the recover button can switch back without rebuilding,
 * and isCurShareBgOrigin tracks which of the two is shown.
 */
package com.rennorel.android.biz.course.discipline.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.course.view.HistogramView;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.SavePicUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.thirdparty.crop.CropManager;
import com.rennorel.android.thirdparty.share.ShareManager;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;
import java.util.Random;

public class ShareCourseReportActivity extends BaseActivity {

    private final static String TAG = ShareCourseReportActivity.class.getSimpleName();

    /**
     * Intent extra keys written by start and read in initData; the second carries the
     * calorie-histogram JSON that buildShareView parses.
     */
    private static final String COURSE_REPORT_INFO = "course_report_info";
    private static final String COURSE_KCAL_INFO = "course_kcal_info";

    private ImageView ivShareContent;
    private ImageView ivShareBg;
    private TextView tvRecover, tvChangebg;
    private LinearLayout llShareSaveImg, llShareWechat, llShareMoments;

    private ReportModel reportModel;
    private String kcalBarData = "";

    //图片裁剪管理器
    private CropManager cropManager;

    /**
     * Render made with the built-in background, kept apart so the recover action can restore it
     * after a cropped background has replaced shareBitmap.
     */
    private Bitmap defShareBitmap;
    /**
     * The card currently displayed, and the one the save and share actions use; it stays null
     * until the first delayed render finishes.
     */
    private Bitmap shareBitmap;

    /**
     * True while shareBitmap is the built-in-background render; set by the delayed render in
     * buildShareView and by the recover action.
     */
    private boolean isCurShareBgOrigin = true;

    /**
     * Each flag is reset at the start of every build and set to true by the matching image-load
     * callback in buildShareView.
     */
    private boolean isAvatarReady = false;
    private boolean isBgReady = false;
    private boolean isQRCodeReady = false;


    private int[] bgImages = new int[]{R.drawable.share_img1, R.drawable.share_img2,
            R.drawable.share_img3, R.drawable.share_img4,
            R.drawable.share_img5, R.drawable.share_img6};
    /**
     * Drawable chosen in initData; it stays 0 when no report arrived, and in that case
     * buildShareView returns before using it.
     */
    private int bgImagesResId;
    private Typeface typeface;

    private Random random = new Random();

    @Override
    public int getRootLayout() {
        return R.layout.activity_share_course_report;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("分享训练报告");
        titleBarView.setLeftImage(R.drawable.icon_title_bar_left_close);
        ivShareContent = (ImageView) findViewById(R.id.iv_share_content);
        ivShareBg = (ImageView) findViewById(R.id.iv_share_coursebg);
        tvRecover = (TextView) findViewById(R.id.tv_share_recover);
        tvChangebg = (TextView) findViewById(R.id.tv_share_changebg);
        llShareSaveImg = (LinearLayout) findViewById(R.id.ll_share_saveimg);
        llShareWechat = (LinearLayout) findViewById(R.id.ll_share_wechat);
        llShareMoments = (LinearLayout) findViewById(R.id.ll_share_moments);
        // Loaded once here and applied to the numeric fields of every card buildShareView
        // inflates, so initView must run before any build.
        typeface = Typeface.createFromAsset(getAssets(), "DIN_Alternate_Bold.ttf");

        tvRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while a cropped card is shown; it restores the saved first render
                // instead of rebuilding, so the random background and image loads are not
                // repeated.
                if (!isCurShareBgOrigin) {
                    if (!(shareBitmap == null || shareBitmap.isRecycled())) {
                        shareBitmap = null;
                    }
                    shareBitmap = defShareBitmap;
                    isCurShareBgOrigin = true;
                    ivShareContent.setImageBitmap(shareBitmap);
                }
            }
        });

        tvChangebg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cropManager is created in initData; the crop result comes back through
                // onActivityResult and the listener set there.
                if (cropManager != null) {
                    cropManager.enterImageCrop(ShareCourseReportActivity.this, getSupportFragmentManager());
                }
            }
        });

        //保存图片
        llShareSaveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        llShareWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shared until the delayed render has produced a bitmap.
                if (shareBitmap != null) {
                    ShareManager.shareImage(shareBitmap, ShareManager.PLATFORM_WECHAT);
                }
            }
        });

        llShareMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {
                    ShareManager.shareImage(shareBitmap, ShareManager.PLATFORM_WECHATMOMENTS);
                }
            }
        });

    }

    /**
     * A fixed file under the app's external "share" folder, so each new crop overwrites the
     * previous one.
     */
    public static String getCourseBackgroundLocalPath() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(),
                "share") + File.separator + "course_bg.jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding every result lets CropManager finish the pick-and-crop flow and fire
        // onCropFile.
        cropManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initData() {
        super.initData();
        cropManager = new CropManager(this);
        //图片按3:4裁剪
        cropManager.setRatio("3,4");
        //设置裁剪图片的保存路径
        cropManager.setSaveFilePath(getCourseBackgroundLocalPath());
        //设置裁剪监听器
        cropManager.setCropListener(new CropManager.CropListener() {
            @Override
            public void onCropFile(final String cropFilePath) {
                LogHelper.i(TAG, "onCropFile " + cropFilePath);
                //用裁剪后的图片重新生成分享图
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildShareView(false, new File(cropFilePath));
                    }
                });
            }
        });
        reportModel = (ReportModel) getIntent().getSerializableExtra(COURSE_REPORT_INFO);
        kcalBarData = getIntent().getStringExtra(COURSE_KCAL_INFO);
        // The random built-in background is chosen whenever a report is present. The same
        // resource is blurred for the page backdrop and reused by buildShareView for the origin
        // card. The bound of 6 matches the length of bgImages.
        if (reportModel != null) {
            bgImagesResId = bgImages[random.nextInt(6)];
            ImageManager.loadBlur(this, bgImagesResId, ivShareBg);
        }
        // Called even without a report; buildShareView then returns at once, shareBitmap stays
        // null and the share actions do nothing.
        buildShareView(true, null);
    }

    /**
     * isOrigin selects the built-in drawable; otherwise cropImg is drawn, and if it is null or
     * missing the background view stays as inflated. Requires reportModel, typeface and
     * ivShareContent to be set.
     */
    private void buildShareView(final boolean isOrigin, final File cropImg) {
        if (reportModel == null) {
            return;
        }
        if (!(shareBitmap == null || shareBitmap.isRecycled())) {
            shareBitmap = null;
        }
        isAvatarReady = false;
        isBgReady = false;
        isQRCodeReady = false;
        // Inflated with no parent and never attached to the window; only its rendered bitmap is
        // shown, so each build starts from a fresh layout.
        final View shareContentView = LayoutInflater.from(this).inflate(R.layout.layout_share_content, null);
        ImageView iv_share_course_bg = (ImageView) shareContentView.findViewById(R.id.iv_share_course_bg);
        TextView tv_share_username = (TextView) shareContentView.findViewById(R.id.tv_share_username);
        TextView tv_share_date = (TextView) shareContentView.findViewById(R.id.tv_share_date);
        CircleImageView iv_share_avatar = (CircleImageView) shareContentView.findViewById(R.id.iv_share_avatar);
        ImageView iv_share_qrcode = (ImageView) shareContentView.findViewById(R.id.iv_share_qrcode);
        TextView tv_share_course_name = (TextView) shareContentView.findViewById(R.id.tv_share_course_name);
        TextView tv_share_score = (TextView) shareContentView.findViewById(R.id.tv_share_score);
        tv_share_score.setTypeface(typeface);
        TextView tv_share_motion_count = (TextView) shareContentView.findViewById(R.id.tv_share_motion_count);
        tv_share_motion_count.setTypeface(typeface);
        TextView tv_share_motion_duration = (TextView) shareContentView.findViewById(R.id.tv_share_motion_duration);
        tv_share_motion_duration.setTypeface(typeface);
        TextView tv_share_kcal = (TextView) shareContentView.findViewById(R.id.tv_share_kcal);
        tv_share_kcal.setTypeface(typeface);
        LinearLayout ll_share_summary1 = (LinearLayout) shareContentView.findViewById(R.id.ll_share_summary1);
        LinearLayout ll_share_summary2 = (LinearLayout) shareContentView.findViewById(R.id.ll_share_summary2);
        LinearLayout ll_share_summary3 = (LinearLayout) shareContentView.findViewById(R.id.ll_share_summary3);
        TextView tv_share_summary1 = (TextView) shareContentView.findViewById(R.id.tv_share_summary1);
        TextView tv_share_summary3 = (TextView) shareContentView.findViewById(R.id.tv_share_summary3);
        TextView tv_share_summary1_date = (TextView) shareContentView.findViewById(R.id.tv_share_summary1_date);
        TextView tv_share_summary2_count = (TextView) shareContentView.findViewById(R.id.tv_share_summary2_count);
        HistogramView hv_share_consume_speed = (HistogramView) shareContentView.findViewById(R.id.hv_share_consume_speed);
        LinearLayout ll_share_nobar = (LinearLayout) shareContentView.findViewById(R.id.ll_share_nobar);


        tv_share_username.setText(LoginController.getUserName());
        tv_share_date.setText(DateHelper.getStringDateByTimestamp(reportModel.ts, "yyyy-MM-dd HH:mm"));

        // dateSeq counts from zero, so a dateSeq of 0 shows day 1.
        int dayNum = reportModel.dateSeq + 1;
        if (TextUtils.isEmpty(reportModel.scheduleName)) {
            tv_share_course_name.setText(reportModel.courseName + "  ");
        } else {
            tv_share_course_name.setText(reportModel.courseName + "  " + reportModel.scheduleName + "  第" + dayNum + "天");
        }
        // The score is rounded up, so 87.2 shows 88.
        tv_share_score.setText(String.valueOf((int) Math.ceil(reportModel.courseScore)));
        tv_share_motion_count.setText(String.valueOf(reportModel.motionReportList == null ? 0 : reportModel.motionReportList.size()));
        // Shows minutes with one digit of tenths, rounded up and capped at 9. For example, 125 s
        // gives min 2, remainder 5 s, sec 0.83, ceil 1, shown as "2.1"; 179 s gives remainder 59,
        // sec 9.83, capped, shown as "2.9"; 120 s shows "2.0".
        int second = (int) reportModel.courseCompleteTime;
        int min = second / 60;
        float sec = (second % 60) * 10f / 60f;
        int smin = (sec >= 9f ? 9 : (int) Math.ceil(sec));
        tv_share_motion_duration.setText(min + "." + smin);
        tv_share_kcal.setText(String.valueOf(Math.round(reportModel.caloriesConsumed)));

        String coachName = reportModel.coachName;
        // The coach line needs both a coach name and a schedule, and it is dropped for experience
        // courses.
        if (reportModel.isExperienceCourse || TextUtils.isEmpty(coachName) || TextUtils.isEmpty(reportModel.scheduleName)) {
            ll_share_summary1.setVisibility(View.GONE);
        } else {
            ll_share_summary1.setVisibility(View.VISIBLE);
            tv_share_summary1.setText(String.format("· 这是%s教练为我定制训练的  ", coachName));
            tv_share_summary1_date.setText(String.format("第%d天", dayNum));
        }
        // Shown from 15 touches up: 14 hides the line, while 15 shows "15次".
        if (reportModel.counterFloaterTouch < 15) {
            ll_share_summary2.setVisibility(View.GONE);
        } else {
            ll_share_summary2.setVisibility(View.VISIBLE);
            tv_share_summary2_count.setText(String.format("%d次", reportModel.counterFloaterTouch));
        }
        //设置优秀动作小结
        if (!TextUtils.isEmpty(reportModel.excellentMotion)) {
            ll_share_summary3.setVisibility(View.VISIBLE);
            tv_share_summary3.setText(String.format("· 训练中%s被识别为  ", reportModel.excellentMotion));
        } else {
            ll_share_summary3.setVisibility(View.GONE);
        }

        if (isOrigin) {
            iv_share_course_bg.setImageResource(bgImagesResId);
        } else if (cropImg != null && cropImg.exists()) {
            ImageManager.loadFile(this, cropImg, iv_share_course_bg);
        }

        // With no QR image, its flag stays false and the QR view keeps its layout content.
        if (reportModel.downLoadQRImage != null) {
            ImageManager.load(this, CommonFactory.buildImageUrl(reportModel.downLoadQRImage), iv_share_qrcode, new ImageManager.onLoadListener() {
                @Override
                public void onReady() {
                    isQRCodeReady = true;
                }
            });
        }
        ImageManager.load(this, LoginController.getAvatar(), iv_share_avatar, new ImageManager.onLoadListener() {
            @Override
            public void onReady() {
                isAvatarReady = true;
            }
        });

        // The chart needs parseable JSON with at least 20 calorie entries. An empty string, a null
        // parse result, null calories or, for example, 19 entries all show the placeholder
        // instead. INVISIBLE rather than GONE keeps the chart's space, so the card layout does not
        // shift.
        if (!TextUtils.isEmpty(kcalBarData)) {
            HistogramView.CalorieHistogram calorieHistogram = GsonManager.fromJson(kcalBarData, HistogramView.CalorieHistogram.class);
            if (calorieHistogram != null && calorieHistogram.calories != null) {

                if (calorieHistogram.calories.size() >= 20) {
                    hv_share_consume_speed.setVisibility(View.VISIBLE);
                    ll_share_nobar.setVisibility(View.GONE);
                    hv_share_consume_speed.show(calorieHistogram, (float) reportModel.courseCompleteTime, false);
                } else {
                    hv_share_consume_speed.setVisibility(View.INVISIBLE);
                    ll_share_nobar.setVisibility(View.VISIBLE);
                }
            } else {
                hv_share_consume_speed.setVisibility(View.INVISIBLE);
                ll_share_nobar.setVisibility(View.VISIBLE);
            }
        } else {
            hv_share_consume_speed.setVisibility(View.INVISIBLE);
            ll_share_nobar.setVisibility(View.VISIBLE);
        }
        // The snapshot is taken once, 500 ms after the card is filled, so it contains whatever the
        // asynchronous image loads have drawn by then. Only the origin build updates
        // defShareBitmap; a cropped build replaces just shareBitmap.
        UIHandler.postDelayed(500L, new Runnable() {
            @Override
            public void run() {
                if (isOrigin) {
                    isCurShareBgOrigin = true;
                    // 375 by 667 is passed as the render size for the detached layout.
                    defShareBitmap = SavePicUtils.layout2Bitmap(ShareCourseReportActivity.this, shareContentView, 375, 667);
                    shareBitmap = defShareBitmap;
                } else {
                    isCurShareBgOrigin = false;
                    shareBitmap = SavePicUtils.layout2Bitmap(ShareCourseReportActivity.this, shareContentView, 375, 667);
                }
                ivShareContent.setImageBitmap(shareBitmap);
            }
        });
    }

    public void saveImage() {
        // Runs only with a live bitmap; the storage permission is requested each time before
        // writing to the gallery.
        if (!(shareBitmap == null || shareBitmap.isRecycled())) {
            Acp.getInstance(this).request(new AcpOptions.Builder()
                    .setPermissions("android.permission.WRITE_EXTERNAL_STORAGE").build(), new AcpListener() {
                @Override
                public void onGranted() {
                    int result = SavePicUtils.saveImageToGallery(ShareCourseReportActivity.this, shareBitmap);
                    // The success toast appears only for a result of 2; any other result shows
                    // nothing.
                    if (result == 2) {
                        ToastManager.show(ShareCourseReportActivity.this, "保存成功");
                    }
                }

                @Override
                public void onDenied(List<String> permissions) {
                    ToastManager.show(ShareCourseReportActivity.this, "保存失败，未获取到权限！");
                }
            });
        }
    }

    /**
     * calorieHistogramJsonStr is the JSON that buildShareView parses into
     * HistogramView.CalorieHistogram; a null or empty value shows the placeholder. This enter
     * animation is paired with the exit animation in finish.
     */
    public static void start(Activity context, ReportModel reportModel, String calorieHistogramJsonStr) {
        Intent intent = new Intent(context, ShareCourseReportActivity.class);
        intent.putExtra(COURSE_REPORT_INFO, reportModel);
        intent.putExtra(COURSE_KCAL_INFO, calorieHistogramJsonStr);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.activity_anim_scenic_in,R.anim.bottom_silent);
    }

    @Override
    public void finish() {
        // Overriding finish applies the matching exit animation whenever the activity closes
        // through finish.
        super.finish();
        overridePendingTransition(R.anim.bottom_silent,R.anim.activity_anim_scenic_out);
    }
}

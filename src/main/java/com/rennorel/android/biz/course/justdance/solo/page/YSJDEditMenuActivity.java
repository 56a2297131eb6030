/*
 * Lets the user edit an existing dance menu passed in the launching intent (its name, cover image,
 * public switch and tags), then save or delete it through BizRequest. initView looks up the views
 * and creates the shared tag list and adapter; initData then copies the DanceMenuModel into fields
 * and fills those views, so it relies on initView having run first. Choosing a cover runs
 * CropManager, whose callback previews the image and starts a two-step upload: fetch an upload
 * config, then send the file with CloudUploadManager. While isUploadingDanceMenuCover is true, the
 * save click returns early. A successful save posts a YSJDUpdateMenu event and closes the page.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDShowMenuTagAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.DanceMenuTagModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.me.UploadConfigModel;
import com.rennorel.android.biz.me.UploadFilePathModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.upload.CloudUploadListener;
import com.rennorel.android.download.upload.CloudUploadManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.crop.CropManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YSJDEditMenuActivity extends BaseActivity {

    /**
     * Intent extra key for the Serializable DanceMenuModel: start writes it and initData reads it
     * back with getSerializableExtra.
     */
    private final static String DANCE_MENU_INFO = "dance_menu_info";

    private ImageView ivMenuCover;
    private ImageView ivDeleteMenuName;
    private EditText etMenuName;
    private TextView tvDeleteMenu;
    private RelativeLayout rlChoiceMenuCover;
    private CropManager cropManager;
    private TextView tvMenuNameCount;
    private Switch swPublicOrPrivate;
    private RecyclerView rvTags;
    private TextView tvChooseTag;
    private RelativeLayout rlChooseTag;

    /**
     * Holds the same list instance the adapter displays, so it is cleared and refilled in place
     * and never replaced; the adapter sees changes after notifyDataSetChanged.
     */
    private ArrayList<DanceMenuTagModel> mTagsList;

    private YSJDShowMenuTagAdapter mMenuTagAdapter;

    /**
     * Separates the tag chooser's result from crop results in onActivityResult; any other request
     * code is forwarded to cropManager.
     */
    private static final int REQUEST_CODE_SET_DANCE_MENU_TAG = 222;

    public static void start(Activity activity, DanceMenuModel danceMenuModel) {
        Intent intent = new Intent(activity, YSJDEditMenuActivity.class);
        intent.putExtra(DANCE_MENU_INFO, danceMenuModel);
        activity.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_edit_menu;
    }

    private int mDanceMenuId;
    private String mDanceMenuName;
    /**
     * Cover URL sent on save; it starts as the loaded cover and is replaced by the uploaded file's
     * URL when an upload succeeds.
     */
    String mDanceMenuCoverUrl;
    /**
     * Snapshot of the cover URL at load time, so updateDanceMenu sends danceMenuImageUrl only when
     * the cover has actually changed.
     */
    private String mOriginDanceMenuCoverUrl;
    /**
     * Maximum width and height in pixels of the cropped cover; together with the 1,1 ratio this
     * gives a square of at most 480 by 480.
     */
    private static final int AVATAR_SIZE = 480;

    @Override
    public void initData() {
        super.initData();
        DanceMenuModel mDanceMenuModel = (DanceMenuModel) getIntent().getSerializableExtra(DANCE_MENU_INFO);
        boolean isPublic = false;
        if (mDanceMenuModel != null) {
            mDanceMenuId = mDanceMenuModel.danceMenuId;
            mDanceMenuName = mDanceMenuModel.danceMenuName;
            // A missing image or empty URL becomes an empty string, so loadPlaceHolder falls back
            // to the empty-cover drawable.
            if (mDanceMenuModel.danceMenuImage != null && !TextUtils.isEmpty(mDanceMenuModel.danceMenuImage.url)) {
                mDanceMenuCoverUrl = mDanceMenuModel.danceMenuImage.url;
            } else {
                mDanceMenuCoverUrl = "";
            }
            mOriginDanceMenuCoverUrl = mDanceMenuCoverUrl;

            isPublic = mDanceMenuModel.isPublicDanceMenu();

            // A null or empty label list leaves mTagsList empty, and showTagInfo then shows the
            // choose-tag hint instead of the tag strip.
            if (mDanceMenuModel.label != null && !mDanceMenuModel.label.isEmpty()){
                mTagsList.addAll(mDanceMenuModel.label);
            }
        }
        swPublicOrPrivate.setChecked(isPublic);
        // The watcher is already attached in initView, so this also sets the remaining-character
        // counter and the save button colour for the loaded name.
        etMenuName.setText(mDanceMenuName);
        ImageManager.loadPlaceHolder(YSJDEditMenuActivity.this, mDanceMenuCoverUrl,
                ivMenuCover, R.drawable.ysjd_empty_menu_cover);

        getIntent().putExtra("finish", true);

        cropManager = new CropManager(this);
        cropManager.setRatio("1,1");
        cropManager.setMaxWidthAndHeight(AVATAR_SIZE, AVATAR_SIZE);
        cropManager.setSaveFilePath(FileManager.getDanceMenuCoverLocalPath(YSJDEditMenuActivity.this));
        // The crop result first previews the file saved at the local cover path and then uploads
        // the path it was given; both run through UIHandler.post.
        cropManager.setCropListener(new CropManager.CropListener() {

            @Override
            public void onCropFile(final String path) {
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleCover();
                        uploadCover(path);
                    }
                });
            }

        });

        // Shows the tags copied from the model, or the hint when there are none.
        showTagInfo();
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("编辑舞单信息");
        titleBarView.setRightTextColor("#333333");
        titleBarView.setRightTextSize(14);
        titleBarView.setRightText("保存");
        // Save is ignored on a fast double click, when the name is a zero-length string, or while
        // a cover upload is running. None of these cases shows a message.
        titleBarView.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etMenuName.getText().toString();
                if (DisplayUtils.isFastDoubleClickNew(v.getId())) {
                    return;
                }
                if (!TextUtils.isEmpty(content)) {
                    // 封面上传中不允许保存
                    boolean success = !isUploadingDanceMenuCover;
                    if (!success) {
                        return;
                    }
                    updateDanceMenu(content);
                }
            }
        });

        ivMenuCover = (ImageView) findViewById(R.id.iv_menu_cover);
        etMenuName = (EditText) findViewById(R.id.et_menu_name);
        etMenuName.addTextChangedListener(watcher);
        rlChoiceMenuCover = (RelativeLayout) findViewById(R.id.rl_cover);
        // Opens the crop flow. Its result returns through onActivityResult, which hands it to
        // cropManager, and finally reaches onCropFile above.
        rlChoiceMenuCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(rlChoiceMenuCover.getId())) {
                    return;
                }
                if (cropManager != null) {
                    cropManager.enterImageCrop(YSJDEditMenuActivity.this,
                            getSupportFragmentManager());
                }
            }
        });
        tvDeleteMenu = (TextView) findViewById(R.id.tv_delete_menu);
        tvDeleteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(tvDeleteMenu.getId())) {
                    return;
                }
                // Deletion happens only after the user confirms; choosing cancel does nothing.
                AlertManager.show(getSupportFragmentManager(),
                        "确认删除舞单吗", "", "取消", "确认",
                        true, new AlertManager.AlertListener() {
                            @Override
                            public void onPositive() {
                                deleteMenu();

                            }

                            @Override
                            public void onNegative() {
                            }
                        });

            }
        });
        ivDeleteMenuName = (ImageView) findViewById(R.id.iv_delete_menu_name);
        ivDeleteMenuName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(ivDeleteMenuName.getId())) {
                    return;
                }
                if (etMenuName != null) {
                    etMenuName.setText("");
                }
            }
        });
        tvMenuNameCount = (TextView) findViewById(R.id.tv_menu_count_count);
        swPublicOrPrivate = (Switch) findViewById(R.id.sw_public_or_private);
        rvTags = (RecyclerView) findViewById(R.id.rv_menu_tags);
        tvChooseTag = (TextView) findViewById(R.id.tv_choose_tag);
        rlChooseTag = (RelativeLayout) findViewById(R.id.rl_choosed_tag);
        rlChooseTag.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(rlChooseTag.getId())) {
                return;
            }
            startChooseTag();
        });

        // Created before the adapter so the adapter and this activity share one list instance.
        mTagsList = new ArrayList<>();

        mMenuTagAdapter = new YSJDShowMenuTagAdapter(YSJDEditMenuActivity.this,
                mTagsList);
        // Tapping any shown tag reopens the chooser; the tapped position is not used.
        mMenuTagAdapter.setOnItemClick((position) -> {
            startChooseTag();
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(YSJDEditMenuActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvTags.setLayoutManager(linearLayoutManager);
        rvTags.setAdapter(mMenuTagAdapter);
    }

    private void deleteMenu() {
        // Delete counts as successful only when the response data equals "SUCCESS". The user is
        // then sent to MainActivity; any other response does nothing visible.
        Map<String, String> param = BizCommonFieldMap.buildCommonFieldMap();
        param.put("danceMenuId", String.valueOf(mDanceMenuId));
        BizRequest.getInstance().deleteDanceMenu(param, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> model) {
                if ("SUCCESS".equals(model.data)) {
                    ToastManager.show(YSJDEditMenuActivity.this, "删除舞单成功");
                    MainActivity.start(YSJDEditMenuActivity.this, MainActivity.class);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                ToastManager.show(YSJDEditMenuActivity.this, "删除舞单失败");
            }
        });
    }

    /**
     * 通知舞单已更新并关闭页面
     */
    private void toUpdateMenu() {
        EventBusManager.post(new EventBusEvents.YSJDUpdateMenu());
        finish();
    }


    /**
     * Previews the file at the fixed local path that CropManager was told to write to. If that
     * file is missing, it shows the logged-in user's avatar instead.
     */
    private void handleCover() {
        File f = new File(FileManager.getDanceMenuCoverLocalPath(YSJDEditMenuActivity.this));
        if (f.exists()) {
            ImageManager.loadFile(YSJDEditMenuActivity.this, f, ivMenuCover);

        } else {
            ImageManager.load(YSJDEditMenuActivity.this, LoginController.getAvatar(), ivMenuCover);
        }
    }

    /**
     * Set when an upload starts and cleared on every outcome of uploadCover and handleUploadCover.
     * It blocks the save click and greys the save text while true.
     */
    boolean isUploadingDanceMenuCover = false;


    private void uploadCover(final String filePath) {
        isUploadingDanceMenuCover = true;
        setSaveBtnStatus(isUploadingDanceMenuCover);
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("type", "1");
        params.put("fileCount", "1");
        // The config response lists the upload targets; handleUploadCover uses the first one to
        // send the cropped file.
        BizRequest.getInstance().getUploadConfig(params, new RequestListener<BaseModel<UploadConfigModel>>() {
            @Override
            public void onResponse(BaseModel<UploadConfigModel> response) {
                handleUploadCover(response, filePath);
            }

            @Override
            public void onFailure(Throwable e) {
                isUploadingDanceMenuCover = false;
                setSaveBtnStatus(isUploadingDanceMenuCover);

            }
        });
    }

    private void handleUploadCover(BaseModel<UploadConfigModel> response, String filePath) {

        // Every early exit clears the upload flag and restores the button colour, so a bad config
        // response never leaves saving blocked.
        if (response != null && response.data != null && !TextUtils.isEmpty(filePath)) {
            List<UploadFilePathModel> list = response.data.files;
            if (list == null || list.isEmpty()) {
                isUploadingDanceMenuCover = false;
                setSaveBtnStatus(isUploadingDanceMenuCover);
                return;
            }

            // Only the first target is used, matching the single file requested.
            final UploadFilePathModel uploadFilePathModel = list.get(0);
            final CloudUploadManager cloudUploadManager = new CloudUploadManager(uploadFilePathModel, filePath);
            cloudUploadManager.processUploadLogic();
            cloudUploadManager.setListener(new CloudUploadListener() {
                @Override
                public void onUploadBegin() {
                }

                @Override
                public void onUploadSuccess() {
                    UIHandler.post(() -> {
                        // 上传完成后恢复保存按钮
                        isUploadingDanceMenuCover = false;
                        setSaveBtnStatus(isUploadingDanceMenuCover);
                    });

                    // The URL built from the upload target becomes the cover that updateDanceMenu
                    // will send, because it now differs from the original URL.
                    mDanceMenuCoverUrl = uploadFilePathModel.buildUrl();
                }

                @Override
                public void onUploadFailure() {
                    // The old cover url stays; saving is enabled again.
                    UIHandler.post(() -> {
                        isUploadingDanceMenuCover = false;
                        setSaveBtnStatus(isUploadingDanceMenuCover);
                    });
                }
            });
        } else {
            isUploadingDanceMenuCover = false;
            setSaveBtnStatus(isUploadingDanceMenuCover);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so cancelling the chooser or the crop leaves
        // tags and cover as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SET_DANCE_MENU_TAG) {
                if (data != null) {
                    // A null list leaves the current tags unchanged. An empty list clears them
                    // all: for example, deselecting every tag leads showTagInfo to show the hint.
                    ArrayList<DanceMenuTagModel> mTags = (ArrayList<DanceMenuTagModel>) data.getSerializableExtra("dance_menu_choosed_tag");
                    if (mTagsList == null || mTags == null) return;

                    mTagsList.clear();
                    if (!mTags.isEmpty()){
                        mTagsList.addAll(mTags);
                    }
                    showTagInfo();
                }
                // Returns here so the tag chooser's result is never passed on to cropManager.
                return;
            }

            if (cropManager != null) {
                cropManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private boolean isRequestingUpdateDanceMenu = false;

    private void updateDanceMenu(String content) {
        // Blocks a second save request while one is in flight; both callbacks clear the flag.
        if (isRequestingUpdateDanceMenu) return;
        isRequestingUpdateDanceMenu = true;
        Map<String, String> param = BizCommonFieldMap.buildCommonFieldMap();
        if (!TextUtils.isEmpty(mDanceMenuCoverUrl) && !mDanceMenuCoverUrl.equals(mOriginDanceMenuCoverUrl)) {
            param.put("danceMenuImageUrl", mDanceMenuCoverUrl);
        }
        // Joins the tag ids with commas: tags with labelId 3 and 7 give "3,7".
        String labelsIds = "";
        if (mTagsList != null && !mTagsList.isEmpty()) {
            for (DanceMenuTagModel tag :
                    mTagsList) {
                if (TextUtils.isEmpty(labelsIds)) {
                    labelsIds += tag.labelId;
                } else {
                    labelsIds += "," + tag.labelId;
                }
            }
        }
        // The label parameter is always sent; it is an empty string when no tag is selected.
        param.put("label", labelsIds);
        // Sends "1" when the switch is checked and "0" otherwise.
        param.put("hidden", "" + (swPublicOrPrivate.isChecked() ? 1 : 0));
        param.put("danceMenuId", String.valueOf(mDanceMenuId));
        param.put("danceMenuName", content);
        BizRequest.getInstance().updateDanceMenu(param, new RequestListener<BaseModel<DanceMenuModel>>() {
            @Override
            public void onResponse(BaseModel<DanceMenuModel> model) {
                isRequestingUpdateDanceMenu = false;
                // An invalid response returns without a toast, and the page stays open.
                if (ObjectHelper.isIllegal(model) ||
                        model.isIllegal() ||
                        ObjectHelper.isIllegal(model.data)) {
                    return;
                }
                ToastManager.show(YSJDEditMenuActivity.this, "保存成功");
                toUpdateMenu();
            }

            @Override
            public void onFailure(Throwable error) {
                isRequestingUpdateDanceMenu = false;
                ToastManager.show(YSJDEditMenuActivity.this, "保存失败，请重试");
            }
        });
    }


    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            // Greys the save text for an empty name or one made only of whitespace.
            setSaveBtnStatus(TextUtils.isEmpty(content) || content.trim().length() == 0);
            // Shows how many of 22 characters remain: a 5-character name shows 17, and an empty
            // field shows 22.
            if (s.length() == 0) {
                tvMenuNameCount.setText("22");
            } else {
                tvMenuNameCount.setText(String.valueOf(22 - s.length()));
            }
        }

    };

    /**
     * 设置保存按钮的颜色，true 时置灰
     */
    final void setSaveBtnStatus(boolean set) {
        // Only the text colour changes; the button stays clickable, and the click handler applies
        // its own checks.
        if (titleBarView != null) {
            if (set) {
                titleBarView.setRightTextColor("#d6d6d6");
            } else {
                titleBarView.setRightTextColor("#333333");
            }
        }
    }

    private void startChooseTag() {
        Intent intent = new Intent(YSJDEditMenuActivity.this,
                YSJDChooseTagActivity.class);

        // Passes the current selection under the same key the chooser's result is read from; with
        // no tags, no extra is sent.
        if (mTagsList != null && !mTagsList.isEmpty()) {
            intent.putExtra("dance_menu_choosed_tag", mTagsList);
        }

        startActivityForResult(intent, REQUEST_CODE_SET_DANCE_MENU_TAG);
    }

    private void showTagInfo() {
        // Returns early if called before initView has created the views and adapter.
        if (tvChooseTag == null || rvTags == null || mMenuTagAdapter == null) return;
        // 选择的tag
        if (mTagsList == null || mTagsList.isEmpty()) {
            if (tvChooseTag.getVisibility() != View.VISIBLE) {
                tvChooseTag.setVisibility(View.VISIBLE);
            }
            if (rvTags.getVisibility() == View.VISIBLE) {
                rvTags.setVisibility(View.GONE);
            }
        } else {
            if (tvChooseTag.getVisibility() == View.VISIBLE) {
                tvChooseTag.setVisibility(View.GONE);
            }

            if (rvTags.getVisibility() != View.VISIBLE) {
                rvTags.setVisibility(View.VISIBLE);
            }
            // Refreshes only when tags exist; in the empty branch the list is hidden, so its stale
            // items are not shown.
            mMenuTagAdapter.notifyDataSetChanged();
        }
    }
}

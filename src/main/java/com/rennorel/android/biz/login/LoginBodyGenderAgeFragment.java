/*
 * Drives the profile-completion screen where the user picks a gender, enters an age, edits a
 * nickname and can replace the avatar. The `entrance` argument decides the title and the starting
 * values: the login entrance defaults to female and hides the back button, while the user-center
 * entrance pre-fills the stored gender and age. A cropped avatar is loaded at once, then uploaded
 * in three steps: fetch an upload slot, upload the file to it, and send the new image URL to the
 * server. The submit button checks the nickname, age and gender, then sends them to the server. On
 * success it stores the returned profile and default body values in `LoginController` and hands
 * off to `processVerify`. The `isRequesting` flag blocks repeat submits while a request is in
 * flight.
 */
package com.rennorel.android.biz.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.UploadConfigModel;
import com.rennorel.android.biz.me.UploadFilePathModel;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.KeyboardManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.upload.CloudUploadListener;
import com.rennorel.android.download.upload.CloudUploadManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.robust.Robust;
import com.rennorel.android.thirdparty.crop.CropManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.collection.GrowingIO;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 完善个人信息{选择性别以及填写年龄}
 */
public class LoginBodyGenderAgeFragment extends BaseFragment {

    /**
     * Tag prefixed to the `AliLogManager` lines in this fragment.
     */
    private static final String TAG = LoginBodyGenderAgeFragment.class.getSimpleName();

    /**
     * Entrance value for the post-login flow; `initView` compares the argument against this and
     * `ENTRANCE_USER_CETER` by string equality.
     */
    public static final String ENTRANCE_LOGIN = "etrance_login";
    public static final String ENTRANCE_USER_CETER = "entrace_user_center";
    /**
     * Bundle key that `newInstance` writes and `initData` reads the entrance from.
     */
    private static final String ETRACE = "entrance";
    /**
     * Passed as both max width and max height to the crop manager; with the 1:1 ratio the saved
     * avatar is at most 480 by 480.
     */
    private static final int AVATAR_SIZE = 480;
    private EditText etAge;
    private ImageView ivAvatar;
    private TextView tvName;
    private LinearLayout llUserName;
    private ContentMonitorEditTextView etUserName;
    private InputMethodManager imm;
    private RadioButton rbMale;
    private RadioButton rbFemale;
    /**
     * Set just before the submit request and cleared in both of its callbacks; the submit click
     * handler returns early while it is true. Avatar uploads do not touch it.
     */
    private boolean isRequesting = false;
    private String entrance;
    private static final int GENDER_FEMALE = 2;    //女性
    private static final int GENDER_MALE = 1;    //男性
    /**
     * Holds 1 (male) or 2 (female) once set; it starts at 0, and if the entrance matches neither
     * constant and no radio is checked it stays 0, which `checkInfoIsIllegal` rejects.
     */
    private int gender; //性别
    /**
     * Remembers that the age field was last empty, so `onTextChanged` switches back to the large
     * font only on the empty-to-text transition.
     */
    private boolean noText;
    private Typeface typeface;
    private RelativeLayout rlLoading;
    private CropManager cropManager;

    public static LoginBodyGenderAgeFragment newInstance(String entrance){
        LoginBodyGenderAgeFragment loginBodyGenderAgeFragment = new LoginBodyGenderAgeFragment();
        Bundle bundle = new Bundle();
        // The entrance is carried in the arguments so `initData` can read it back through
        // `getArguments()`.
        bundle.putString(ETRACE, entrance);
        loginBodyGenderAgeFragment.setArguments(bundle);
        return loginBodyGenderAgeFragment;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_login_body_genderage;
    }

    @Override
    public void initData() {
        super.initData();
        if (getArguments() != null) {
            // If arguments are missing, `entrance` stays null and neither entrance branch in
            // `initView` runs.
            entrance = getArguments().getString(ETRACE);
        }
        cropManager = new CropManager(getActivity());
        cropManager.setRatio("1,1");
        cropManager.setMaxWidthAndHeight(AVATAR_SIZE,AVATAR_SIZE);
        // The crop is saved to the same local avatar path that `handleAvatar` checks first, so
        // reloading after a crop shows the new image.
        cropManager.setSaveFilePath(LoginController.getAvatarLocalPath());
        cropManager.setCropListener(new CropManager.CropListener() {
            @Override
            public void onCropFile(final String filePath) {
                // Posts the image refresh and upload start through `UIHandler` instead of running
                // them directly inside the crop callback.
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleAvatar();
                        uploadAvatar(filePath);
                    }
                });

            }
        });
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        initTitleBar(view);
        rlLoading = view.findViewById(R.id.rl_loading);
        // `hideLoading` runs unconditionally a few lines below; for the login entrance
        // `handleNextProcess` also hides the overlay from its Robust callbacks.
        showLoading();
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");   //字体拿出来放到assets文件夹下。
        etAge = view.findViewById(R.id.et_age);
        etAge.addTextChangedListener(ageWatcher);
        etAge.setInputType(InputType.TYPE_CLASS_NUMBER);

        SpannableString ss = new SpannableString("请填写年龄");
        // The `true` flag makes the hint 16 dip in absolute size, so it is unaffected by the 14 or
        // 24 sp sizes the age watcher applies to the text.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etAge.setHint(ss);
        etAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView textView = view.findViewById(R.id.tv_body_data_complete);
        // Only the login entrance lets the submit label depend on the Robust configuration;
        // otherwise the layout's own text is kept.
        if (ENTRANCE_LOGIN.equals(entrance)) {
            handleNextProcess(textView);
        }

        hideLoading();

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallows taps while a submit request is pending, so the same profile is not sent
                // twice.
                if (isRequesting){
                    return;
                }
                modifyUserInfo();
            }
        });

        ivAvatar = view.findViewById(R.id.iv_user_info_edit_avatar);

        rbFemale = view.findViewById(R.id.rb_female);
        rbMale = view.findViewById(R.id.rb_male);
        // 性别选择
        RadioGroup rgGender = view.findViewById(R.id.rg_user_info_edit_choose_gender);
        rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // `i` is the checked button id; any id other than the female button is treated as
                // male.
                if (R.id.rb_female == i) {

                    // The default gender drawable is shown only when no remote avatar URL is
                    // stored, so a real avatar is never replaced by the placeholder.
                    if (LoginController.getAvatar() == null) {
                        ivAvatar.setImageResource(R.drawable.avatar_female);
                    }
                    gender = GENDER_FEMALE;
                } else {
                    if (LoginController.getAvatar() == null) {
                        ivAvatar.setImageResource(R.drawable.avatar_male);
                    }
                    gender = GENDER_MALE;
                }
                setGenderTextColor(gender);
            }
        });

        // 修改头像
        RelativeLayout rlAvatar = view.findViewById(R.id.rl_avatar);
        rlAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropManager != null){
                    // Starts the pick-and-crop flow. The result must come back through
                    // `setAvatar`, which forwards it to the crop manager, which then calls
                    // `onCropFile`.
                    cropManager.enterImageCrop(getContext(),getChildFragmentManager());
                }
            }
        });

        tvName = view.findViewById(R.id.tv_user_info_edit_name);

        // 编辑昵称
        llUserName = view.findViewById(R.id.ll_user_name);
        llUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Swaps the nickname label for the editor and seeds the editor with the current
                // label text; `hideEtUserName` reverses this.
                llUserName.setVisibility(View.GONE);
                etUserName.setVisibility(View.VISIBLE);
                etUserName.setText(tvName.getText());

                if (getActivity() != null) {

                    // 显示键盘
                    imm = (InputMethodManager) etUserName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The view is made focusable before `requestFocus` so that it can take focus,
                    // and only then is the soft keyboard shown for it.
                    etUserName.setFocusable(true);
                    etUserName.requestFocus();
                    etUserName.setFocusableInTouchMode(true);
                    KeyboardManager.showSoftInput(etUserName, imm);
                }

            }
        });

        etUserName = view.findViewById(R.id.et_edit_name);
        etUserName.setClipAfterTextSize(18);
        etUserName.setClipAfterTypeface(Typeface.DEFAULT);

        // Shows either the local cropped avatar or the stored remote one before the user changes
        // anything.
        handleAvatar();
        tvName.setText(LoginController.getUserName());
        etUserName.setText(tvName.getText());

        if (ENTRANCE_LOGIN.equals(entrance)){
            titleBarView.setCenterText("完善个人信息");

            gender = GENDER_FEMALE;
            titleBarView.hideBack();
        }else if (ENTRANCE_USER_CETER.equals(entrance)){
            titleBarView.setCenterText("个人资料");

            TextView tvGender = view.findViewById(R.id.tv_user_info_edit_choose_gender);
            tvGender.setText("修改性别");

            TextView tvAge = view.findViewById(R.id.tv_user_info_edit_other_info);
            tvAge.setText("修改年龄");

            // For the user center the stored gender is reused. `setChecked` below fires the radio
            // listener, which sets `gender` and the colours again.
            gender = LoginController.getGender();

            // Any stored value other than 1, including 0, checks the female button.
            if (gender == GENDER_MALE) {
                rbMale.setChecked(true);
            } else {
                rbFemale.setChecked(true);
            }

            etAge.setText(String.valueOf(LoginController.getAge()));
            // Puts the cursor after the pre-filled age, for example after "25", so typing appends
            // to it.
            etAge.setSelection(etAge.getText().length());
        }
        setGenderTextColor(gender);
    }

    /**
     * 根据性别渲染不同的字体颜色
     * @param gender    性别 男1 女2
     */
    public void setGenderTextColor(int gender) {
        // Only 1 gets the male colours; 2, 0 or any other value highlights the female button.
        if(gender == 1) {
            rbMale.setTextColor(Color.parseColor("#5691ff"));
            rbFemale.setTextColor(Color.parseColor("#cccccc"));
        } else {
            rbFemale.setTextColor(Color.parseColor("#fb678f"));
            rbMale.setTextColor(Color.parseColor("#cccccc"));
        }
    }

    /**
     * 获取 age
     *
     * @return age
     */
    public String getAge() {
        // Returns the raw field text, which may be empty; the checks in `modifyUserInfo` and
        // `checkInfoIsIllegal` handle that.
        return etAge.getText().toString();
    }

    /**
     * 获取 gender
     *
     * @return gender
     */
    public int getGender() {
        return gender;
    }


    private void handleAvatar(){
        // Prefers the local cropped file at the avatar path. When that file does not exist it
        // falls back to the stored remote URL.
        File avatar = new File(LoginController.getAvatarLocalPath());
        if (avatar.exists()){
            ImageManager.loadFile(getActivity(), avatar, ivAvatar);
        }else {
            ImageManager.load(getActivity(),LoginController.getAvatar(),ivAvatar);
        }
    }

    /**
     * 上传头像
     */
    private void uploadAvatar(final String filePath) {

        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // Requests an upload configuration for one file; `handleUploadAvatar` uses only the first
        // returned slot. A failed config request is ignored, with no message to the user.
        params.put("type", "1");
        params.put("fileCount", "1");

        BizRequest.getInstance().getUploadConfig(params, new RequestListener<BaseModel<UploadConfigModel>>() {

            @Override
            public void onResponse(BaseModel<UploadConfigModel> model) {
                handleUploadAvatar(model,filePath);
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    /**
     * 处理上传头像
     */
    private void handleUploadAvatar(BaseModel<UploadConfigModel> model,final String filePath) {
        // Each missing piece — the response, its data, the local path or any upload slot — ends
        // the upload silently.
        if (model == null){
            return;
        }

        if (model.data == null){
            return;
        }

        if (TextUtils.isEmpty(filePath)){
            return;
        }

        List<UploadFilePathModel> files = model.data.files;
        if (files == null || files.isEmpty()) {
            return;
        }

        final UploadFilePathModel uploadFilePathModel = files.get(0);

        CloudUploadManager cloudUploadManager = new CloudUploadManager(uploadFilePathModel,filePath);
        cloudUploadManager.processUploadLogic();

        cloudUploadManager.setListener(new CloudUploadListener() {
            @Override
            public void onUploadBegin() {

            }

            @Override
            public void onUploadSuccess() {
                // After the cloud upload, the slot builds the file's URL, and only `imageUrl` is
                // sent to the profile endpoint.
                final String imageUrl = uploadFilePathModel.buildUrl();

                Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();

                map.put("imageUrl", imageUrl);

                BizRequest.getInstance().modifyUserInfo(map, new RequestListener<BaseModel<LoginModel>>() {
                    @Override
                    public void onResponse(BaseModel<LoginModel> model) {
                        if (model.isIllegal()) {
                            return;
                        }

                        if (model.data == null) {
                            return;
                        }
                        // Stores the server's `avatarUrl`. A later submit sends this as
                        // `imageUrl`, and the gender listener stops using placeholder drawables.
                        LoginController.setAvatar(model.data.avatarUrl);
                    }

                    @Override
                    public void onFailure(Throwable e) {

                    }
                });
            }

            @Override
            public void onUploadFailure() {

            }
        });


    }


    /**
     * 保存前检测 age gender
     *
     * @param age    年龄
     * @param gender 性别
     * @return false 合法，true 不合法
     */
    public boolean checkInfoIsIllegal(String age, int gender) {

        // Any gender of 0 or less means none was chosen. The toast explains why gender is needed,
        // and the method returns true.
        if (gender <= 0) {
            ToastManager.show(getActivity(), "我们将基于您的信息，计算运动中消耗的热量");
            return true;
        }

        // The length check rejects three or more characters before parsing, and the "." check
        // rejects decimals. For example, "120" fails here, and "7.5" fails on the dot.
        if (ObjectHelper.isIllegal(age) || age.length() > 2 || age.contains(".")) {
            ToastManager.show(getActivity(), "请输入1～99岁之间的年龄");
            return true;
        }

        // Only one- or two-character strings reach this parse. "0" becomes 0 and fails the range
        // check below, while "07" becomes 7 and passes.
        int ageInt = Integer.parseInt(age);

        if (ageInt < 1 || ageInt > 99) {
            ToastManager.show(getActivity(), "请输入1～99岁之间的年龄");
            return true;
        }
        // The return is reversed from the usual sense: false means the age and gender are
        // acceptable.
        return false;
    }

    public void setAvatar(int requestCode, int resultCode,
                          @Nullable Intent data) {
        if (cropManager != null){
            // Forwards the activity result to the crop manager. For a finished crop, that ends in
            // `onCropFile`, which reloads and uploads the avatar.
            cropManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public EditText getEtUserName() {
        return etUserName;
    }

    /**
     * 完善个人信息提交
     */
    private void modifyUserInfo() {
        final String age = getAge();
        // The gender int is sent as text, for example "2" for female.
        final String gender = String.valueOf(getGender());

        // 对 age userName 做校验
        if (TextUtils.isEmpty(tvName.getText()) || String.valueOf(tvName.getText()).trim().length() == 0) {
            ToastManager.show(getContext(), "昵称不可以为空");
            return;
        }
        if (TextUtils.isEmpty(age)) {
            ToastManager.show(getContext(), "年龄不可以为空");
            return;
        }
        // Gender is passed as the int here because the checker compares it numerically.
        if (checkInfoIsIllegal(age, getGender())) {
            return;
        }

        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("age", age);
        params.put("gender", gender);
        // This is the URL from the last successful avatar update, or the previously stored avatar
        // if no upload has finished.
        params.put("imageUrl", LoginController.getAvatar());
        if (etUserName.getText() != null) {
            params.put("userName", String.valueOf(etUserName.getText()));
        } else {
            params.put("userName", String.valueOf(tvName.getText()));
        }

        // Analytics run only when `LoginController` reports that profile setup is still needed.
        // Errors from JSON building or the SDK are printed and ignored, so the submit still goes
        // ahead.
        if (LoginController.isNeedUserInfoSetting()){
            GIOManager.track("client_register_succeeded");
            String tvChannel = BizCache.getInstance().getTvChannel();
            AliLogManager.loge(TAG, "tvChannel " + tvChannel);
            if (!TextUtils.isEmpty(tvChannel)){
                try {
                    GrowingIO growingIO = GrowingIO.getInstance();
                    final JSONObject attributes = new JSONObject();
                    attributes.put("advertisingChannel",tvChannel);
                    growingIO.setPeopleVariable(attributes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Set before the request starts, so taps made while it is in flight are dropped; both
        // callbacks clear it.
        isRequesting = true;
        BizRequest.getInstance().modifyUserInfo(params, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                isRequesting = false;
                // A rejected response shows the server's `userHint` and leaves the stored profile
                // unchanged.
                if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data)) {
                    ToastManager.show(getActivity(), model.userHint);
                    return;
                }

                LoginController.setAge(model.data.age);
                LoginController.setGender(model.data.gender);
                LoginController.setUserName(model.data.getUserName());
                // Default body values follow the fragment's own `gender` field, not the server
                // reply: 1 gives 175 and 70, and anything else keeps 160 and 45.
                float defaultHeight = 160.0f;
                float defaultWeight = 45.0f;
                if (getGender() == 1) {
                    defaultHeight = 175.0f;
                    defaultWeight = 70.0f;
                }
                LoginController.setHeight(defaultHeight);
                LoginController.setWeight(defaultWeight);
                // Coach details are stored only when both the coach and its portrait are present,
                // since the portrait URL is read from it.
                if (model.data.vipCoach != null && model.data.vipCoach.portraitImage != null) {
                    LoginController.setVipCoachName(model.data.vipCoach.coachName);
                    LoginController.setCoachImageUrl(model.data.vipCoach.portraitImage.url);
                }
                // Control passes to `LoginController.processVerify`, which decides what follows
                // the saved profile.
                LoginController.processVerify(getActivity());
            }

            @Override
            public void onFailure(Throwable e) {
                isRequesting = false;
                // Clears the flag so the user can retry, and shows the exception's text in an
                // alert.
                AlertManager.show(getContext(), e.toString(), null);
            }
        });
    }

    /**
     * 隐藏 etUserName
     * */
    public void hideEtUserName(){
        // Focus is cleared before the editor is hidden. The edited text is then copied into the
        // label that submit validation reads.
        etUserName.clearFocus();
        etUserName.setVisibility(View.GONE);
        llUserName.setVisibility(View.VISIBLE);

        tvName.setText(etUserName.getText());
    }

    /**
     * An empty age field uses 14 sp and the default typeface. Any text uses 24 sp and the custom
     * DIN font loaded in `initView`.
     */
    TextWatcher ageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Going from "5" to "" sets `noText`; typing "3" next takes the else branch once,
            // restores 24 sp and the custom font, and clears the flag.
            if (s.length() == 0) {
                noText = true;
                etAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);  //删除的时候，设置字体大小为14sp
                etAge.setTypeface(Typeface.DEFAULT);                    //删除的时候，设置字体类型为常规字体
            } else if (noText) {
                noText = false;
                etAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);//重新设置字体大小
                etAge.setTypeface(typeface);                           //重新设置字体类型
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change and re-applies the size and font for the current length. The
            // empty case resets only the size, because `onTextChanged` already reset the typeface.
            if (s.length() > 0) {
                etAge.setTypeface(typeface);                                //自定义的字体
                etAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            } else if (s.length() == 0) {
                etAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }
    };

    /**
     * 根据 Robust 配置设置提交按钮文字
     */
    private void handleNextProcess(final TextView textView) {
        // Only first-time logins fetch the Robust configuration. A fast-activation flag gives
        // "下一步", while no flag, a fetch failure or a returning user gives "保存".
        if (LoginController.isFirstTimeLogin()) {
            Robust.getInstance().getRobustDataImmediate(new Robust.GetRobustDataImmediateCallback() {
                @Override
                public void onSuccess() {
                    hideLoading();
                    boolean canRapidActivation = RobustParser.getInstance().canRapidActivation();
                    AliLogManager.loge(TAG, "getRobustDataImmediate onSuccess canRapidActivation : " + canRapidActivation);
                    textView.setText(canRapidActivation ? "下一步" : "保存");
                }

                @Override
                public void onFailure() {
                    hideLoading();
                    AliLogManager.loge(TAG, "getRobustDataImmediate onFailure");
                    textView.setText("保存");
                }
            });
        } else {
            hideLoading();
            textView.setText("保存");
        }
    }

    private void showLoading() {
        // Does nothing once the activity is gone or finishing, or if the layout has no loading
        // view.
        if (getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if (rlLoading == null){
            return;
        }
        if (rlLoading.getVisibility() != View.VISIBLE){
            rlLoading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        // Uses the same guards as `showLoading`, so a late Robust callback after the activity
        // closes does not touch the view.
        if (getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if (rlLoading == null){
            return;
        }
        if (rlLoading.getVisibility() == View.VISIBLE){
            rlLoading.setVisibility(View.GONE);
        }
    }
}

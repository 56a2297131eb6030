/*
 * Shows a bottom dialog for naming a new dance menu, attaching tags and toggling it private, then
 * creates the menu through BizRequest. The name field's watcher keeps the remaining-character
 * counter and the Complete button's state in step with the text. Tags come back from
 * YSJDChooseTagActivity through onActivityResult into a list shared with the tag adapter, and
 * showTagInfo switches between the add-tag prompt and the tag strip. On a successful create, the
 * dialog either chains a second request adding mCourseId to the new menu, or notifies the listener
 * or opens the menu detail page. The setters are meant to be called before the view is built,
 * since content is read in initView.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDShowMenuTagAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.DanceMenuTagModel;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDChooseTagActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.biz.course.model.CreateDanceModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Map;

public class YSJDUserCreateMenuDialog extends AnimDialogFragment {
    private InputMethodManager imm;

    private TextView tvMenuNameCount;
    private EditText etMenuName;
    private TextView tvCancel;
    private TextView tvComplete;
    private ImageView ivDeleteMenuName;
    private TextView tvAddTag;
    private RecyclerView rvTags;
    private TextView tvSetPrivate;

    /**
     * Set before the create request and cleared in both of its callbacks, so a second Complete tap
     * while a request is in flight does nothing.
     */
    private boolean isDaneMenuCreateing;
    /**
     * Read only when the create response arrives; when true, the dialog stays open until the
     * course is also added to the new menu.
     */
    private boolean isNeedAddDanceToMenu;
    /**
     * Starts false, so a new menu begins public until the private toggle is tapped.
     */
    private boolean mIsCurDanceMenuPrivate;
    private String content;
    /**
     * Sent as courseId only on the add-to-menu path, so it matters only when isNeedAddDanceToMenu
     * is true.
     */
    private int mCourseId;

    /**
     * The same list instance is handed to the adapter, so it must be changed in place rather than
     * reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<DanceMenuTagModel> mTagsList;
    private YSJDShowMenuTagAdapter mMenuTagAdapter;

    private OnCreateMenuListener mListener;

    /**
     * Matched in onActivityResult to recognise the tag chooser's result.
     */
    private static final int REQUEST_CODE_SET_DANCE_MENU_TAG = 111;

    @Override
    protected int getRootLayout() {
        return R.layout.layout_user_build_menu_dialog;
    }

    @Override
    protected void initView(View rootView) {
        tvCancel = rootView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dismissAllowingStateLoss();
            }
        });

        tvMenuNameCount = rootView.findViewById(R.id.tv_menu_count_count);
        tvComplete = rootView.findViewById(R.id.tv_complete);
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The double-click guard is keyed by the view id, so taps on different buttons do
                // not block each other.
                if (DisplayUtils.isFastDoubleClickNew(tvComplete.getId())) return;
                createDanceMenu();
            }
        });

        etMenuName = rootView.findViewById(R.id.et_menu_name);
        // The watcher is attached before the initial text is set, so it computes the counter and
        // button state for a prefilled name; a null content leaves the field empty and the button
        // disabled.
        etMenuName.addTextChangedListener(watcher);
        etMenuName.setText(content);

        // Focus is taken and the keyboard requested only while the fragment is attached to an
        // activity.
        if (getActivity() != null) {
            imm = (InputMethodManager) etMenuName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            etMenuName.setFocusable(true);
            etMenuName.requestFocus();
            etMenuName.setFocusableInTouchMode(true);
            showSoftInput();
        }

        ivDeleteMenuName = rootView.findViewById(R.id.iv_delete_menu_name);
        ivDeleteMenuName.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(ivDeleteMenuName.getId())) return;
                if (etMenuName != null) {
                    etMenuName.setText("");
                }
            }
        });

        tvAddTag = rootView.findViewById(R.id.tv_menu_add_tag);
        tvAddTag.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            if (DisplayUtils.isFastDoubleClickNew(tvAddTag.getId())) return;
            startChooseTagPage();
        });

        rvTags = rootView.findViewById(R.id.rv_menu_tags);

        tvSetPrivate = rootView.findViewById(R.id.tv_menu_set_private);
        tvSetPrivate.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            if (DisplayUtils.isFastDoubleClickNew(tvSetPrivate.getId())) return;
            // The flag is flipped first so the icon and the later create request both see the new
            // value.
            mIsCurDanceMenuPrivate = !mIsCurDanceMenuPrivate;
            changeDanceMenuStatus(mIsCurDanceMenuPrivate);
        });
        // Draws the initial unchecked icon, since tvSetPrivate is assigned just above and the flag
        // starts false.
        changeDanceMenuStatus(mIsCurDanceMenuPrivate);

        mTagsList = new ArrayList<>();
        mMenuTagAdapter = new YSJDShowMenuTagAdapter(getActivity(), mTagsList);
        // Tapping any shown tag reopens the chooser with the current selection preloaded.
        mMenuTagAdapter.setOnItemClick(position -> {
            if (mTagsList != null && !mTagsList.isEmpty()) {
                startChooseTagPage();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Tags are laid out as a single horizontal strip.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvTags.setLayoutManager(linearLayoutManager);
        rvTags.setAdapter(mMenuTagAdapter);

        // The tag list is still empty here, so this shows the add-tag prompt and hides the strip.
        showTagInfo();
    }

    private void createDanceMenu() {
        if (isDaneMenuCreateing) return;

        isDaneMenuCreateing = true;

        Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
        if (etMenuName != null) {
            // The name is sent as typed, including any leading or trailing spaces.
            fields.put("danceMenuName", etMenuName.getText().toString());
        }

        String tagIds = "";
        // Builds a comma-separated id list, for example labels 3, 8 and 12 give "3,8,12"; with no
        // tags the label field is sent as an empty string.
        if (mTagsList != null && !mTagsList.isEmpty()) {
            for (DanceMenuTagModel danceMenuTagModel : mTagsList) {
                if (TextUtils.isEmpty(tagIds)) {
                    tagIds += danceMenuTagModel.labelId;
                } else {
                    tagIds += ("," + danceMenuTagModel.labelId);
                }
            }
        }
        fields.put("label", tagIds);
        // Since 1 ^ 1 is 0, the field is "0" when the private toggle is on and "1" otherwise.
        fields.put("hidden", String.valueOf(mIsCurDanceMenuPrivate ? 1 ^ 1 : 1));

        BizRequest.getInstance().createDanceMenu(fields, new RequestListener<BaseModel<DanceMenuModel>>() {
            @Override
            public void onResponse(BaseModel<DanceMenuModel> result) {
                // The guard is cleared before validating the result, so a rejected response still
                // lets the user tap Complete again.
                isDaneMenuCreateing = false;

                // An invalid result or missing data returns silently, with no toast and without
                // closing the dialog.
                if (ObjectHelper.isIllegal(result) || result.isIllegal() ||
                        ObjectHelper.isIllegal(result.data)) {
                    return;
                }

                if (isNeedAddDanceToMenu) {
                    // The dialog is closed only after this second request succeeds.
                    addDanceToMenu(result.data.danceMenuId);
                } else {
                    // A listener, when set, takes the place of opening the new menu's detail page;
                    // it is not called on the add-to-menu path.
                    if (mListener != null) {
                        mListener.onCompleteClick();
                    } else {
                        YSJDCourseMenuDetailActivity.start(getContext(), result.data.danceMenuId);
                    }
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                isDaneMenuCreateing = false;
                ToastManager.show(BizApplication.getInstance(), "创建舞单失败");
            }
        });
    }

    /**
     * Adds the course held in mCourseId to the menu just created, shows a toast with the outcome,
     * and closes the dialog only on success.
     */
    private void addDanceToMenu(int danceMenuId) {
        Map<String, String> fields = BizCommonFieldMap.buildCommonFieldMap();
        fields.put("courseId", String.valueOf(mCourseId));
        fields.put("danceMenuId", String.valueOf(danceMenuId));

        BizRequest.getInstance().createDanceToMenu(fields, new RequestListener<BaseModel<CreateDanceModel>>() {
            @Override
            public void onResponse(BaseModel<CreateDanceModel> result) {
                if (ObjectHelper.isIllegal(result) || ObjectHelper.isIllegal(result.data)) {
                    // When data is missing, the server's userHint is shown as the toast text.
                    ToastManager.show(BizApplication.getInstance(), result.userHint);
                    return;
                }

                ToastManager.show(BizApplication.getInstance(), "已成功加入舞单");
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Throwable error) {
                ToastManager.show(BizApplication.getInstance(), "加入舞单失败");
            }
        });
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is drawn gray while empty and black once anything is typed.
            if (s.length() == 0) {
                etMenuName.setTextColor(Color.parseColor("#999999"));
            } else {
                etMenuName.setTextColor(Color.parseColor("#000000"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field disables Complete, greys its text and shows the full allowance of 22
            // in the counter.
            if (s.length() == 0) { // 为空
                tvComplete.setClickable(false);
                if (getActivity() != null) {
                    tvComplete.setTextColor(getActivity().getResources().getColor(R.color.gray_cccccc));
                }
                tvMenuNameCount.setText("22");
            } else {
                String textString = s.toString();
                // A name of only spaces still counts toward the counter but keeps Complete
                // disabled and grey.
                if (!TextUtils.isEmpty(textString) && textString.trim().length() != 0) {
                    tvComplete.setClickable(true);
                    if (getActivity() != null) {
                        tvComplete.setTextColor(getActivity().getResources().getColor(R.color.black));
                    }
                } else {
                    tvComplete.setClickable(false);
                    if (getActivity() != null) {
                        tvComplete.setTextColor(getActivity().getResources().getColor(R.color.gray_cccccc));
                    }
                }
                // Shows the characters left from 22, for example a 5-character name gives "17";
                // nothing here stops it going negative.
                tvMenuNameCount.setText(String.valueOf(22 - s.length()));
            }
        }
    };

    /**
     * Asks for the keyboard on the name field; the request is posted to the view with a 100 ms
     * delay instead of running inside initView.
     */
    public void showSoftInput() {
        if (imm != null && etMenuName != null) {
            etMenuName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(etMenuName, 0);
                }
            }, 100);
        }
    }

    public void setCourseId(int courseId) {
        this.mCourseId = courseId;
    }

    /**
     * Must be set before Complete is tapped, since the create callback reads it when the response
     * arrives.
     */
    public void isNeedAddDanceToMenu(boolean isNeedAddDanceToMenu) {
        this.isNeedAddDanceToMenu = isNeedAddDanceToMenu;
    }

    /**
     * Only has an effect if called before initView, which copies it into the name field.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void setOnCreateMenuListener(OnCreateMenuListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns early when detached or before the view exists, so calling it before initView is
     * harmless.
     */
    private void changeDanceMenuStatus(boolean isPrivate) {
        if (getActivity() == null || tvSetPrivate == null) return;

        Drawable drawable;
        if (isPrivate) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_dance_menu_private_checked, null);
        } else {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.put_pattern_check_unclick, null);
        }
        tvSetPrivate.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Shows either the add-tag prompt or the tag strip, never both, and changes visibility only
     * when it differs so the tracking calls fire on real changes.
     */
    private void showTagInfo() {
        if (getActivity() == null || tvAddTag == null || rvTags == null ||
                mMenuTagAdapter == null) {
            return;
        }

        if (mTagsList == null || mTagsList.isEmpty()) {
            if (tvAddTag.getVisibility() != View.VISIBLE) {
                tvAddTag.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility((View) tvAddTag, View.VISIBLE);
            }
            if (rvTags.getVisibility() == View.VISIBLE) {
                rvTags.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility((View) rvTags, View.GONE);
            }
        } else {
            if (tvAddTag.getVisibility() == View.VISIBLE) {
                tvAddTag.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility((View) tvAddTag, View.GONE);
            }
            if (rvTags.getVisibility() != View.VISIBLE) {
                rvTags.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility((View) rvTags, View.VISIBLE);
            }
            // The adapter is refreshed only when there are tags, because the strip is hidden
            // otherwise.
            mMenuTagAdapter.notifyDataSetChanged();
        }
    }

    private void startChooseTagPage() {
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), YSJDChooseTagActivity.class);
        if (mTagsList != null && !mTagsList.isEmpty()) {
            // The current tags are passed as a Serializable extra under the same key the result is
            // read from, so the chooser can start with them selected.
            intent.putExtra("dance_menu_choosed_tag", mTagsList);
        }
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_SET_DANCE_MENU_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_SET_DANCE_MENU_TAG) {
                ArrayList<DanceMenuTagModel> tags = (ArrayList<DanceMenuTagModel>) data.getSerializableExtra("dance_menu_choosed_tag");
                // A missing extra leaves the current tags untouched, while an empty list clears
                // them.
                if (mTagsList == null || tags == null) return;

                // Cleared and refilled in place to keep the adapter's reference valid.
                mTagsList.clear();
                if (!tags.isEmpty()) {
                    mTagsList.addAll(tags);
                }
                showTagInfo();
            }
        }
    }

    /**
     * Lets the caller take over what happens after a plain create, instead of opening the detail
     * page.
     */
    public interface OnCreateMenuListener {
        void onCompleteClick();
    }
}

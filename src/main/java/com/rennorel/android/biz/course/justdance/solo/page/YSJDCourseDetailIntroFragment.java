/*
 * Renders the intro tab of a dance course detail: difficulty, name, duration, calories, play
 * count, like and collect counts, uploader, and either a ranking list or an offline notice chosen
 * by the course's danceStatus. The model arrives through newInstance arguments, read in initData,
 * or later through setData, and both paths go through showContent, which draws nothing until
 * initView has bound the views and the host activity is alive. Liking, collecting, adding to a
 * menu and creating a PK room each send a BizRequest and block repeat taps with a flag or by
 * disabling the view until the callback runs. EventBus events are received only between
 * onViewCreated and onDestroyView.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDRankItemAdapter;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDAddDanceDialog;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDUserCreateMenuDialog;
import com.rennorel.android.biz.course.model.BillboardItemModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceDetailModel;
import com.rennorel.android.biz.course.model.DanceMenuListModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.me.UserPersonalPageActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class YSJDCourseDetailIntroFragment extends BaseFragment {

    private static final String TAG = "YSJDCourseDetailIntroFragment";

    /**
     * View references bound in initView; they stay null until then, which is why showContent tests
     * ivPkDance before touching any of them.
     */
    private TextView tvDifficulty, tvName, tvTime, tvKcal, tvNum, tvRankNum, tvRankName, tvRankScore, tvOfflineTip;
    private RelativeLayout rlItemUserRank, rlLike, rlCollect;
    private ImageView tvRankImage, ivOfflineImage, ivLikeStatus, ivCollectStatus, ivPkDance;
    private RelativeLayout rlOffline;
    private RelativeLayout rlLikeAndCollect;
    private LinearLayout llRankUser, llRankList;
    private TextView tvLikeCount, tvCollectCount, tvAddMenuTip;
    private RecyclerView  rlItemList;
    private ImageView ivAddDance;
    private View dividerWeight, dividerWeightUser;
    private RelativeLayout rlUploader;
    private RoundedImageView rivUploaderAvatar;
    private TextView tvUploaderName;

    /**
     * Last model accepted by initData or setData; the uploader click handler reads it on each tap,
     * so it always reflects the most recent data.
     */
    private DanceDetailModel mDanceDetailModel;
    private int mDanceMenuId;
    //当前课程id
    private int mCourseId;

    /**
     * Sent as the danceMenuType parameter when fetchMenuList asks for the user's menus.
     */
    private static final int MENU_TYPE_USER_CREAT = 2;

    /**
     * All three stay -1 until showContent copies real values from the model; the like and collect
     * click handlers treat -1 as "no data yet" and ignore taps.
     */
    private int danceStatus = -1;
    private int likeStatus = -1;
    private int collectStatus = -1;

    /**
     * Loaded once in initView and appended to the rank name by installUserRank when the user has
     * dancePrivilege; the padding is 4dp converted to pixels.
     */
    private Drawable vipDrawable;
    private int vipDrawablePadding;
    private static final String KEY_DANCE_DETAIL_MODEL = "danceDetailModel";

    /**
     * Set when an add-to-menu request starts and cleared in both fetchMenuList callbacks, so a
     * second tap during the request is dropped.
     */
    private boolean isAddDanceing;

    private static final String ENTRANCE = "entrance";
    private int entrance;

    /**
     * Course last rendered by showContent; the add button does nothing while it is null, and both
     * menu dialogs take their course id from it.
     */
    private CourseModel course;

    private NestedScrollView nsvCourseDetail;

    private static final String KEY_IS_INIT = "isInit";

    /**
     * Packs the model as a Serializable and the entrance code into the arguments bundle, so both
     * survive fragment recreation and are read back by initData and setData.
     */
    public static YSJDCourseDetailIntroFragment newInstance(DanceDetailModel danceDetailModel,int entrance) {
        YSJDCourseDetailIntroFragment ysjdCourseDetailIntroFragment = new YSJDCourseDetailIntroFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DANCE_DETAIL_MODEL, danceDetailModel);
        bundle.putInt(ENTRANCE, entrance);
        ysjdCourseDetailIntroFragment.setArguments(bundle);
        return ysjdCourseDetailIntroFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so onEvent can only run while the
        // view hierarchy used by the dialogs exists.
        EventBusManager.register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusManager.unregister(this);
    }

    @Override
    public void initView(@NonNull View root, @Nullable Bundle savedInstanceState) {
        tvDifficulty = root.findViewById(R.id.tv_course_detail_difficulty);
        tvName = root.findViewById(R.id.tv_course_detail_name);
        tvTime = root.findViewById(R.id.tv_course_detail_time);
        tvKcal = root.findViewById(R.id.tv_course_detail_kcal);
        tvNum = root.findViewById(R.id.tv_course_people_num);
        rlItemList = root.findViewById(R.id.rv_ysjd_item_list);
        rlItemUserRank = root.findViewById(R.id.user_rank);
        llRankUser = root.findViewById(R.id.ll_item_rank_user);
        tvRankNum = root.findViewById(R.id.tv_item_rank_num);
        tvRankName = root.findViewById(R.id.tv_item_rank_name);
        tvRankScore = root.findViewById(R.id.tv_item_rank_score);
        tvRankImage = root.findViewById(R.id.iv_item_rank_img);
        dividerWeightUser = root.findViewById(R.id.v_edit_divider_weight_user);
        dividerWeight = root.findViewById(R.id.v_edit_divider_weight);
        ivOfflineImage = root.findViewById(R.id.iv_offline_image);
        tvOfflineTip = root.findViewById(R.id.tv_offline_tip);
        rlOffline = root.findViewById(R.id.rl_offline);
        llRankList = root.findViewById(R.id.ll_rank_list);
        nsvCourseDetail = root.findViewById(R.id.nsv_ysjd_course_detail);

        ivPkDance = root.findViewById(R.id.iv_pk_dance);
        // Tap path for the PK button: drops fast repeat taps, then requires a positive course id
        // before asking the server for a room.
        ivPkDance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DisplayUtils.isFastDoubleClickNew(ivPkDance.getId())) {
                    return;
                }
                if (mCourseId <= 0) {
                    return;
                }
                createRoom(mCourseId);
            }
        });

        // One font asset is loaded each time the view is built and shared by the four numeric text
        // views below.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "DIN_Alternate_Bold.ttf");
        tvRankNum.setTypeface(typeface);
        tvKcal.setTypeface(typeface);
        tvRankScore.setTypeface(typeface);
        tvTime.setTypeface(typeface);

        rlLikeAndCollect = root.findViewById(R.id.rl_course_detail_like_collect);
        rlLike = root.findViewById(R.id.rl_course_detail_like);
        rlCollect = root.findViewById(R.id.rl_course_detail_collect);
        ivLikeStatus = root.findViewById(R.id.iv_course_detail_like_status);
        ivCollectStatus = root.findViewById(R.id.iv_course_detail_collect_status);
        tvLikeCount = root.findViewById(R.id.tv_course_detail_like_count);
        tvCollectCount = root.findViewById(R.id.tv_course_detail_collect_count);
        // Taps before showContent has run leave likeStatus at -1 and are ignored; the same rule
        // holds for collect with collectStatus.
        rlLike.setOnClickListener(v -> {
            if (likeStatus != -1) {
                updateUserLike();
            }
        });
        rlCollect.setOnClickListener(v -> {
            if (collectStatus != -1) {
                updateUserCollect();
            }
        });

        //----------添加-----------
        ivAddDance = root.findViewById(R.id.iv_add_dance);
        ivAddDance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DisplayUtils.isFastDoubleClickNew(ivAddDance.getId())) {
                    return;
                }
                if (course == null) {
                    return;
                }
                if (isAddDanceing) {
                    return;
                }
                // Saving this flag makes every later showAddDanceTip call take its else branch and
                // hide the tip.
                SPManager.getInstance().putBoolean(getContext(), "ysjd_course_detail_add_menu_tip", true);
                isAddDanceing = true;
                fetchMenuList();
            }
        });
        tvAddMenuTip = root.findViewById(R.id.add_menu_tip);

        rlUploader = root.findViewById(R.id.rl_course_detail_uploader);
        rivUploaderAvatar = root.findViewById(R.id.riv_uploader_avatar);
        tvUploaderName = root.findViewById(R.id.tv_uploader_name);
        // Does nothing when any link of model, course or uploader is missing or the uploader is
        // official; otherwise opens the uploader's page only for a positive user id.
        rlUploader.setOnClickListener(v -> {
            if (ObjectHelper.isIllegal(mDanceDetailModel) || ObjectHelper.isIllegal(mDanceDetailModel.danceCourse)
                    || ObjectHelper.isIllegal(mDanceDetailModel.danceCourse.uploader) || mDanceDetailModel.danceCourse.uploader.official) {
                return ;
            }
            if(mDanceDetailModel.danceCourse.uploader.userId > 0){
                UserPersonalPageActivity.start(getContext(),mDanceDetailModel.danceCourse.uploader.userId);
            }
        });

        vipDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.icon_ysjd_vip_small_logo, null);
        vipDrawablePadding = DisplayUtils.dp2px(getActivity(), 4);
        // Entrance must be read before showContent because it decides whether the PK button is
        // visible.
        entrance = getArguments() != null? getArguments().getInt(ENTRANCE) : 0;
        // Renders immediately when a model is already stored; when mDanceDetailModel is still
        // null, showContent returns at its first check and a later setData draws the page.
        showContent(mDanceDetailModel);
    }

    @Override
    public void initData() {
        // The menu id comes from the host activity's intent and defaults to 0 when absent.
        mDanceMenuId = getActivity().getIntent().getIntExtra("danceMenuId", 0);
        mDanceDetailModel = (DanceDetailModel) getArguments().getSerializable(KEY_DANCE_DETAIL_MODEL);
        if (mDanceDetailModel != null && mDanceDetailModel.danceCourse != null) {
            mCourseId = mDanceDetailModel.danceCourse.courseId;
        }
    }

    /**
     * Public refresh entry: an illegal model is logged and ignored, keeping the previous one; a
     * valid model replaces the stored one, updates mCourseId and redraws.
     */
    public void setData(DanceDetailModel danceDetailModel){
        AliLogManager.loge(TAG, "setData()-> DanceDetailModel == null : " + (danceDetailModel == null));
        entrance = getArguments() != null? getArguments().getInt(ENTRANCE) : 0;
        if(!ObjectHelper.isIllegal(danceDetailModel)) {
            this.mDanceDetailModel = danceDetailModel;
            if (danceDetailModel.danceCourse != null) {
                mCourseId = danceDetailModel.danceCourse.courseId;
            }
            showContent(danceDetailModel);
        }
    }

    /**
     * Draws the whole page from one model and resets the like, collect and dance statuses from it,
     * so calling it again after setData fully refreshes the state the click handlers rely on.
     */
    public void showContent(DanceDetailModel data) {
        if(ObjectHelper.isIllegal(data)) {
            return ;
        }
        // Before initView the views are unbound; setData then only stores the model, and the call
        // at the end of initView renders it.
        if (ivPkDance == null) {
            //视图尚未初始化
            return;
        }
        // Skips drawing when the activity is gone or closing, since image loading and resource
        // lookups below need a live activity.
        if (ObjectHelper.isIllegal(getActivity()) || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        AliLogManager.loge(TAG, "danceCourse == " + data.danceCourse + " data.likeCount == " + data.likeCount);
        if (data == null || data.danceCourse == null) {
            return;
        }
        course = data.danceCourse;
        // The PK button appears only when the course allows PK and entrance is not 5; for example
        // pkDance true with entrance 5 hides it.
        if (data.danceCourse.pkDance && entrance != 5) {
            ivPkDance.setVisibility(View.VISIBLE);
        } else {
            ivPkDance.setVisibility(View.GONE);
        }
        // Runs before the status branches below set ivAddDance visibility, so the visibility it
        // checks is the one left by the layout or by the previous showContent call.
        showAddDanceTip();
        tvDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(data.danceCourse.difficulty));
        tvName.setText(String.valueOf(data.danceCourse.courseName));
        tvTime.setText(DateHelper.transform(data.danceCourse.danceDuration));
        // Calories are rounded up to a whole number, e.g. 12.3 is shown as 13.
        tvKcal.setText(String.valueOf((int) Math.ceil(data.danceCourse.consumedCalories)));
        tvNum.setText(String.format("%s次跳过", CommonFactory.getConvertTenThousandNumber(data.danceCourse.completeNumber)));
        // The server's like and collect statuses overwrite any local toggles made since the last
        // render; 1 means active and any other value is drawn as inactive.
        danceStatus = data.danceCourse.danceStatus;
        likeStatus = data.likeStatus;
        collectStatus = data.collectStatus;
        if (likeStatus == 1) {
            ivLikeStatus.setImageResource(R.drawable.icon_course_detail_like_selected);
            tvLikeCount.setTextColor(getResources().getColor(R.color.red_ff2b59));
        } else {
            ivLikeStatus.setImageResource(R.drawable.icon_course_detail_like);
            tvLikeCount.setTextColor(getResources().getColor(R.color.black));
        }
        if (collectStatus == 1) {
            ivCollectStatus.setImageResource(R.drawable.icon_course_detail_collect_selected);
            tvCollectCount.setTextColor(getResources().getColor(R.color.red_ff2b59));
        } else {
            ivCollectStatus.setImageResource(R.drawable.icon_course_detail_collect);
            tvCollectCount.setTextColor(getResources().getColor(R.color.black));
        }
        tvLikeCount.setText(String.valueOf(data.likeCount));
        tvCollectCount.setText(String.valueOf(data.collectCount));
        if (!ObjectHelper.isIllegal(data.danceCourse.uploader)) {
            ImageManager.loadPlaceHolder(getActivity(), data.danceCourse.uploader.avatarUrl, rivUploaderAvatar, R.drawable.default_avater_male);
            // An empty user name leaves the name view's previous text in place rather than
            // clearing it.
            if (!TextUtils.isEmpty(data.danceCourse.uploader.getUserName())) {
                tvUploaderName.setText(data.danceCourse.uploader.getUserName());
            }
        }

        // With debug tools on and the dance-unlock switch set, danceStatus is forced to 1 after
        // the server value is read, so the ranking branch is always taken.
        if(DebugToolsManager.isOpenDebug(BizApplication.getInstance()) && DebugToolsManager.isDanceUnlock(BizApplication.getInstance())) {
            danceStatus = 1;
        }
        // Status 0 shows the offline image and tip and hides the ranking list, play count, add
        // button and like/collect row; values other than 0, 1 and 2 match no branch and leave
        // these views unchanged.
        if (danceStatus == 0) {
            llRankList.setVisibility(View.GONE);
            rlOffline.setVisibility(View.VISIBLE);
            tvNum.setVisibility(View.GONE);
            ivAddDance.setVisibility(View.GONE);
            if(data.offlineImage != null){
                ImageManager.load(this, CommonFactory.buildImageUrl(data.offlineImage), ivOfflineImage);
            }
            tvOfflineTip.setText(data.offlineTip);
            rlLikeAndCollect.setVisibility(View.GONE);
        } else if (danceStatus == 1) {
            rlOffline.setVisibility(View.GONE);
            llRankList.setVisibility(View.VISIBLE);
            tvNum.setVisibility(View.VISIBLE);
            ivAddDance.setVisibility(View.VISIBLE);
            installUserRank(data.userRank);
            YSJDRankItemAdapter adapter = new YSJDRankItemAdapter(getContext(), data.billboard);
            adapter.setUserNickListener(new YSJDRankItemAdapter.OnUserNickListener() {
                @Override
                public void onUserNickClick(int userId) {
                    jumpToUserPersonal(userId);
                }
            });
            rlItemList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rlItemList.setAdapter(adapter);
        } else if (danceStatus == 2) {

            rlOffline.setVisibility(View.GONE);
            llRankList.setVisibility(View.VISIBLE);
            tvNum.setVisibility(View.VISIBLE);
            ivAddDance.setVisibility(View.VISIBLE);

            installUserRank(data.userRank);
            YSJDRankItemAdapter adapter = new YSJDRankItemAdapter(getContext(), data.billboard);
            adapter.setUserNickListener(new YSJDRankItemAdapter.OnUserNickListener() {
                @Override
                public void onUserNickClick(int userId) {
                    jumpToUserPersonal(userId);
                }
            });
            rlItemList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rlItemList.setAdapter(adapter);
        }
    }


    /**
     * The tip can show only while the stored enter count is below 2, the add-tip flag is unset and
     * the add button is visible; within that case it becomes visible only when the count reads
     * exactly 1, and the count is then updated through updateKeyCount with a step of 1.
     */
    private void showAddDanceTip() {
        if (SPManager.getInstance().getInt(getContext(), "ysjd_course_detail_enter_count", 0) < 2
                && !SPManager.getInstance().getBoolean(getContext(), "ysjd_course_detail_add_menu_tip", false)
                && ivAddDance.getVisibility() == View.VISIBLE) {
            if (SPManager.getInstance().getInt(getContext(), "ysjd_course_detail_enter_count", 0) == 1) {
                tvAddMenuTip.setVisibility(View.VISIBLE);
            }
            SPManager.getInstance().updateKeyCount(getContext(), "ysjd_course_detail_enter_count", 1);
        } else {
            // Once the count reaches 2, the flag is saved, or the button is hidden, the tip is
            // always hidden.
            tvAddMenuTip.setVisibility(View.GONE);
        }
    }

    //获取歌单列表
    private void fetchMenuList() {
        Map<String, String> paramsMap = BizCommonFieldMap.buildCommonFieldMap();
        paramsMap.put("danceMenuType", String.valueOf(MENU_TYPE_USER_CREAT));
        // The flag is cleared first in both callbacks so a failed or empty response never locks
        // the add button; an illegal response then stops silently.
        BizRequest.getInstance().fetchDanceMenuList(paramsMap, new RequestListener<BaseModel<DanceMenuListModel>>() {
            @Override
            public void onResponse(BaseModel<DanceMenuListModel> data) {
                isAddDanceing = false;
                if (ObjectHelper.isIllegal(data) || ObjectHelper.isIllegal(data.data)) {
                    return;
                }
                // A null or empty menu list opens the create-menu dialog, which is told to add the
                // course after creating the menu; otherwise the existing menus are handed to the
                // add dialog.
                if (data.data.danceMenuList == null || data.data.danceMenuList.size() == 0) {
                    createDanceMenu();
                } else {
                    addDanceToMenu(data.data.danceMenuList);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                isAddDanceing = false;
            }
        });
    }

    /**
     * Both dialog methods read course.courseId, so they depend on showContent having stored a
     * course first.
     */
    private void createDanceMenu() {
        YSJDUserCreateMenuDialog dialog = new YSJDUserCreateMenuDialog();
        dialog.setCourseId(course.courseId);
        dialog.isNeedAddDanceToMenu(true);
        if (!dialog.isAdded()) {
            dialog.show(getFragmentManager(), YSJDUserCreateMenuDialog.class.getSimpleName());
        }
    }

    private void addDanceToMenu(List<DanceMenuModel> danceMenuModelList) {
        YSJDAddDanceDialog dialog = new YSJDAddDanceDialog();
        dialog.setCourseId(course.courseId);
        dialog.setDanceMenuList(danceMenuModelList);
        if (!dialog.isAdded()) {
            dialog.show(getFragmentManager(), YSJDAddDanceDialog.class.getSimpleName());
        }
    }

    /**
     * Sends the opposite of the current like status, e.g. likeStatus 0 sends "1"; the view is
     * disabled until either callback runs so only one request is in flight.
     */
    private void updateUserLike() {
        rlLike.setClickable(false);
        Map<String, String> paramsMap = BizCommonFieldMap.buildCommonFieldMap();
        paramsMap.put("danceCourseId", String.valueOf(mCourseId));
        if (likeStatus == 1) {
            paramsMap.put("userLikeStatus", "0");
        } else {
            paramsMap.put("userLikeStatus", "1");
        }
        BizRequest.getInstance().updateUserDanceLike(paramsMap, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> data) {
                // After the fragment is detached the response is dropped without touching the
                // views.
                if (!isAdded()) {
                    return;
                }
                // The local status flips only on success, and the count is adjusted from the text
                // on screen: a shown 12 becomes 13 on a like and 11 on an unlike.
                if (likeStatus == 1) {//原赞状态为true
                    likeStatus = 0;
                    ivLikeStatus.setImageResource(R.drawable.icon_course_detail_like);
                    tvLikeCount.setText(String.valueOf(Integer.parseInt((String) tvLikeCount.getText()) - 1));
                    tvLikeCount.setTextColor(getResources().getColor(R.color.black));
                } else {
                    likeStatus = 1;
                    ivLikeStatus.setImageResource(R.drawable.icon_course_detail_like_selected);
                    tvLikeCount.setText(String.valueOf(Integer.parseInt((String) tvLikeCount.getText()) + 1));
                    tvLikeCount.setTextColor(getResources().getColor(R.color.red_ff2b59));
                }
                rlLike.setClickable(true);
            }

            @Override
            public void onFailure(Throwable t) {
                rlLike.setClickable(true);
            }
        });
    }

    /**
     * Same toggle flow as updateUserLike for the collect status, but with a toast on each
     * successful change.
     */
    private void updateUserCollect() {
        rlCollect.setClickable(false);
        Map<String, String> paramsMap = BizCommonFieldMap.buildCommonFieldMap();
        paramsMap.put("danceCourseId", String.valueOf(mCourseId));
        if (collectStatus == 1) {
            paramsMap.put("userCollectStatus", "0");
        } else {
            paramsMap.put("userCollectStatus", "1");
        }
        BizRequest.getInstance().updateUserDanceCollect(paramsMap, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> data) {
                if (!isAdded()) {
                    return;
                }
                if (collectStatus == 1) {//原收藏状态为true
                    collectStatus = 0;
                    ivCollectStatus.setImageResource(R.drawable.icon_course_detail_collect);
                    tvCollectCount.setText(String.valueOf(Integer.parseInt((String) tvCollectCount.getText()) - 1));
                    tvCollectCount.setTextColor(getResources().getColor(R.color.black));
                    ToastManager.show(getContext(), getResources().getString(R.string.ysjd_course_detail_collect_toast_remove));
                } else {
                    collectStatus = 1;
                    ivCollectStatus.setImageResource(R.drawable.icon_course_detail_collect_selected);
                    tvCollectCount.setText(String.valueOf(Integer.parseInt((String) tvCollectCount.getText()) + 1));
                    tvCollectCount.setTextColor(getResources().getColor(R.color.red_ff2b59));
                    ToastManager.show(getContext(), getResources().getString(R.string.ysjd_course_detail_collect_toast_add));
                }
                rlCollect.setClickable(true);
            }

            @Override
            public void onFailure(Throwable t) {
                rlCollect.setClickable(true);
            }
        });
    }

    /**
     * 设置排行榜信息
     *
     * @param userRank
     */
    private void installUserRank(BillboardItemModel userRank) {
        // Without a context or a rank entry, only the user rank row is hidden; the dividers keep
        // whatever visibility they had.
        if (getContext() == null || userRank == null) {
            rlItemUserRank.setVisibility(View.GONE);
            return;
        }
        rlItemUserRank.setVisibility(View.VISIBLE);
        tvRankNum.setText(String.valueOf(userRank.rank));
        // The score is cast to int, dropping any fractional part, e.g. 98.7 is shown as 98.
        tvRankScore.setText(String.valueOf((int) userRank.score));
        tvRankName.setText(String.valueOf(userRank.userName));
        tvRankName.setTextColor(getResources().getColor(R.color.red_ff2b59));

        // The drawable is cleared in the else branch because the TextView is reused across renders
        // and would otherwise keep an old VIP icon.
        if (userRank.dancePrivilege && vipDrawable != null) {
            tvRankName.setCompoundDrawablesWithIntrinsicBounds(null, null, vipDrawable, null);
            tvRankName.setCompoundDrawablePadding(vipDrawablePadding);
        } else {
            tvRankName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // With a user rank row present, the user-specific divider replaces the plain one.
        dividerWeightUser.setVisibility(View.VISIBLE);
        dividerWeight.setVisibility(View.GONE);


        llRankUser.setOnClickListener(v -> jumpToUserPersonal(userRank.userId));

        //判断显示排名
        if (userRank.rank == 0) {
            tvRankNum.setBackgroundResource(0);
            tvRankNum.setTextColor(getResources().getColor(R.color.sup_color_gray3));
            tvRankNum.setTextSize(10);
            tvRankNum.setText("未上榜");
        } else if (userRank.rank <= 3 && userRank.rank >= 1) {
            tvRankNum.setBackgroundResource(R.drawable.item_rank_num_bg_black);
            tvRankNum.setTextColor(getResources().getColor(R.color.sup_color_white));
            tvRankNum.setTextSize(12);
        } else {
            tvRankNum.setBackgroundResource(0);
            tvRankNum.setTextColor(getResources().getColor(R.color.sup_color_gray3));
            tvRankNum.setTextSize(12);
        }

        // Uses the rank entry's own picture when it has a URL, otherwise falls back to the avatar
        // returned by LoginController.getAvatar().
        if (userRank.profilePicture != null && userRank.profilePicture.url != null) {
            LogHelper.i("UpDataAvatar", "userRank.profilePicture != null && userRank.profilePicture.url != null");
            ImageManager.load(this, CommonFactory.buildImageUrl(userRank.profilePicture), tvRankImage);
        } else {
            LogHelper.i("UpDataAvatar", "String avatar = LoginController.getAvatar();");
            String avatar = LoginController.getAvatar();
            ImageManager.load(this, avatar, tvRankImage);
        }
    }

    /**
     * Guards against overlapping room requests; every branch of both callbacks resets it.
     */
    private boolean isRequestingCreateRoom = false;

    private void createRoom(int courseId) {
        if (isRequestingCreateRoom) {
            return;
        }
        isRequestingCreateRoom = true;
        Map<String, String> paramsMap = BizCommonFieldMap.buildCommonFieldMap();
        if (courseId > 0) {
            paramsMap.put("courseId", String.valueOf(courseId));
        }
        // A current timestamp is sent with each room request.
        paramsMap.put("requestTS", String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().createRoom(paramsMap, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> data) {
                if (ObjectHelper.isIllegal(data)) {
                    isRequestingCreateRoom = false;
                    ToastManager.show(getContext(), "创建房间失败，请重试！");
                    return;
                }
                // A model that reports itself illegal shows the server's hint text instead of the
                // generic failure toast.
                if (data.isIllegal()) {
                    isRequestingCreateRoom = false;
                    ToastManager.show(getContext(), data.getHint());
                    return;
                }
                // Entering the battle needs the room and its user list, so any missing link ends
                // with the generic failure toast.
                if (ObjectHelper.isIllegal(data.data) || ObjectHelper.isIllegal(data.data.room)
                        || ObjectHelper.isIllegal(data.data.room.userList)) {
                    isRequestingCreateRoom = false;
                    ToastManager.show(getContext(), "创建房间失败，请重试！");
                    return;
                }
                // The room response and course id are passed to the online battle service, which
                // handles the move into the battle.
                YSLNCourseService.getInstance().enterOnlineBattle(getContext(), data.data, courseId, "", 1);
                isRequestingCreateRoom = false;

            }

            @Override
            public void onFailure(Throwable t) {
                isRequestingCreateRoom = false;
                LogHelper.i(TAG, "createRoom onFailure t : " + t.toString());
            }
        });
    }

    /**
     * A non-positive id shows a toast instead of opening a page, which covers both the rank row
     * and billboard nick taps.
     */
    private void jumpToUserPersonal(int userId){
        if(getContext() == null){
            return;
        }
        if(userId <= 0){
            ToastManager.show(getContext(),"用户已注销");
        }else {
            UserPersonalPageActivity.start(getContext(),userId);
        }
    }

    /**
     * Raised elsewhere to reopen the create-menu dialog from this fragment; registration happens
     * in onViewCreated and ends in onDestroyView.
     */
    @Subscribe
    public void onEvent(EventBusEvents.YSJDDeatilCreateMenu event) {
        createDanceMenu();
    }

    /**
     * Scrolls only when the scroll view is bound, visible and the activity is still alive;
     * otherwise the call does nothing.
     */
    public void scrollToTop(){
        if(nsvCourseDetail != null && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing() ){
            if(nsvCourseDetail.getVisibility() == View.VISIBLE) {
                nsvCourseDetail.smoothScrollTo(0, 0);
            }
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_course_detail_intro;
    }
}

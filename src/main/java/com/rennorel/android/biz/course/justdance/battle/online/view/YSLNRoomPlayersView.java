/*
 * Shows a four-seat room roster, with seat 0 for the owner and seats 1–3 for players. It keeps
 * parallel per-seat lists of avatars, status labels, offline labels, message labels, kick buttons
 * and unconnected markers, all built once in init. Each setPlayerInfo call walks the given users
 * by seat index. An empty seat gets a color block and an unconnected marker; an occupied seat gets
 * its avatar loaded and its status and latest message handed to helper methods. The users are then
 * kept in lastUserList, which the kick buttons read to report a seat's userId to the
 * OnKickOutListener. Message labels hide themselves through per-seat delayed runnables, and
 * onDetachedFromWindow clears and nulls every list and the color cache, after which setPlayerInfo
 * returns at once.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.UIHandler;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YSLNRoomPlayersView extends RelativeLayout {
    private static final String TAG = YSLNRoomPlayersView.class.getSimpleName();

    private Context mContext;
    /**
     * Every per-seat list is indexed by seat number 0–3, so one index picks matching views across
     * all lists; init adds them in owner, player1, player2, player3 order, and that order must be
     * kept.
     */
    private List<RoundedImageView> rivAvatarList;
    /**
     * Replaced wholesale at the end of each setPlayerInfo, so while its loop runs this still holds
     * the previous call's users; the kick buttons need at least four entries here.
     */
    private List<LoginModel> lastUserList;  //保存上一次的Users数据，用于判断颜色是否发生改变以及踢人
    /**
     * Records per seat whether the gray filter is on, so the status methods call grayImage or
     * clearColorFilter only when that state flips.
     */
    private List<Boolean> isAvatarGrayedList;  //一个用于判断头像是否已经设了滤镜
    private List<TextView> tvOfflineList;
    private List<TextView> tvReadyList;
    private List<TextView> tvMsgList;
    private List<Runnable> playerMsgRunnableList;   //用于消除玩家消息
    private List<ImageView> ivKickOutList; //用于踢出玩家（只有房主有的功能）
    private List<ImageView> ivUnconnectedList;  //用于表示该位置尚未连接

    /**
     * Keyed by the raw color string as received, so "FF0000" and "#FF0000" get separate entries;
     * one ColorDrawable instance is set on every seat that shows the same key.
     */
    private Map<String, ColorDrawable> colorDrawableMap;    //颜色值到ColorDrawable的缓存

    /**
     * Set through setOnKickOutListener; while it is null, kick taps report nothing.
     */
    private OnKickOutListener mOnKickOutListener;

    public YSLNRoomPlayersView(Context context) {
        this(context, null);
    }

    public YSLNRoomPlayersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YSLNRoomPlayersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All three constructors end here, so the inflated layout and all per-seat lists exist
        // before any public method can be called.
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        lastUserList = new ArrayList<>();

        // Inflating with this view as root attaches the layout's children to it, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_ysln_room_players,
                this);

        rivAvatarList = new ArrayList<>();
        isAvatarGrayedList = new ArrayList<>();
        tvOfflineList = new ArrayList<>();
        tvReadyList = new ArrayList<>();
        tvMsgList = new ArrayList<>();
        ivKickOutList = new ArrayList<>();
        ivUnconnectedList = new ArrayList<>();
        colorDrawableMap = new HashMap<>();
        playerMsgRunnableList = new ArrayList<>();

        RoundedImageView rivOwnerAvatar = findViewById(R.id.riv_ysln_room_owner_avatar);
        RoundedImageView rivPlayer1Avatar = findViewById(R.id.riv_ysln_player1_avatar);
        RoundedImageView rivPlayer2Avatar = findViewById(R.id.riv_ysln_player2_avatar);
        RoundedImageView rivPlayer3Avatar = findViewById(R.id.riv_ysln_player3_avatar);
        rivAvatarList.add(rivOwnerAvatar);
        rivAvatarList.add(rivPlayer1Avatar);
        rivAvatarList.add(rivPlayer2Avatar);
        rivAvatarList.add(rivPlayer3Avatar);

        // One flag per avatar, all starting ungrayed; the status methods get and set these by seat
        // index, so the count must match rivAvatarList.
        isAvatarGrayedList.add(false);
        isAvatarGrayedList.add(false);
        isAvatarGrayedList.add(false);
        isAvatarGrayedList.add(false);

        TextView tvRoomOwnerOffline = findViewById(R.id.tv_ysln_room_owner_status_offline);
        TextView tvPlayer1Offline = findViewById(R.id.tv_ysln_player1_status_offline);
        TextView tvPlayer2Offline = findViewById(R.id.tv_ysln_player2_status_offline);
        TextView tvPlayer3Offline = findViewById(R.id.tv_ysln_player3_status_offline);

        tvOfflineList.add(tvRoomOwnerOffline);
        tvOfflineList.add(tvPlayer1Offline);
        tvOfflineList.add(tvPlayer2Offline);
        tvOfflineList.add(tvPlayer3Offline);

        TextView tvRoomOwnerReady = findViewById(R.id.tv_ysln_room_owner_status_ready);
        TextView tvPlayer1Ready = findViewById(R.id.tv_ysln_player1_status_ready);
        TextView tvPlayer2Ready = findViewById(R.id.tv_ysln_player2_status_ready);
        TextView tvPlayer3Ready = findViewById(R.id.tv_ysln_player3_status_ready);

        tvReadyList.add(tvRoomOwnerReady);
        tvReadyList.add(tvPlayer1Ready);
        tvReadyList.add(tvPlayer2Ready);
        tvReadyList.add(tvPlayer3Ready);

        TextView tvRoomOwnerMsg = findViewById(R.id.tv_ysln_room_owner_msg);
        TextView tvPlayer1Msg = findViewById(R.id.tv_ysln_player1_msg);
        TextView tvPlayer2Msg = findViewById(R.id.tv_ysln_player2_msg);
        TextView tvPlayer3Msg = findViewById(R.id.tv_ysln_player3_msg);

        tvMsgList.add(tvRoomOwnerMsg);
        tvMsgList.add(tvPlayer1Msg);
        tvMsgList.add(tvPlayer2Msg);
        tvMsgList.add(tvPlayer3Msg);

        ImageView ivKickPlayer1 = findViewById(R.id.iv_ysln_player1_kickout);
        ivKickPlayer1.setOnClickListener(v -> {
            // Drops a repeated tap on this button as reported by DisplayUtils for its view id, so
            // a quick double tap sends one kick request.
            if (DisplayUtils.isFastDoubleClickNew(ivKickPlayer1.getId())) {
                return;
            }
            // Needs a full four-seat snapshot from an earlier setPlayerInfo; before the first
            // call, after detach, or with fewer than four users, the tap is ignored.
            if (lastUserList == null || lastUserList.isEmpty() || lastUserList.size() < 4) {
                return;
            }
            LoginModel user = lastUserList.get(1);  //1号位玩家
            // A userId of 0 or less marks an empty seat, so nothing is reported for it.
            if (user != null && user.userId > 0 && mOnKickOutListener != null) {
                mOnKickOutListener.onKickOut(user.userId);
            }
        });
        ImageView ivKickPlayer2 = findViewById(R.id.iv_ysln_player2_kickout);
        ivKickPlayer2.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(ivKickPlayer2.getId())) {
                return;
            }
            if (lastUserList == null || lastUserList.isEmpty() || lastUserList.size() < 4) {
                return;
            }
            LoginModel user = lastUserList.get(2);  //2号位玩家
            if (user != null && user.userId > 0 && mOnKickOutListener != null) {
                mOnKickOutListener.onKickOut(user.userId);
            }
        });
        ImageView ivKickPlayer3 = findViewById(R.id.iv_ysln_player3_kickout);
        ivKickPlayer3.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(ivKickPlayer3.getId())) {
                return;
            }
            if (lastUserList == null || lastUserList.isEmpty() || lastUserList.size() < 4) {
                return;
            }
            LoginModel user = lastUserList.get(3);  //3号位玩家
            if (user != null && user.userId > 0 && mOnKickOutListener != null) {
                mOnKickOutListener.onKickOut(user.userId);
            }
        });

        // 这样0就可以忽略不用了
        ivKickOutList.add(null);
        // The null added just above puts player1's button at index 1 so indices match seats; index
        // 0 must never be used on this list or ivUnconnectedList, and setPlayerInfo touches them
        // only for seats above 0.
        ivKickOutList.add(ivKickPlayer1);
        ivKickOutList.add(ivKickPlayer2);
        ivKickOutList.add(ivKickPlayer3);

        ImageView ivUnconnected1 = findViewById(R.id.iv_ysln_player1_status_unconnected);
        ImageView ivUnconnected2 = findViewById(R.id.iv_ysln_player2_status_unconnected);
        ImageView ivUnconnected3 = findViewById(R.id.iv_ysln_player3_status_unconnected);

        ivUnconnectedList.add(null);
        ivUnconnectedList.add(ivUnconnected1);
        ivUnconnectedList.add(ivUnconnected2);
        ivUnconnectedList.add(ivUnconnected3);

        // Each runnable hides only its own seat's message label; having one instance per seat lets
        // showOrHidePlayerMsg cancel and repost one seat's timer without touching the others.
        Runnable ownerMsgHideRunnable = new Runnable() {
            @Override
            public void run() {
                // Guards the fixed index below, so the label is touched only while the list still
                // holds all four seats.
                if (!ObjectHelper.isIllegal(tvMsgList) && tvMsgList.size() == 4) {
                    if (tvMsgList.get(0) != null && tvMsgList.get(0).getVisibility() == View.VISIBLE) {
                        tvMsgList.get(0).setVisibility(View.GONE);
                    }
                }
            }
        };
        Runnable player1MsgHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (!ObjectHelper.isIllegal(tvMsgList) && tvMsgList.size() == 4) {
                    if (tvMsgList.get(1) != null && tvMsgList.get(1).getVisibility() == View.VISIBLE) {
                        tvMsgList.get(1).setVisibility(View.GONE);
                    }
                }
            }
        };
        Runnable player2MsgHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (!ObjectHelper.isIllegal(tvMsgList) && tvMsgList.size() == 4) {
                    if (tvMsgList.get(2) != null && tvMsgList.get(2).getVisibility() == View.VISIBLE) {
                        tvMsgList.get(2).setVisibility(View.GONE);
                    }
                }
            }
        };
        Runnable player3MsgHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (!ObjectHelper.isIllegal(tvMsgList) && tvMsgList.size() == 4) {
                    if (tvMsgList.get(3) != null && tvMsgList.get(3).getVisibility() == View.VISIBLE) {
                        tvMsgList.get(3).setVisibility(View.GONE);
                    }
                }
            }
        };
        // Added in seat order, so playerMsgRunnableList.get(seat) is that seat's hide task.
        playerMsgRunnableList.add(ownerMsgHideRunnable);
        playerMsgRunnableList.add(player1MsgHideRunnable);
        playerMsgRunnableList.add(player2MsgHideRunnable);
        playerMsgRunnableList.add(player3MsgHideRunnable);
    }

    /**
     * 设置玩家头像，与玩家状态（是否游戏中、是否准备好、是否房主、是否离线）
     */
    public void setPlayerInfo(List<LoginModel> users) {
        // Returns without changing anything on a null or empty users list, and also after
        // onDetachedFromWindow, because that nulls the lists checked here.
        if (users == null || users.isEmpty() || rivAvatarList == null || rivAvatarList.isEmpty() ||
                isAvatarGrayedList == null || isAvatarGrayedList.isEmpty() || tvOfflineList == null ||
                tvOfflineList.isEmpty() || tvReadyList == null || tvReadyList.isEmpty() || tvMsgList == null ||
                tvMsgList.isEmpty() || ivKickOutList == null || ivKickOutList.isEmpty() || ivUnconnectedList == null
                || ivUnconnectedList.isEmpty() || mContext == null || colorDrawableMap == null || playerMsgRunnableList == null || playerMsgRunnableList.isEmpty()) {
            return;
        }
        // Entry i drives seat i, so callers must pass users in seat order and at most four
        // entries, or get(i) on the four-element view lists throws; a null entry leaves its seat
        // as it was.
        for (int i = 0; i < users.size(); i++) {
            LoginModel user = users.get(i);
            if (user == null) {
                continue;
            }
            //UserId不大于0，说明该位置没有玩家
            if (user.userId <= 0) {
                if (tvMsgList.get(i).getVisibility() == View.VISIBLE) {
                    tvMsgList.get(i).setVisibility(View.GONE);
                }
                if (tvReadyList.get(i).getVisibility() == View.VISIBLE) {
                    tvReadyList.get(i).setVisibility(View.GONE);
                }
                if (tvOfflineList.get(i).getVisibility() == View.VISIBLE) {
                    tvOfflineList.get(i).setVisibility(View.GONE);
                }
                // Empty owner seat: the avatar URL is still loaded, with the default avatar as
                // placeholder, and the border is colored, but the owner has no kick or unconnected
                // view to update.
                if (i == 0) { //即房主
                    LogHelper.i(TAG, "avatarUrl : " + user.avatarUrl);
                    ImageManager.loadPlaceHolder(mContext, user.avatarUrl, rivAvatarList.get(0),
                            R.drawable.default_avater_male);
                    if (!TextUtils.isEmpty(user.userColor)) {
                        String color = user.userColor;
                        // Colors may arrive with or without a leading '#': "ff8800" becomes
                        // "#ff8800" before Color.parseColor, which throws IllegalArgumentException
                        // on any other unparsable value.
                        if (!color.contains("#")) {
                            color = "#" + color;
                        }
                        rivAvatarList.get(0).setBorderColor(Color.parseColor(color));
                    }
                } else {
                    // An empty player seat with no color keeps its unconnected marker, kick button
                    // and filter exactly as they were.
                    if (!TextUtils.isEmpty(user.userColor)) {
                        // Fills the avatar with a flat color block in place of a photo; this runs
                        // before lastUserList is replaced, so the comparison inside uses the
                        // previous call's user for this seat.
                        setPlayerInitColor(i, user.userColor, user.userId);
                        ivUnconnectedList.get(i).setVisibility(VISIBLE);
                        ivKickOutList.get(i).setVisibility(GONE);  //空位不显示踢人键
                        rivAvatarList.get(i).clearColorFilter();  //清除离线时的灰色滤镜
                    }
                }
            } else {
                if (i == 0) {   //房主
                    // The owner seat only has its offline label, status text and gray filter
                    // updated here.
                    dealOwnerStatus(user.userRoomStatus);
                } else { //除房主外，踢人键只在自己是房主时显示
                    ivUnconnectedList.get(i).setVisibility(GONE);   //当玩家加入房间时，便消除这个东西
                    // Rechecked on every call, so a change in whether this device owns the room
                    // shows on the next setPlayerInfo.
                    if (YSLNCourseService.getInstance().isRoomOwner()) {
                        ivKickOutList.get(i).setVisibility(VISIBLE);
                    } else {
                        ivKickOutList.get(i).setVisibility(GONE);
                    }
                    dealPlayerStatus(user.userRoomStatus, i);   //设计与Owner不同，所以分开来处理
                }
                // For occupied seats the loaded photo replaces any color block left by
                // setPlayerInitColor; the border, and for seats 1–3 the status label background,
                // take the player's color.
                ImageManager.loadPlaceHolder(mContext, user.avatarUrl, rivAvatarList.get(i),
                        R.drawable.default_avater_male);
                if (!TextUtils.isEmpty(user.userColor)) {
                    String color = user.userColor;
                    if (!color.contains("#")) {
                        color = "#" + color;
                    }
                    rivAvatarList.get(i).setBorderColor(Color.parseColor(color));
                    if (i != 0) {
                        ViewHelper.setColorDrawable(tvReadyList.get(i), color, 10);
                    }
                }
                // Runs for every occupied seat on each call, so the newest message entry is
                // rechecked each time.
                dealPlayerMsg(user.message, i);
            }
        }

        // Stored after the loop so comparisons during it see the previous users; from here on the
        // kick buttons act on the users given in this call.
        if (lastUserList != null) {
            lastUserList.clear();
            lastUserList.addAll(users);
        }
    }

    public void setOnKickOutListener(OnKickOutListener onKickOutListener) {
        mOnKickOutListener = onKickOutListener;
    }

    /**
     * Sets a player seat's labels and filter from its status code: ready and in-game both show the
     * status label, with "READY" or "游戏中" as text, and ungray the avatar; offline hides that
     * label, shows the offline label and grays the avatar; any other code hides both labels and
     * ungrays. Each view is written only when its state differs, and text only when it changes.
     */
    @SuppressLint("SetTextI18n")
    private void dealPlayerStatus(int userRoomStatus, int playerPos) { //区分玩家状态
        switch (userRoomStatus) {
            case 1: // 准备好
                if (tvReadyList.get(playerPos).getVisibility() != View.VISIBLE) {
                    tvReadyList.get(playerPos).setVisibility(View.VISIBLE);
                }
                if (tvOfflineList.get(playerPos).getVisibility() == View.VISIBLE) {
                    tvOfflineList.get(playerPos).setVisibility(View.GONE);
                }
                if (isAvatarGrayedList.get(playerPos)) {
                    rivAvatarList.get(playerPos).clearColorFilter();
                    isAvatarGrayedList.set(playerPos, false);
                }
                if (!"READY".equals(tvReadyList.get(playerPos).getText().toString())) {
                    tvReadyList.get(playerPos).setText("READY");
                }
                break;
            case 3: // 离线
                if (tvReadyList.get(playerPos).getVisibility() == View.VISIBLE) {
                    tvReadyList.get(playerPos).setVisibility(View.GONE);
                }
                if (tvOfflineList.get(playerPos).getVisibility() != View.VISIBLE) {
                    tvOfflineList.get(playerPos).setVisibility(View.VISIBLE);
                }
                if (!isAvatarGrayedList.get(playerPos)) {
                    ViewHelper.grayImage(rivAvatarList.get(playerPos));
                    isAvatarGrayedList.set(playerPos, true);
                }
                break;
            case 4: // 游戏中
                if (tvReadyList.get(playerPos).getVisibility() != View.VISIBLE) {
                    tvReadyList.get(playerPos).setVisibility(View.VISIBLE);
                }
                if (tvOfflineList.get(playerPos).getVisibility() == View.VISIBLE) {
                    tvOfflineList.get(playerPos).setVisibility(View.GONE);
                }
                if (isAvatarGrayedList.get(playerPos)) {
                    rivAvatarList.get(playerPos).clearColorFilter();
                    isAvatarGrayedList.set(playerPos, false);
                }
                if (!"游戏中".equals(tvReadyList.get(playerPos).getText().toString())) {
                    tvReadyList.get(playerPos).setText("游戏中");
                }
                break;
            default:
                if (tvReadyList.get(playerPos).getVisibility() == View.VISIBLE) {
                    tvReadyList.get(playerPos).setVisibility(View.GONE);
                }
                if (tvOfflineList.get(playerPos).getVisibility() == View.VISIBLE) {
                    tvOfflineList.get(playerPos).setVisibility(View.GONE);
                }
                if (isAvatarGrayedList.get(playerPos)) {
                    rivAvatarList.get(playerPos).clearColorFilter();
                    isAvatarGrayedList.set(playerPos, false);
                }
        }
    }

    /**
     * 房主只区分离线、游戏中及其他状态
     */
    private void dealOwnerStatus(int userRoomStatus) {
        // Unlike for players, the owner's status label is never hidden here: it reads "房主" for
        // offline and unknown codes and "游戏中" while in game, while offline also shows the offline
        // label and grays the avatar.
        switch (userRoomStatus) {
            case 3: // 离线
                if (tvOfflineList.get(0).getVisibility() != View.VISIBLE) {
                    tvOfflineList.get(0).setVisibility(View.VISIBLE);
                }
                if (!isAvatarGrayedList.get(0)) {
                    ViewHelper.grayImage(rivAvatarList.get(0));
                    isAvatarGrayedList.set(0, true);
                }
                if (!"房主".equals(tvReadyList.get(0).getText().toString())) {
                    tvReadyList.get(0).setText("房主");
                }
                break;
            case 4: // 游戏中
                if (tvOfflineList.get(0).getVisibility() == View.VISIBLE) {
                    tvOfflineList.get(0).setVisibility(View.GONE);
                }
                if (isAvatarGrayedList.get(0)) {
                    rivAvatarList.get(0).clearColorFilter();
                    isAvatarGrayedList.set(0, false);
                }
                if (!"游戏中".equals(tvReadyList.get(0).getText().toString())) {
                    tvReadyList.get(0).setText("游戏中");
                }
                break;
            default:
                if (tvOfflineList.get(0).getVisibility() == View.VISIBLE) {
                    tvOfflineList.get(0).setVisibility(View.GONE);
                }
                if (isAvatarGrayedList.get(0)) {
                    rivAvatarList.get(0).clearColorFilter();
                    isAvatarGrayedList.set(0, false);
                }
                if (!"房主".equals(tvReadyList.get(0).getText().toString())) {
                    tvReadyList.get(0).setText("房主");
                }
        }
    }

    /*
     * 空位设置其颜色
     * @param playPos
     * @param color
     */
    private void setPlayerInitColor(int playPos, String color, int userId) {

        // Skips redrawing only when this seat in the previous snapshot had the same color string
        // and userId is nonzero; callers pass only userId ≤ 0, so only a negative id skips, and
        // with 0 the color is reapplied every call.
        LoginModel lastUser = null;
        if (lastUserList != null && !lastUserList.isEmpty() && lastUserList.size() > playPos) {
            lastUser = lastUserList.get(playPos);
        }

        if (lastUser != null && color.equals(lastUser.userColor) && userId != 0) {
            return;
        }

        // Example: seat 2 with "FF0000" not yet cached is parsed as "#FF0000", set on the avatar
        // and stored under "FF0000"; the next call with "FF0000" reuses that same drawable without
        // parsing.
        if (colorDrawableMap.containsKey(color)) {
            rivAvatarList.get(playPos).setImageDrawable(colorDrawableMap.get(color));
        } else {
            String parseColor = !color.contains("#") ? "#" + color : color;
            ColorDrawable currentColorDrawable = new ColorDrawable(Color.parseColor(parseColor));
            rivAvatarList.get(playPos).setImageDrawable(currentColorDrawable);

            colorDrawableMap.put(color, currentColorDrawable);
        }
    }

    /*
     * 处理玩家发送表情消息
     * @param msgs
     * @param playerPos
     */
    private void dealPlayerMsg(List<String> msgs, int playerPos) {
        // Ignores a null or empty list and an empty last entry, leaving any shown message in place
        // until its timer hides it.
        if (msgs == null || msgs.isEmpty() || TextUtils.isEmpty(msgs.get(msgs.size() - 1))) {
            return;
        }
        showOrHidePlayerMsg(msgs.get(msgs.size() - 1), playerPos);
    }

    /**
     * 根据msg显示玩家消息，3秒后隐藏
     */
    private void showOrHidePlayerMsg(String msg, int playPos) {
        // If the label already shows the same text, nothing changes and the pending hide keeps its
        // original deadline. A different text restarts the three-second timer. A hidden label is
        // shown again with a fresh timer, so the same last message reappears on a later call once
        // its label has hidden.
        if (tvMsgList.get(playPos).getVisibility() == View.VISIBLE) {
            String oldMsg = tvMsgList.get(playPos).getText().toString();
            if (!msg.equals(oldMsg)) {
                // Cancelling before posting keeps at most one pending hide per seat, so the new
                // text gets a full three seconds.
                UIHandler.removeCallbacks(playerMsgRunnableList.get(playPos));

                tvMsgList.get(playPos).setVisibility(View.VISIBLE);
                tvMsgList.get(playPos).setText(msg);

                UIHandler.postDelayed(3 * 1000, playerMsgRunnableList.get(playPos));
            }
        } else {
            tvMsgList.get(playPos).setVisibility(View.VISIBLE);
            tvMsgList.get(playPos).setText(msg);

            UIHandler.postDelayed(3 * 1000, playerMsgRunnableList.get(playPos));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops all references once the view leaves the window; with the lists nulled, later
        // setPlayerInfo calls and kick taps return early.
        super.onDetachedFromWindow();

        if (lastUserList != null) {
            lastUserList.clear();
            lastUserList = null;
        }

        if (rivAvatarList != null) {
            rivAvatarList.clear();
            rivAvatarList = null;
        }

        if (isAvatarGrayedList != null) {
            isAvatarGrayedList.clear();
            isAvatarGrayedList = null;
        }

        if (tvOfflineList != null) {
            tvOfflineList.clear();
            tvOfflineList = null;
        }

        if (tvReadyList != null) {
            tvReadyList.clear();
            tvReadyList = null;
        }

        if (tvMsgList != null) {
            tvMsgList.clear();
            tvMsgList = null;
        }

        if (ivKickOutList != null) {
            ivKickOutList.clear();
            ivKickOutList = null;
        }

        if (ivUnconnectedList != null) {
            ivUnconnectedList.clear();
            ivUnconnectedList = null;
        }

        if (colorDrawableMap != null) {
            colorDrawableMap.clear();
            colorDrawableMap = null;
        }

        if (playerMsgRunnableList != null) {
            playerMsgRunnableList.clear();
            playerMsgRunnableList = null;
        }
    }

    /**
     * Receives the userId, always above 0, of the player in the seat whose kick button was tapped.
     */
    public interface OnKickOutListener {
        void onKickOut(int userId);
    }
}

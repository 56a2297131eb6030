package com.rennorel.android.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.rennorel.android.huanxin.LoginActivity;
import com.rennorel.android.huanxin.Preferences;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.hyphenate.helpdesk.model.AgentInfo;
import com.hyphenate.helpdesk.model.MessageHelper;

import java.util.List;

public class HuanxinManager {

    private volatile static HuanxinManager instance;

    public static HuanxinManager getInstance() {
        if (instance == null) {
            synchronized (HuanxinManager.class) {
                if (instance == null) {
                    instance = new HuanxinManager();
                }
            }
        }
        return instance;
    }

    private OnHuanxinMessageListener onMessageListener;

    public void init(Context context, boolean isOpenDebugLog) {
        Preferences.init(context);

        ChatClient.Options options = new ChatClient.Options();
        options.setAppkey("YOUR_HX_APPKEY");
        options.setTenantId("YOUR_HX_TENANT_ID");
        // 设置是否打开调试log
        options.setConsoleLog(isOpenDebugLog);

        boolean success = ChatClient.getInstance().init(context, options);
        if (!success) {
            return;
        }

        // init ease ui
        UIProvider.getInstance().init(context);
        UIProvider.getInstance().setUserProfileProvider(new UIProvider.UserProfileProvider() {
            @Override
            public void setNickAndAvatar(Context context, Message message, ImageView userAvatarView, TextView usernickView) {
                if (message.direct() == Message.Direct.RECEIVE) {//设置客服用户信息
                    AgentInfo agentInfo = MessageHelper.getAgentInfo(message);
                    // nickname
                    if (usernickView != null) {
                        usernickView.setText(message.from());
                        if (agentInfo != null && !TextUtils.isEmpty(agentInfo.getNickname())) {
                            usernickView.setText(agentInfo.getNickname());
                        }
                    }

                    // 客服头像
                    if (userAvatarView != null) {
                        if (agentInfo != null && !TextUtils.isEmpty(agentInfo.getAvatar())) {
                            String avatar = agentInfo.getAvatar();
                            if (!TextUtils.isEmpty(avatar)) {
                                if (!avatar.startsWith("http")) {
                                    avatar = "http:" + avatar;
                                }

                                RequestOptions options = RequestOptions.placeholderOf(com.hyphenate.helpdesk.R.drawable.hd_default_avatar)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .circleCrop();
                                Glide.with(context)
                                        .load(avatar)
                                        .apply(options)
                                        .into(userAvatarView);
                            } else {
                                userAvatarView.setImageResource(com.hyphenate.helpdesk.R.drawable.hd_default_avatar);
                            }
                        } else {
                            userAvatarView.setImageResource(com.hyphenate.helpdesk.R.drawable.hd_default_avatar);
                        }
                    }
                } else {
                    if (userAvatarView != null) {
                        userAvatarView.setImageResource(R.drawable.hd_default_avatar);

                        Glide.with(context)
                                .load(avatar)
                                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                .into(userAvatarView);
                    }
                }
            }
        });
    }

    public void registerMessageListener(final OnHuanxinMessageListener listener) {
        this.onMessageListener = listener;
        ChatClient.getInstance().chatManager().addMessageListener(msgListener);
    }

    public void unregisterMessageListener() {
        ChatClient.getInstance().chatManager().removeMessageListener(msgListener);
        this.onMessageListener = null;
    }

    ChatManager.MessageListener msgListener = new ChatManager.MessageListener() {

        @Override
        public void onMessage(List<Message> msgs) {
            if (onMessageListener != null) {
                int unreadMsgCount = getUnreadMsgCount();
                onMessageListener.onReceiveMessage(unreadMsgCount);
            }
        }

        @Override
        public void onCmdMessage(List<Message> msgs) {

        }

        @Override
        public void onMessageSent() {

        }

        @Override
        public void onMessageStatusUpdate() {

        }
    };

    private String avatar;

    public void skip2Chat(Context context, String phone, String nickName, String avatar, String userName) {
        Preferences.getInstance().setUserName(userName);

        LoginActivity.UserInfoModel userInfoModel = new LoginActivity.UserInfoModel();
        userInfoModel.nickName = nickName;
        userInfoModel.phone = phone;
        userInfoModel.avatar = avatar;

        this.avatar = avatar;

        skip2Chat(context, userInfoModel);
    }

    private void skip2Chat(Context context, LoginActivity.UserInfoModel userInfoModel) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        intent.putExtra("message_to", 0);
        intent.putExtra("key_user_info", userInfoModel);
        context.startActivity(intent);
    }

    public void prelogin(final String userName, final OnHuanxinLoginListener listener) {
        // 判断是否已经登录
        if (ChatClient.getInstance().isLoggedInBefore()) {
            return;
        }

        final String userNameMd5 = MD5Utils.getMd5Value(userName);
        ChatClient.getInstance().register(userNameMd5, "YOUR_HX_PASSWORD", new Callback() {
            @Override
            public void onSuccess() {
                loginWithCallback(userNameMd5, listener);
            }

            @Override
            public void onError(int code, String error) {
                // 用户已存在时直接登录
                if (code == 203) {
                    loginWithCallback(userNameMd5, listener);
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    private void loginWithCallback(String userNameMd5, final OnHuanxinLoginListener loginListener) {
        //调用sdk登录方法登录聊天服务器
        ChatClient.getInstance().login(userNameMd5, "YOUR_HX_PASSWORD", new Callback() {
            @Override
            public void onSuccess() {
                loginListener.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                loginListener.onError();
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    public void logout() {
        ChatClient.getInstance().logout(true, null);
    }

    /**
     * 获取未读消息数目
     */
    public int getUnreadMsgCount() {
        int unreadMsgCount = 0;

        boolean loggedInBefore = ChatClient.getInstance().isLoggedInBefore();
        if (!loggedInBefore) {
            return unreadMsgCount;
        }

        Conversation conversation = ChatClient.getInstance().chatManager().getConversation(Preferences.getInstance().getCustomerAccount());
        if (conversation != null) {
            unreadMsgCount = conversation.unreadMessagesCount();
        }

        return unreadMsgCount;
    }

    public interface OnHuanxinLoginListener {
        void onSuccess();

        void onError();
    }

    public interface OnHuanxinMessageListener {
        void onReceiveMessage(int unreadCount);
    }

}

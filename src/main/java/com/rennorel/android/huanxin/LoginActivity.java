/*
 * Runs a customer-service chat screen. onCreate wires the views, registers a message listener with
 * the chat client and logs in with the stored user name. Status changes, incoming messages, a
 * successful send and every resume all end in refreshMessages. That method reloads the whole
 * conversation with the service account into mMessages and redraws the list. The listener is
 * removed again in onDestroy.
 */
package com.rennorel.android.huanxin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.HuanxinManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ToastManager;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.easeui.UIProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 在线客服聊天：用当前用户登录客服系统，显示与客服账号的会话（客服昵称、头像由 UIProvider 的用户信息提供者设置），
 * 可发送文字消息；界面可见时收到的消息即为已读
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "HuanxinChat";
    /**
     * Intent extra key for the serialized UserInfoModel. The extra is optional.
     */
    public static final String KEY_USER_INFO = "key_user_info";

    private TextView tvStatus;
    private ProgressBar pbLogin;
    private EditText etInput;
    private RecyclerView rvMessages;
    private final List<Message> mMessages = new ArrayList<>();
    private MessageAdapter mAdapter;
    private UserInfoModel mUserInfo;
    /**
     * True only between onResume and onPause; a reload marks messages read only while it holds.
     */
    private boolean mIsResumed;

    public static class UserInfoModel implements Serializable {
        public String nickName;
        public String phone;
        public String avatar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huanxin_login);
        TextView tvUser = findViewById(R.id.tv_huanxin_user);
        tvStatus = findViewById(R.id.tv_huanxin_status);
        pbLogin = findViewById(R.id.pb_huanxin_login);
        etInput = findViewById(R.id.et_huanxin_input);
        rvMessages = findViewById(R.id.rv_huanxin_messages);
        findViewById(R.id.tv_huanxin_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_huanxin_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        mUserInfo = (UserInfoModel) getIntent().getSerializableExtra(KEY_USER_INFO);
        if (mUserInfo != null) {
            // An empty nick name falls back to the phone number. With no extra at all, the title
            // keeps its layout text.
            tvUser.setText(!TextUtils.isEmpty(mUserInfo.nickName) ? mUserInfo.nickName : mUserInfo.phone);
        }
        mAdapter = new MessageAdapter(this, mMessages);
        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        rvMessages.setAdapter(mAdapter);
        // The listener is registered before login starts, so messages that arrive during login
        // still trigger a refresh.
        ChatClient.getInstance().chatManager().addMessageListener(mMessageListener);
        login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        refreshMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        ChatClient.getInstance().chatManager().removeMessageListener(mMessageListener);
        super.onDestroy();
    }

    private void login() {
        // A session the chat client already holds skips login. An empty stored user name cannot
        // log in and shows the failure status.
        if (ChatClient.getInstance().isLoggedInBefore()) {
            showStatus(R.string.huanxin_login_success);
            return;
        }
        String userName = Preferences.getInstance().getUserName();
        if (TextUtils.isEmpty(userName)) {
            showStatus(R.string.huanxin_login_fail);
            return;
        }
        showStatus(R.string.huanxin_login_progress);
        pbLogin.setVisibility(View.VISIBLE);
        // showStatus hands its work to the UI thread, so these callbacks need not run on it.
        HuanxinManager.getInstance().prelogin(userName, new HuanxinManager.OnHuanxinLoginListener() {
            @Override
            public void onSuccess() {
                showStatus(R.string.huanxin_login_success);
            }

            @Override
            public void onError() {
                showStatus(R.string.huanxin_login_fail);
            }
        });
    }

    /**
     * Hides the progress bar for every status except the in-progress one. It also reloads messages
     * so a finished login shows the history, and does nothing once the activity is finishing.
     */
    private void showStatus(final int textRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                tvStatus.setText(textRes);
                pbLogin.setVisibility(textRes == R.string.huanxin_login_progress ? View.VISIBLE : View.GONE);
                refreshMessages();
            }
        });
    }

    /**
     * 显示与客服账号的全部消息；界面可见时标记为已读
     */
    private void refreshMessages() {
        // The list is rebuilt from scratch each time, so it mirrors the conversation. A missing
        // conversation leaves it empty.
        mMessages.clear();
        Conversation conversation = ChatClient.getInstance().chatManager()
                .getConversation(Preferences.getInstance().getCustomerAccount());
        if (conversation != null) {
            mMessages.addAll(conversation.getAllMessages());
            if (mIsResumed) {
                conversation.markAllMessagesAsRead();
            }
        }
        mAdapter.notifyDataSetChanged();
        if (!mMessages.isEmpty()) {
            // Jumps to the last message so the newest stays in view after each reload.
            rvMessages.scrollToPosition(mMessages.size() - 1);
        }
    }

    private void send() {
        // Blank or whitespace-only input is ignored. Without a logged-in session, the send is
        // refused with a toast.
        final String text = etInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            ToastManager.show(this, getString(R.string.huanxin_login_fail));
            return;
        }
        Message message = Message.createTxtSendMessage(text, Preferences.getInstance().getCustomerAccount());
        // The input is cleared only on success, so failed text stays for another try. Both
        // callbacks switch to the UI thread before touching views.
        ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        etInput.setText("");
                        refreshMessages();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                LogHelper.i(TAG, "send onError " + code + " " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.show(LoginActivity.this, getString(R.string.huanxin_send_fail));
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    private final ChatManager.MessageListener mMessageListener = new ChatManager.MessageListener() {
        @Override
        public void onMessage(List<Message> msgs) {
            // Any batch of incoming messages triggers a full reload rather than appending msgs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMessages();
                }
            });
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

    /**
     * 一行一条消息：收到的消息由 UIProvider 设置客服昵称与头像，自己发的消息显示用户昵称
     */
    private class MessageAdapter extends BaseRVAdapter<Message> {

        MessageAdapter(Context context, List<Message> dataList) {
            super(context, dataList);
        }

        @Override
        public int getItemLayout() {
            return R.layout.item_huanxin_message;
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            Message message = mDataList.get(position);
            ImageView ivAvatar = holder.getView(R.id.iv_huanxin_avatar);
            TextView tvNick = holder.getView(R.id.tv_huanxin_nick);
            TextView tvContent = holder.getView(R.id.tv_huanxin_content);
            tvContent.setText(message.getText());
            if (message.direct() == Message.Direct.SEND) {
                tvNick.setText(mUserInfo != null && !TextUtils.isEmpty(mUserInfo.nickName)
                        ? mUserInfo.nickName : getString(R.string.huanxin_me));
            }
            // The provider runs after the own-nick line, so for sent messages whatever it writes
            // to tvNick wins.
            UIProvider.UserProfileProvider provider = UIProvider.getInstance().getUserProfileProvider();
            if (provider != null) {
                provider.setNickAndAvatar(mContext, message, ivAvatar, tvNick);
            }
        }
    }
}

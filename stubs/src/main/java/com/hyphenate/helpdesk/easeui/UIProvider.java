/*
 * Stand-in for the Easemob/Hyphenate Kefu UI library (com.hyphenate.helpdesk.easeui, not served by
 * any registry): holds the app's user-profile provider, which the chat screens ask for the nick and
 * avatar of each message's sender.
 */
package com.hyphenate.helpdesk.easeui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.Message;

public class UIProvider {
    private static volatile UIProvider sInstance;
    private Context mContext;
    private UserProfileProvider mUserProfileProvider;

    public interface UserProfileProvider {
        void setNickAndAvatar(Context context, Message message, ImageView userAvatarView, TextView usernickView);
    }

    public static UIProvider getInstance() {
        if (sInstance == null) {
            synchronized (UIProvider.class) {
                if (sInstance == null) {
                    sInstance = new UIProvider();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setUserProfileProvider(UserProfileProvider provider) {
        mUserProfileProvider = provider;
    }

    /** null until the app set one. */
    public UserProfileProvider getUserProfileProvider() {
        return mUserProfileProvider;
    }
}

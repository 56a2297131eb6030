/*
 * Stand-in for the Easemob/Hyphenate Kefu UI library's R class (com.hyphenate.helpdesk.R, not
 * served by any registry): its default agent avatar is Android's own default icon.
 */
package com.hyphenate.helpdesk;

public final class R {
    public static final class drawable {
        public static final int hd_default_avatar = android.R.drawable.sym_def_app_icon;
    }
}

/*
 * Holds permission names as string constants; each value embeds the application package name
 * com.rennorel.android, so a change of package name means updating them.
 */
package com.rennorel.android;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.rennorel.android.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.rennorel.android.permission.PROCESS_PUSH_MSG";

    public static final String PUSH_PROVIDER = "com.rennorel.android.permission.PUSH_PROVIDER";

    public static final String PUSH_WRITE_PROVIDER = "com.rennorel.android.permission.PUSH_WRITE_PROVIDER";

    public static final String android = "getui.permission.GetuiService.com.rennorel.android";
  }
}

/*
 * Gson target for the share prompt config; title and content are format templates for the dance
 * name.
 */
package com.rennorel.android.biz.course.component.growth;

import java.io.Serializable;

public class WechatShareActivityRobustModel implements Serializable {
    public String title;
    public String content;
    public String button;
    public String skipUrl;
}

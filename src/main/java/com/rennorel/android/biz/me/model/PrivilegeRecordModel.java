/*
 * Serializable record of one privilege grant, bound row by row by UserVipRecordAdapter.
 */
package com.rennorel.android.biz.me.model;

import java.io.Serializable;

public class PrivilegeRecordModel implements Serializable {
    public String privilegeTime;//特权有效期
    public int privilegeType;//特权类型
    public String privilegeSource;//获取该特权的途径
    public String createTime;//创建时间
    public boolean free;
}

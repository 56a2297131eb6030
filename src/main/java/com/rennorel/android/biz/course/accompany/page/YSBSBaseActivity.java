/*
 * Every accompany page inherits this full-screen setup by calling hideStatusBarMode right after
 * the base onCreate.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.rennorel.android.core.BaseActivity;

/**
 * 伴练 / 跳舞大屏页面的基类：全屏显示，不显示状态栏
 */
public abstract class YSBSBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBarMode();
    }
}

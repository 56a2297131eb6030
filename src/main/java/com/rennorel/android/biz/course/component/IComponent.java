/*
 * Lets a page component attach its own fragment into a container view of the given
 * FragmentManager.
 */
package com.rennorel.android.biz.course.component;

import androidx.fragment.app.FragmentManager;

/**
 * 页面组件：把自己的 Fragment 加进指定容器
 */
public interface IComponent {
    void add(FragmentManager fragmentManager, int containerID);
}

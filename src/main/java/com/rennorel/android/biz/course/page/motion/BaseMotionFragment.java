/*
 * Base for motion pages. It stays registered on the event bus from onCreate to onDestroy. In
 * onViewCreated it looks up floaterView and skeletonView by id unless a subclass has already set
 * them. Subclasses inflate their own layout instead of using getRootLayout.
 */
package com.rennorel.android.biz.course.page.motion;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.view.SkeletonView;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.EventBusManager;

/**
 * 动作训练页的基类：持有当前动作、浮层和骨骼视图，并在页面存活期间接收训练事件
 * （子类的 @Subscribe 方法）。
 */
public abstract class BaseMotionFragment extends BaseFragment {

    public MotionModel motionModel;
    public FloaterView floaterView;
    public SkeletonView skeletonView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Looked up before super.onViewCreated runs. A value a subclass set earlier is kept, and a
        // layout without the id leaves the field null.
        if (floaterView == null) {
            floaterView = view.findViewById(R.id.v_floater);
        }
        if (skeletonView == null) {
            skeletonView = view.findViewById(R.id.skeletonView);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    /**
     * 子类在 onCreateView 里自己加载布局
     */
    @Override
    public int getRootLayout() {
        return 0;
    }
}

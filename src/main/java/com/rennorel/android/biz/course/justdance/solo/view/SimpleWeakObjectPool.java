/*
 * Keeps up to a fixed number of objects as weak references in a stack. put pushes into the slot
 * after curPointer, and get pops the top slot and returns its referent. The default capacity is 5.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

/**
 * 简单的弱引用对象池
 */
public final class SimpleWeakObjectPool<T> {
    private WeakReference<T>[] objsPool;
    private int size;
    private int curPointer = -1; //指向栈顶元素,为-1时池为空

    /**
     * 创建指定容量的pool
     */
    public SimpleWeakObjectPool(int size) {
        this.size = size;
        // Java cannot create a generic array directly, so a raw WeakReference array is made by
        // reflection and then cast.
        objsPool = (WeakReference<T>[]) Array.newInstance(WeakReference.class, size);
    }

    public SimpleWeakObjectPool() {
        this(5);
    }

    /**
     * 从缓冲池中拿取对象
     */
    public synchronized T get() {
        if (curPointer == -1 || curPointer > objsPool.length) {
            return null;
        }

        // The referent may already have been garbage collected, so callers must handle null even
        // when the pool was not empty.
        T t = objsPool[curPointer].get();
        objsPool[curPointer] = null; //释放该槽位
        curPointer--;
        return t;
    }

    /**
     * 释放资源给对象池
     *
     * @return 池已满时返回false
     */
    public synchronized boolean put(T object) {
        // With capacity 5, puts fill slots 0 to 4 and a sixth put returns false.
        if (curPointer == -1 || curPointer < objsPool.length - 1) {
            curPointer++;
            objsPool[curPointer] = new WeakReference<T>(object);
            return true;
        }

        return false;
    }

    public void clearPool() {
        for (int i = 0; i < objsPool.length; i++) {
            if (objsPool[i] != null) {
                objsPool[i].clear(); //把弱引用指向的对象清空
            }
            objsPool[i] = null; //把槽位空出来
        }
        curPointer = -1;
    }


    /**
     * Returns the capacity given at construction, not the count of stored objects.
     */
    public int size() {
        return objsPool == null ? 0 : objsPool.length;
    }
}

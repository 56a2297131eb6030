/*
 * Process-wide singleton that holds two ints: the TV's current battle state and the WebSocket link
 * state. The setters and getters are not synchronized. reset() puts both back to the values a new
 * instance starts with: the default battle state and WebSocket connecting.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.state;

import com.rennorel.android.core.LogHelper;

public class YSXJServerStateManager {
    public static final String TAG = YSXJServerStateManager.class.getSimpleName();
    /**
     * Marked volatile so that the double-checked lock in getInstance gives other threads a fully
     * built instance.
     */
    private static volatile YSXJServerStateManager instance;

    /**
     * 电视当前舞蹈状态
     */
    private int mCurBattleState = YSXJCourseState.STATE_CODE_DEFAULT;
    /**
     * Starts as connecting, the same value reset() restores.
     */
    private int mWebSocketState = YSXJCourseState.WebSocket.WS_CONNECTING;

    public static YSXJServerStateManager getInstance() {

        if (instance == null) {
            synchronized (YSXJServerStateManager.class) {
                if (instance == null) {
                    instance = new YSXJServerStateManager();
                }
            }
        }
        return instance;

    }


    public void setCurBattleState(final int curServerState) {
        // Only a change is logged and stored, so setting the same code again does nothing.
        if (mCurBattleState != curServerState) {
            LogHelper.i(TAG, "setCurServerState " + curServerState);
            mCurBattleState = curServerState;
        }
    }

    public int getCurBattleState() {
        return mCurBattleState;
    }

    public void reset() {
        mCurBattleState = YSXJCourseState.STATE_CODE_DEFAULT;
        mWebSocketState = YSXJCourseState.WebSocket.WS_CONNECTING;
    }


    public void setWebSocketState(final int webSocketState) {
        this.mWebSocketState = webSocketState;
    }

    public int getWebSocketState() {
        return mWebSocketState;
    }
}

package com.brirodor.smslater.domain;

import android.content.Context;

/**
 * APP退出时的监听
 */
public interface IAppExitListener {

    /**
     * 应用结束，可进行需要保存的操作
     */
    void appExit(Context context);
}

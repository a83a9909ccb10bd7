/*
 * Binds UnionService from a separate thread with BIND_AUTO_CREATE. It uses the application context
 * so the binding outlives any activity, and the connection is delivered to the manager's
 * serviceConnection.
 */
package com.qihoo360.union.sdk;

import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.service.UnionService;

/**
 * 后台绑定插件服务
 */
class BindServiceThread extends Thread {

    final UnionManager manager;

    BindServiceThread(UnionManager m) {
        manager = m;
    }

    public void run() {
        Context context = UnionManager.appContext.getApplicationContext();
        context.bindService(new Intent(context, UnionService.class), manager.serviceConnection, Context.BIND_AUTO_CREATE);
    }
}

/*
 * On the main looper, message 0 from ServiceTimerTask destroys the UnionManager unless
 * activityStatus is 0, the value the list screen's resume sets; other messages are ignored.
 */
package com.qihoo360.union.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.union.sdk.UnionManager;

// 0: 列表页不在前台时释放SDK
class ServiceHandler extends Handler {

    final UnionService service;

    ServiceHandler(UnionService us) {
        super(Looper.getMainLooper());
        service = us;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && service.activityStatus != 0) {
            UnionManager.getInstance(service.context).onDestroy();
        }
    }
}

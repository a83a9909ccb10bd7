/*
 * Timer task that only posts message 0 to the service's handler, so the release decision runs on
 * the main thread.
 */
package com.qihoo360.union.service;

import android.os.Message;

import java.util.TimerTask;

class ServiceTimerTask extends TimerTask {
    final UnionService service;

    ServiceTimerTask(UnionService us) {
        service = us;
    }

    @Override
    public void run() {
        Message message = new Message();
        message.what = 0;
        service.handler.sendMessage(message);
    }
}

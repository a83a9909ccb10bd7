/*
 * Runnable that blocks until UnionManager's service reference has been set by the connection
 * callback, then opens the app-list activity from the stored context.
 */
package com.qihoo360.union.sdk;

import android.content.Intent;

import com.qihoo360.union.ui.UnionAppListActivity;

class AppListLauncher implements Runnable {
    public void run() {

        try {
            synchronized(UnionManager.lock) {
                if(UnionManager.service==null) {
                    UnionManager.lock.wait();
                }
            }
        } catch (InterruptedException e) {
        }
        
        // 使用Api Context开启应用列表页
        Intent intent = new Intent(UnionManager.appContext, UnionAppListActivity.class);
        // The new-task flag is required because the stored context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnionManager.appContext.startActivity(intent);
    }
}

/*
 * Broadcast receiver that turns a cancel intent carrying a non-negative download id into a cancel
 * call through UnionManager, which forwards it to the service's cancelDownload.
 */
package com.qihoo360.union.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.sdk.UnionManager;

// 用户能够取消下载
class DownloadCancelReceiver extends BroadcastReceiver {
    
    final UnionService service;
    
    DownloadCancelReceiver(UnionService us) {
        super();
        service = us;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (UnionManager.ACTION_DOWNLOAD_CANCEL.equals(action)) {
            int id = intent.getIntExtra(UnionManager.EXTRA_KEY_DOWNLOAD_ID, -1);
            // A missing extra yields -1, so intents without an id are ignored.
            if(id >= 0) {
                // getInstance creates the manager and starts binding if none exists yet; the
                // cancel method itself is static, so the instance only ensures that.
                UnionManager man = UnionManager.getInstance(context);
                man.cancelDownloadPluginApk(id);
            }
        }
    }

}

/*
 * Handles package-install broadcasts for UnionService. It notifies the download store, queues an
 * install report in pendingTasks, bumps the install counter and sends the report through
 * AdRequester. While the service's status is 2, it also removes the installed package from the
 * watched list. When the last watched package arrives, it asks UnionManager to tear down instead.
 */
package com.qihoo360.union.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.net.ad.AdRequester;
import com.qihoo360.union.sdk.UnionManager;

// 监听app安装广播
class PackageAddedReceiver extends BroadcastReceiver {
    
    final UnionService service;
    
    PackageAddedReceiver(UnionService us) {
        super();
        service = us;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();  
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri uri = intent.getData();
            // For a package: URI, the scheme-specific part is the package name.
            String packageName = uri.getSchemeSpecificPart();

            // 监控安装完成联动效果
            service.downloadStore.notifyPackageAdded(packageName);
            
            // onResult later splits this entry on & and, on a successful install result, marks the
            // upload, resets the counter and removes the entry.
            service.pendingTasks.add(packageName + "&" + "install");
            LogDao.updateCounter(service.context, packageName, 1, "install");
            AdRequester.reportInstall(service.context, service, packageName);
            
            if(service.activityStatus == 2 && service.watchedPackages != null) {
                for(int i=0, size=service.watchedPackages.size(); i<size; i++) {
                    if(packageName.equals(service.watchedPackages.get(i))) {
                        // The last remaining entry is not removed; onDestroy runs instead, which
                        // unbinds or just resends status 2, depending on pending downloads.
                        if(size==1) {
                            UnionManager.getInstance(service.context).onDestroy();
                        } else {
                            service.watchedPackages.remove(i);
                        }
                        break;
                    }
                }
            }
        }
    }

}

/*
 * Receives the bind callbacks for UnionManager. On connect it wraps the binder as an
 * IUnionService, stores it in the shared static field and wakes every thread waiting on the shared
 * lock. On disconnect it only clears that reference.
 */
package com.qihoo360.union.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qihoo360.union.service.UnionServiceStub;

/** 
 * 插件服务绑定连接  
 */  
class ManagerServiceConnection implements ServiceConnection {
  
    @Override  
    public void onServiceDisconnected(ComponentName className) {
        UnionManager.service = null;
    }

    @Override  
    public void onServiceConnected(ComponentName className, IBinder binder) {
        synchronized(UnionManager.lock) {
            UnionManager.service = UnionServiceStub.asInterface(binder);
            // notifyAll rather than notify, because several deferred calls and tasks can be
            // waiting on the lock at the same time.
            UnionManager.lock.notifyAll();
        }
    }
    
    final UnionManager manager;
    
    ManagerServiceConnection(UnionManager m) {
        manager = m;
    }
}

/*
 * Teardown task that waits for the connection, sends status 0, then unbinds with the manager's own
 * connection object through the application context. Finally it clears the singleton, so the next
 * getInstance or startAppList builds a fresh manager and binds again.
 */
package com.qihoo360.union.sdk;

class UnbindTask implements Runnable {
    public void run() {
        try {
            synchronized(UnionManager.lock) {
                if(UnionManager.service==null) {
                    UnionManager.lock.wait();
                }
            }

            try {
                UnionManager.service.changeActivityStatus(0);
            } catch(Exception e) {
                // a dead service is unbound all the same
            }
            UnionManager.appContext.getApplicationContext().unbindService(manager.serviceConnection);
            UnionManager.instance = null;
        } catch(Exception e) {
            
        }
    }
    
    final UnionManager manager;
    
    UnbindTask(UnionManager m) {
        manager = m;
    }
}

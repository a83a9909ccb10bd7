/*
 * Background task that waits for the service connection, then sends activity status 2 while
 * leaving the binding in place; any failure, including a remote one, is dropped.
 */
package com.qihoo360.union.sdk;

class StatusUpdateTask implements Runnable {
    public void run() {
        try {
            synchronized(UnionManager.lock) {
                if(UnionManager.service==null) {
                    UnionManager.lock.wait();
                }
            }
            UnionManager.service.changeActivityStatus(2);
        } catch(Exception e) {
            
        }
    }
    
    final UnionManager manager;
    
    StatusUpdateTask(UnionManager m) {
        manager = m;
    }
}

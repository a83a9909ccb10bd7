package com.qihoo360.union.sdk;

class UnbindTask implements Runnable {
    public void run() {
        try {
            synchronized(UnionManager.lock) {
                if(UnionManager.service==null) {
                    UnionManager.lock.wait();
                }
            }

            UnionManager.service.changeActivityStatus(0);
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

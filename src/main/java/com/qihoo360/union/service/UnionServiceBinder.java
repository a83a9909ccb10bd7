/*
 * Service-side binder that passes each call decoded by UnionServiceStub to the owning
 * UnionService. changeActivityStatus writes the service's field directly instead of calling a
 * method.
 */
package com.qihoo360.union.service;

import com.qihoo360.union.download.ApkItem;

class UnionServiceBinder extends UnionServiceStub {
    
    final UnionService service;
    
    UnionServiceBinder (UnionService us) {
        super();
        service = us;
    }
    
    @Override
    public boolean download(ApkItem item) {
        return service.queueDownload(item);
    }
    
    @Override
    public void cancelDownload(int id) {
        service.cancelDownload(id);
    }

    @Override
    public void changeActivityStatus(int status) {
        service.activityStatus = status;
    }
    
    @Override
    public void startTimer() {
        service.scheduleTimer();
    }
}

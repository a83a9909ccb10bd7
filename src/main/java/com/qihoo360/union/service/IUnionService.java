/*
 * Interface shared by the in-process binder and the cross-process proxy; each method maps to one
 * transaction code in UnionServiceStub and may throw RemoteException when called remotely.
 */
package com.qihoo360.union.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

/**
 * AIDL for IUnionService
 */
public interface IUnionService extends IInterface {
    
    boolean download(ApkItem item) throws RemoteException;
    
    void cancelDownload(int id) throws RemoteException;
    
    void changeActivityStatus(int status) throws RemoteException;
    
    void startTimer() throws RemoteException;
    
}

/*
 * Client-side proxy used when the binder belongs to another process. Each method writes the
 * interface token, then its arguments, into a pooled Parcel. It sends the matching transaction
 * code and reads back any exception and then the result. The write order must match what
 * UnionServiceStub.onTransact reads, or the other side misreads the arguments.
 */
package com.qihoo360.union.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

class UnionServiceProxy implements IUnionService {
    private IBinder mRemote;

    UnionServiceProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }
    
    @Override
    public boolean download(ApkItem item) throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken(UnionServiceStub.DESCRIPTOR);
            // A leading 1 or 0 tells the stub whether an ApkItem follows, so a null item arrives
            // as null.
            if((item!=null)) {
                _data.writeInt(1);
                item.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            
            // Flag 0 makes this a two-way call that blocks until the reply arrives.
            mRemote.transact(UnionServiceStub.TRANSACTION_download, _data, _reply, 0);
            // Rethrows an exception the stub reported before the result is read.
            _reply.readException();
            // The stub writes 1 for true and 0 for false.
            _result = 0!=_reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    @Override
    public void cancelDownload(int id) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(UnionServiceStub.DESCRIPTOR);
            _data.writeInt(id);
            mRemote.transact(UnionServiceStub.TRANSACTION_cancelDownload, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
    
    @Override
    public void changeActivityStatus(int status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(UnionServiceStub.DESCRIPTOR);
            _data.writeInt(status);
            mRemote.transact(UnionServiceStub.TRANSACTION_changeActivityStatus, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
    
    @Override
    public void startTimer() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(UnionServiceStub.DESCRIPTOR);
            mRemote.transact(UnionServiceStub.TRANSACTION_startTimer, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
    
}

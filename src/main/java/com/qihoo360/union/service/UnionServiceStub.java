/*
 * Binder base for the service side. The constructor registers the object under the descriptor, so
 * same-process clients get it back directly. onTransact decodes each incoming transaction and
 * calls the abstract interface methods, which UnionServiceBinder implements. asInterface chooses
 * between that local object and a UnionServiceProxy for binders from another process.
 */
package com.qihoo360.union.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

public abstract class UnionServiceStub extends Binder implements IUnionService {

    static final String DESCRIPTOR = "com.qihoo360.union.service.IUnionService";

    public UnionServiceStub() {
        // attachInterface is what lets queryLocalInterface in asInterface return this object
        // instead of a proxy.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an IUnionService interface, 
     * generating a proxy if needed.
     */
    public static IUnionService asInterface(IBinder obj) {
        if((obj == null)) {
            return null;
        }
        // An in-process binder yields the stub itself, so calls skip parceling; a remote binder
        // yields null here and is wrapped in a proxy.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if(iin != null && (iin instanceof IUnionService)) {
            return (IUnionService)iin;
        }
        return new UnionServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers the standard descriptor query without checking a token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_download: {
                // enforceInterface throws SecurityException when the parcel's token is not this
                // descriptor.
                data.enforceInterface(DESCRIPTOR);
                ApkItem _arg0;
                // Reads the 1/0 presence marker that the proxy writes before the ApkItem.
                if(0!=data.readInt()) {
                    _arg0 = ApkItem.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                boolean ok = this.download(_arg0);
                // writeNoException must come before the result, because the proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(((ok) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_cancelDownload: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                this.cancelDownload(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_changeActivityStatus: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                this.changeActivityStatus(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_startTimer: {
                data.enforceInterface(DESCRIPTOR);
                this.startTimer();
                reply.writeNoException();
                return true;
            }
        }
        
        // Codes not handled above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Codes are consecutive from FIRST_CALL_TRANSACTION; the proxy and the stub both use these
     * constants, so the two ends agree on the numbering.
     */
    static final int TRANSACTION_download = (Binder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_cancelDownload = (Binder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_changeActivityStatus = (Binder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_startTimer = (Binder.FIRST_CALL_TRANSACTION + 3);
    
}

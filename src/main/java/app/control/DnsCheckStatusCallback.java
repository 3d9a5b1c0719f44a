/*
 * One-way Binder callback that reports DNS-check status and a result identifier to another
 * process. Stub.asInterface returns the local object or wraps the binder in a Proxy. The Proxy
 * marshals arguments into a parcel and sends it without waiting, and Stub.onTransact verifies the
 * descriptor and dispatches. The transaction codes put onDnsResult first and onDnsStatus second,
 * the reverse of declaration order, so both sides must use these constants rather than positions.
 */
package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DnsCheckStatusCallback extends IInterface {

  void onDnsStatus(int status, int totalProgress, long value) throws RemoteException;
  void onDnsResult(long sxid) throws RemoteException;

  abstract class Stub extends Binder implements DnsCheckStatusCallback {
    public Stub() {
      super();
      attachInterface(this, "com.fsecure.ufo.IDNSCheckStatusCallback");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {

        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.fsecure.ufo.IDNSCheckStatusCallback");
          return true;

        case TRANSACTION_onDnsResult: {
          data.enforceInterface("com.fsecure.ufo.IDNSCheckStatusCallback");
          this.onDnsResult(data.readLong());
          return true;
        }

        case TRANSACTION_onDnsStatus: {
          data.enforceInterface("com.fsecure.ufo.IDNSCheckStatusCallback");
          // Reads int, int and then long, matching the Proxy's write order of status,
          // totalProgress and value.
          this.onDnsStatus(data.readInt(), data.readInt(), data.readLong());
          return true;
        }

        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    static final int TRANSACTION_onDnsResult = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onDnsStatus = IBinder.FIRST_CALL_TRANSACTION + 1;

    public static DnsCheckStatusCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface returns an object only for a binder in this process attached under
      // this descriptor; the instanceof check keeps a different interface registered under the
      // same string from being cast.
      IInterface iin = obj.queryLocalInterface("com.fsecure.ufo.IDNSCheckStatusCallback");
      if (iin != null && iin instanceof DnsCheckStatusCallback) {
        return (DnsCheckStatusCallback) iin;
      }
      return new Proxy(obj);
    }

    static final class Proxy implements DnsCheckStatusCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void onDnsResult(long sxid) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IDNSCheckStatusCallback");
          data.writeLong(sxid);
          // Sent one-way, so the sender does not block on the listener and exceptions raised in
          // the listener are not reported back to this caller.
          mRemote.transact(TRANSACTION_onDnsResult, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void onDnsStatus(int status, int totalProgress, long value) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IDNSCheckStatusCallback");
          data.writeInt(status);
          data.writeInt(totalProgress);
          data.writeLong(value);
          mRemote.transact(TRANSACTION_onDnsStatus, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}

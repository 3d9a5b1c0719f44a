package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way binder callback for a scan job: its progress, each harmful file and its end.
 */
public interface ScanCallback extends IInterface {

  void onScanProgress(long jobId, int percent) throws RemoteException;
  void onThreatFound(long jobId, String path, int result) throws RemoteException;
  void onScanFinished(long jobId, int result) throws RemoteException;

  abstract class Stub extends Binder implements ScanCallback {
    public Stub() {
      super();
      attachInterface(this, "com.fsecure.ufo.IScanCallback");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Each case reads what the Proxy writes, in the same order and types.
      switch (code) {

        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.fsecure.ufo.IScanCallback");
          return true;

        case TRANSACTION_onScanProgress: {
          data.enforceInterface("com.fsecure.ufo.IScanCallback");
          this.onScanProgress(data.readLong(), data.readInt());
          return true;
        }
        case TRANSACTION_onThreatFound: {
          data.enforceInterface("com.fsecure.ufo.IScanCallback");
          this.onThreatFound(data.readLong(), data.readString(), data.readInt());
          return true;
        }
        case TRANSACTION_onScanFinished: {
          data.enforceInterface("com.fsecure.ufo.IScanCallback");
          this.onScanFinished(data.readLong(), data.readInt());
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    static final int TRANSACTION_onScanProgress = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onThreatFound = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onScanFinished = IBinder.FIRST_CALL_TRANSACTION + 2;

    @Override
    public IBinder asBinder() {
      return this;
    }

    public static ScanCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.fsecure.ufo.IScanCallback");
      if (iin instanceof ScanCallback) {
        return (ScanCallback) iin;
      }
      return new Proxy(obj);
    }

    static final class Proxy implements ScanCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void onScanProgress(long jobId, int percent) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IScanCallback");
          data.writeLong(jobId);
          data.writeInt(percent);
          mRemote.transact(TRANSACTION_onScanProgress, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void onThreatFound(long jobId, String path, int result) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IScanCallback");
          data.writeLong(jobId);
          data.writeString(path);
          data.writeInt(result);
          mRemote.transact(TRANSACTION_onThreatFound, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void onScanFinished(long jobId, int result) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IScanCallback");
          data.writeLong(jobId);
          data.writeInt(result);
          mRemote.transact(TRANSACTION_onScanFinished, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}

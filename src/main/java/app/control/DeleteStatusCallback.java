/*
 * Binder callback interface that carries deletion progress, per-file results and a completion
 * signal from one process to another. A caller wraps a received IBinder with Stub.asInterface. It
 * gets the local object when that object lives in the same process, and a Proxy otherwise. Proxy
 * methods write the descriptor token and the arguments into a Parcel and send it one-way.
 * Stub.onTransact on the receiving side checks the token, reads the arguments in the same order
 * and calls the implementation. No call returns data, so reply parcels are used only for the
 * descriptor query.
 */
package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeleteStatusCallback extends IInterface {

  void onDeleteProgress(int percent) throws RemoteException;
  void onFileDeleted(String path, int result) throws RemoteException;
  void onDeleteFinished() throws RemoteException;

  abstract class Stub extends Binder implements DeleteStatusCallback {
    public Stub() {
      super();
      // Attaching the descriptor makes queryLocalInterface on this Binder return this object,
      // which lets asInterface skip the Proxy for in-process callers.
      attachInterface(this, "com.fsecure.ufo.IDeleteStatusCallback");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {

        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.fsecure.ufo.IDeleteStatusCallback");
          return true;

        case TRANSACTION_onDeleteProgress: {
          // enforceInterface rejects a parcel whose leading token differs from the descriptor
          // written by the Proxy, so a mismatched caller fails before any argument is read.
          data.enforceInterface("com.fsecure.ufo.IDeleteStatusCallback");
          this.onDeleteProgress(data.readInt());
          return true;
        }
        case TRANSACTION_onFileDeleted: {
          data.enforceInterface("com.fsecure.ufo.IDeleteStatusCallback");
          // Reads the string and then the int, the same order the Proxy writes them; changing the
          // order on only one side would misread the parcel.
          this.onFileDeleted(data.readString(), data.readInt());
          return true;
        }
        case TRANSACTION_onDeleteFinished: {
          data.enforceInterface("com.fsecure.ufo.IDeleteStatusCallback");
          this.onDeleteFinished();
          return true;
        }
        default:
          // Codes not handled here go to Binder's default handling, which covers platform
          // transactions.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Stub and Proxy share these constants as offsets from FIRST_CALL_TRANSACTION:
     * onDeleteProgress is the first user code, onFileDeleted the second and onDeleteFinished the
     * third.
     */
    static final int TRANSACTION_onDeleteProgress = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onFileDeleted = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onDeleteFinished = IBinder.FIRST_CALL_TRANSACTION + 2;

    @Override
    public IBinder asBinder() {
      return this;
    }

    public static DeleteStatusCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.fsecure.ufo.IDeleteStatusCallback");
      if (iin != null && iin instanceof DeleteStatusCallback) {
        return (DeleteStatusCallback) iin;
      }
      return new Proxy(obj);
    }

    static final class Proxy implements DeleteStatusCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void onDeleteProgress(int progress) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IDeleteStatusCallback");
          data.writeInt(progress);
          // FLAG_ONEWAY makes transact return without waiting for the receiver, so no reply parcel
          // is passed and a slow listener does not stall the sender.
          mRemote.transact(TRANSACTION_onDeleteProgress, data, null, FLAG_ONEWAY);
        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws
          // RemoteException.
          data.recycle();
        }
      }

      @Override
      public final void onFileDeleted(String path, int result) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IDeleteStatusCallback");
          data.writeString(path);
          data.writeInt(result);
          mRemote.transact(TRANSACTION_onFileDeleted, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public final void onDeleteFinished() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.IDeleteStatusCallback");
          mRemote.transact(TRANSACTION_onDeleteFinished, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}

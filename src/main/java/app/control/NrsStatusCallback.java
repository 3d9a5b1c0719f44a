/*
 * One-way Binder callback that delivers an OrspNrsTuple and a string array to another process. The
 * Proxy encodes the tuple, which may be null, as a presence flag followed by its parcelable
 * contents, and then writes the array. Stub.onTransact decodes them in that order before calling
 * QueryNrsResponseReceived. Both sides must use the same descriptor string, or enforceInterface
 * rejects the call.
 */
package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fsecure.spapi.OrspNrsTuple;

public interface NrsStatusCallback extends IInterface {

  void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] safe) throws RemoteException;

  abstract class Stub extends Binder implements NrsStatusCallback {
    public Stub() {
      super();
      attachInterface(this, "com.fsecure.spapi.IOrspNrsCallback");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {

        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.fsecure.spapi.IOrspNrsCallback");
          return true;

        case TRANSACTION_QueryNrsResponseReceived: {
          data.enforceInterface("com.fsecure.spapi.IOrspNrsCallback");
          OrspNrsTuple tuple;
          // A leading int of 0 means the sender passed null; any other value means a tuple
          // follows, and CREATOR reads it from the current parcel position.
          if (0 != data.readInt()) {
            tuple = OrspNrsTuple.CREATOR.createFromParcel(data);
          } else {
            tuple = null;
          }
          // createStringArray reads what writeStringArray wrote, and gives null when the sender
          // passed a null array.
          String[] safe = data.createStringArray();
          this.QueryNrsResponseReceived(tuple, safe);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    static final int TRANSACTION_QueryNrsResponseReceived = IBinder.FIRST_CALL_TRANSACTION + 0;

    @Override
    public IBinder asBinder() {
      return this;
    }

    static final class Proxy implements NrsStatusCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] safe) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.spapi.IOrspNrsCallback");
          if (tuple != null) {
            data.writeInt(1);
            // Flags are 0 because the tuple is written as a call argument, not as a return value.
            tuple.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStringArray(safe);
          mRemote.transact(TRANSACTION_QueryNrsResponseReceived, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}

/*
 * One-way Binder interface that forwards a log line, made of a level, a tag and a message, to
 * another process. The Proxy writes the descriptor token and the three values into a parcel and
 * transacts without waiting for a reply. Stub.onTransact checks the token and calls log with the
 * values read back in the same order.
 */
package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Logger extends IInterface {

  void log(int level, String tag, String msg) throws RemoteException;

  abstract class Stub extends Binder implements Logger {
    public Stub() {
      super();
      // Attaching the descriptor makes queryLocalInterface on this binder return this object for
      // same-process lookups.
      attachInterface(this, "com.fsecure.ufo.ILogger");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {

        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.fsecure.ufo.ILogger");
          return true;

        case TRANSACTION_log: {
          data.enforceInterface("com.fsecure.ufo.ILogger");
          // Read in the order the Proxy writes them: level, tag, message.
          this.log(data.readInt(), data.readString(), data.readString());
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * This is the only call code, and both the Proxy and the Stub use it, so changing it on one
     * side alone breaks dispatch.
     */
    static final int TRANSACTION_log = IBinder.FIRST_CALL_TRANSACTION + 0;

    @Override
    public IBinder asBinder() {
      return this;
    }

    static final class Proxy implements Logger {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public final IBinder asBinder() {
        return mRemote;
      }

      @Override
      public final void log(int level, String tag, String msg) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.ILogger");
          data.writeInt(level);
          data.writeString(tag);
          data.writeString(msg);
          // The reply is null because the call is one-way; a failure inside the receiver's log
          // does not reach this caller.
          mRemote.transact(TRANSACTION_log, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}

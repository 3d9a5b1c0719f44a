package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way logging sink. log returns before the receiver has handled the message, and failures on
 * the receiving side are not seen.
 */
public interface Logger extends IInterface {

  void log(int level, String tag, String msg) throws RemoteException;

  abstract class Stub extends Binder implements Logger {
    public Stub() {
      super();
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
          int _arg0;
          // Fields are read as level, tag, message. This matches the Proxy's priority, section,
          // message by position, which is what counts.
          _arg0 = data.readInt();
          String _arg1;
          _arg1 = data.readString();
          String _arg2;
          _arg2 = data.readString();
          this.log(_arg0, _arg1, _arg2);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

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
      public final void log(int priority, String section, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.fsecure.ufo.ILogger");
          data.writeInt(priority);
          data.writeString(section);
          data.writeString(message);
          mRemote.transact(TRANSACTION_log, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}

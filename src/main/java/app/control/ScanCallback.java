package app.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * One-way binder callback for a scan job: its progress, each harmful file and its end. Its
 * clients bind in the same process, so the service calls the Stub itself.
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
    public IBinder asBinder() {
      return this;
    }
  }
}

/*
 * Declares the binder interface through which a client drives the scanning engine: it queues
 * scans, deletes and DNS checks, registers callbacks and a logger, changes settings and
 * credentials, controls the foreground notification, and pauses or shuts down the service. The
 * Stub attaches itself under a fixed descriptor string. asInterface looks that same string up in
 * the local process, so it can only return an object that was attached in this process.
 */
package app.control;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.fsecure.ufo.ScannerModuleInfo;

import java.util.List;

/**
 * The scanning engine's binder interface. Its clients bind in the same process, so the Stub hands
 * them the service object itself.
 */
public interface ScannerServiceBase extends IInterface {

  boolean cancelFiles(List<String> files) throws RemoteException;
  boolean scanFiles(List<String> files) throws RemoteException;
  long scanPath(String path) throws RemoteException;
  long scanDirectory(String path, boolean recursive) throws RemoteException;
  long updateDatabase() throws RemoteException;
  long scanMemory(boolean silent) throws RemoteException;
  long scanStartup(boolean silent) throws RemoteException;
  ScannerModuleInfo getModuleInfo() throws RemoteException;
  boolean registerCallback(ScanCallback c) throws RemoteException;
  void unregisterCallback(ScanCallback c) throws RemoteException;
  boolean setOption(int opt) throws RemoteException;
  boolean setLongOption(long opt) throws RemoteException;
  boolean setSetting(String key, boolean state) throws RemoteException;
  boolean isSettingSet(String key) throws RemoteException;
  boolean removeSetting(String key) throws RemoteException;
  boolean setUsername(String username) throws RemoteException;
  boolean checkCredentials(String username, String password) throws RemoteException;
  void scanWithFlags(long flags, boolean force) throws RemoteException;
  void scheduleScan(long timeout) throws RemoteException;
  void shutdown() throws RemoteException;
  void setLaunchIntent(Intent intent) throws RemoteException;
  boolean setForegroundNotification(Notification n, int id) throws RemoteException;
  void clearForegroundNotification() throws RemoteException;
  boolean registerDeleteCallback(DeleteStatusCallback c) throws RemoteException;
  void unregisterDeleteCallback(DeleteStatusCallback c) throws RemoteException;
  boolean setLogger(Logger l) throws RemoteException;
  boolean registerDnsCallback(DnsCheckStatusCallback c) throws RemoteException;
  void unregisterDnsCallback(DnsCheckStatusCallback c) throws RemoteException;
  long getDnsCount() throws RemoteException;
  void scheduleDnsCheck(long sxid) throws RemoteException;
  boolean setDeviceId(String deviceId) throws RemoteException;
  void setPaused(boolean pause) throws RemoteException;

  abstract class Stub extends Binder implements ScannerServiceBase {
    public Stub() {
      super();
      // This descriptor has to match the string that asInterface queries. If the two differ, the
      // local lookup finds nothing and every client gets null.
      attachInterface(this, "com.fsecure.ufo.IUltraLightService");
    }

    @Override
    public IBinder asBinder() {
      // The Stub is its own binder, so a client holding it calls the implementing object directly,
      // with no marshalling in between.
      return this;
    }

    /**
     * Null for a binder that is not the service's own: there is no Proxy.
     */
    public static ScannerServiceBase asInterface(IBinder obj) {
      // A null binder yields null rather than an exception. This happens, for example, when a
      // connection has not delivered one.
      if (obj == null) {
        return null;
      }
      // queryLocalInterface only returns an object that attachInterface registered under this
      // descriptor in this process. A binder from another process gives null here.
      IInterface iin = obj.queryLocalInterface("com.fsecure.ufo.IUltraLightService");
      // The cast is guarded, so an object attached under the descriptor that does not implement
      // the interface also yields null rather than a ClassCastException.
      return iin instanceof ScannerServiceBase ? (ScannerServiceBase) iin : null;
    }
  }
}

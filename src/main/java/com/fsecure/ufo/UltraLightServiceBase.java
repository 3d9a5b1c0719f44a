package com.fsecure.ufo;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.control.ScanService;
import app.control.ShutdownThread;

/**
 * The scanning engine's service: clients bind to it and call ScanService.
 */
public class UltraLightServiceBase extends Service {
    public static final int FOREGROUND_ID = 342424;

    public ScanService service;

    @Override
    public void onCreate() {
        super.onCreate();
        service = new ScanService(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return service;
    }

    // Started, the service keeps scanning in the foreground under the client's notification when
    // one is set, else under its default one.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = service.state.foregroundNotification;
        if (n != null) {
            service.state.startForeground(service.state.notifier.lastId, n);
        } else {
            service.state.startForeground(FOREGROUND_ID, service.state.buildNotification(this, this));
        }
        service.state.foreground = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        new ShutdownThread(service).start();
        super.onDestroy();
    }
}

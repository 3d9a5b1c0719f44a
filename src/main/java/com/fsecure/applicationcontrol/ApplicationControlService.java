package com.fsecure.applicationcontrol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.control.AppControlSettings;
import app.control.AppCore;
import app.control.SettingKey;

/**
 * Keeps app control's package list in step with the apps installed: a new app joins it, blocked
 * while new apps are blocked, and a removed one leaves it.
 */
public class ApplicationControlService extends Service {
    static final String EXTRA_PACKAGE_NAME = "com.fsecure.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME";

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String packageName = intent == null ? null : intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // An update comes as a removal and an addition of the same app: it stays as it was.
        if (packageName != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            AppControlSettings settings = AppCore.instance().appControl();
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                settings.addPackage(packageName);
                if (settings.getBooleanSetting(SettingKey.BLOCK_NEW_APPS)) {
                    settings.setPolicy(packageName, AppControlSettings.AppPolicy.BlockAlways);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                settings.removePackage(packageName);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

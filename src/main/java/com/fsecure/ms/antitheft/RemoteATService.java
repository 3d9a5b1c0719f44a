package com.fsecure.ms.antitheft;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;

/**
 * Carries out the anti-theft commands that arrive remotely. WIPE answers the sender, when an
 * address came with the command, and then wipes the device.
 */
public class RemoteATService extends Service {
    static final String ACTION_WIPE = "com.fsecure.ms.remote.at.WIPE";
    static final String CHANNEL_ID = "com.fsecure.ms.antitheft";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ServiceLauncher starts it as a foreground service from O on: it must show itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Anti-theft", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("Anti-theft").build());
        }
        if (intent != null && ACTION_WIPE.equals(intent.getAction())) {
            String replyAddress = intent.getStringExtra("extra.at.reply.addr");
            // The answer goes first: after the wipe nothing is left to send it.
            if (!TextUtils.isEmpty(replyAddress)) {
                SmsManager.getDefault().sendTextMessage(replyAddress, null, "Wiping the device", null, null);
            }
            ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).wipeData(0);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

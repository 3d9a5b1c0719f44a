/*
 * Implements WipeController by sending a wipe action to the remote anti-theft service as an intent
 * carrying the reply address, admin id and lock key. It keeps a wiped flag behind synchronized
 * accessors. It also nests interfaces for wipe requests and their results, saved Wi-Fi network
 * lookups and configuration changes.
 */
package app.control;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import com.fsecure.ms.antitheft.RemoteATService;

import java.util.List;

public final class RemoteWipeController implements WipeController {
    private Context context;
    private boolean wiped;

    public RemoteWipeController() {}

    public RemoteWipeController(final Context context) {
        this.wiped = false;
        this.context = context;
    }

    @Override
    public synchronized boolean getWiped() {
        return this.wiped;
    }

    @Override
    public synchronized void setWiped(final boolean wiped) {
        this.wiped = wiped;
    }

    @Override
    public void remoteWipe(final String replyAddress, final String adminId, final String lockKey) {
        // The intent targets the service class directly; the three extras are read by their string
        // keys.
        final Intent intent = new Intent(this.context, RemoteATService.class);
        intent.setAction("com.fsecure.ms.remote.at.WIPE");
        intent.putExtra("extra.at.reply.addr", replyAddress);
        intent.putExtra("extra.at.admin.id", adminId);
        intent.putExtra("extra.at.lock.key", lockKey);
        ServiceLauncher.launch(this.context, intent);
    }

    public interface WipeListener {
        boolean requestWipe(WipeResultCallback callback);

        void onWipeFinished(boolean success);
    }

    public interface WipeResultCallback {
        void onResult(boolean confirmed);
    }

    public interface WifiConfigSource {
        List<WifiConfiguration> getConfiguredNetworks();
    }

    public interface ConfigChangeListener {
        void onConfigChanged();
    }
}

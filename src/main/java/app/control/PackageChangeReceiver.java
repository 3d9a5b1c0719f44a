/*
 * Forwards package broadcasts to the application-control service. The changed package name is read
 * from the intent's data URI, and broadcasts about this app's own package are ignored. For any
 * other package, the incoming intent is copied together with its action, data and extras, given
 * the package name as an extra and sent explicitly to the service.
 */
package app.control;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fsecure.applicationcontrol.ApplicationControlService;
import com.fsecure.ms.engine.MobileSecurityApplication;

public final class PackageChangeReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      String packageName = intent.getData().getSchemeSpecificPart();
      if(packageName != null && !packageName.equals(context.getPackageName())) {
         Context appContext = MobileSecurityApplication.getAppContext();
         Intent serviceIntent = new Intent(intent);
         ComponentName component = new ComponentName(appContext, ApplicationControlService.class);
         serviceIntent.putExtra("com.fsecure.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", packageName);
         serviceIntent.setComponent(component);
         ApplicationControlService.start(appContext, serviceIntent);
      }
   }
}

package app.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

final class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * A hash of the package's signing certificate, or 0 when the package or its signature is not
     * there.
     */
    @SuppressWarnings("deprecation")
    static int getSignatureHash(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            return signatures == null || signatures.length == 0 ? 0 : signatures[0].hashCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

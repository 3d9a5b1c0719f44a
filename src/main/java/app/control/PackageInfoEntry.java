/*
 * Describes one installed package for reporting: its name, a display label, the installer package
 * and a hashed key. Both constructors read this data from the application's PackageManager when
 * the entry is built. The String constructor looks the package up first and lets
 * NameNotFoundException propagate. toJson serialises the three descriptive fields, and
 * getIconDataUri renders the icon to a PNG data URI anew on each call.
 */
package app.control;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.fsecure.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public final class PackageInfoEntry {
   /**
    * Derived from the package name by toPackageKey; null when hashing returns null.
    */
   public final String packageKey;
   private final String packageName;
   private final String label;
   private final String installer;

   public PackageInfoEntry(PackageInfo info) {
      this.packageName = info.packageName;
      this.packageKey = toPackageKey(this.packageName);
      PackageManager packageManager = MobileSecurityApplication.getAppContext().getPackageManager();
      String loadedLabel = info.applicationInfo.loadLabel(packageManager).toString();
      String resolvedLabel;
      // A blank or whitespace-only label falls back to the package name, so a label of "  " is
      // shown as the package name.
      if(TextUtils.isEmpty(loadedLabel.trim())) {
         resolvedLabel = this.packageName;
      } else {
         resolvedLabel = loadedLabel;
      }

      this.label = resolvedLabel;
      // PackageManager returns null when it has no installer recorded for the package.
      this.installer = packageManager.getInstallerPackageName(this.packageName);
   }

   public PackageInfoEntry(String packageName) throws PackageManager.NameNotFoundException {
      this(MobileSecurityApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0));
   }

   /**
    * When JsonMap.wrap yields null for a field, JsonNull.INSTANCE is stored instead, so package,
    * label and app_store are always present as keys.
    */
   public final JsonMap toJson() {
      JsonMap json = new JsonMap();
      JsonValue packageElement = JsonMap.wrap(this.packageName);
      if(packageElement == null) {
         packageElement = JsonNull.INSTANCE;
      }

      json.values.put("package", packageElement);
      JsonValue labelElement = JsonMap.wrap(this.label);
      if(labelElement == null) {
         labelElement = JsonNull.INSTANCE;
      }

      json.values.put("label", labelElement);
      JsonValue installerElement = JsonMap.wrap(this.installer);
      if(installerElement == null) {
         installerElement = JsonNull.INSTANCE;
      }

      json.values.put("app_store", installerElement);
      return json;
   }

   public final String getIconDataUri() {
      String dataUri = "";

      try {
         PackageManager packageManager = MobileSecurityApplication.getAppContext().getPackageManager();
         Drawable icon = packageManager.getPackageInfo(this.packageName, 0).applicationInfo.loadIcon(packageManager);
         Bitmap bitmap;
         // Bitmap-backed icons are used directly; other drawables are drawn onto a new ARGB_8888
         // bitmap of their intrinsic size, or 1x1 when either dimension is reported as zero or
         // negative.
         if(icon instanceof BitmapDrawable && ((BitmapDrawable)icon).getBitmap() != null) {
            bitmap = ((BitmapDrawable)icon).getBitmap();
         } else {
            if(icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
               bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
               bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
         }

         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // PNG is lossless, so the quality argument of 100 has no effect on the output.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
         // Base64.DEFAULT's output contains line breaks.
         dataUri = "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
      } catch (Exception e) {
         // Icon could not be rendered; an empty string is returned
      }

      return dataUri;
   }

   /**
    * Returns "x" followed by the lowercased SHA-256 hash, or null if hashing yields null;
    * Locale.ENGLISH keeps the lowercasing independent of the device locale.
    */
   public static String toPackageKey(String packageName) {
      String hash = Hashing.hash(Hashing.HashAlgorithm.SHA256, packageName);
      if(hash != null) {
         hash = "x" + hash.toLowerCase(Locale.ENGLISH);
      }

      return hash;
   }
}

/*
 * Installs a fake package in Robolectric's package manager and checks what a PackageInfoEntry
 * makes of it: its JSON with the label and installer, its hashed key and its PNG icon as a data
 * URI. Packages that are unknown or removed, and a null name, are covered too.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoEntryTest {

    @Test
    public void entriesOfInstalledPackages() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // A label of only spaces counts as blank.
        info.applicationInfo.nonLocalizedLabel = "  ";
        shadowOf(pm).installPackage(info);
        pm.setInstallerPackageName("com.example.game", "com.android.vending");

        PackageInfoEntry game = new PackageInfoEntry("com.example.game");
        // A blank label falls back to the package name.
        assertEquals("{\"package\":\"com.example.game\",\"label\":\"com.example.game\","
                + "\"app_store\":\"com.android.vending\"}", game.toJson().toString());
        // "x" and sha256("com.example.game") in lower-case hex
        assertEquals("xc3460848847eb4b498bd31f31ac63e551071a0aab3abf5ac58feadc99ce52b9c", game.packageKey);
        // "iVBOR" is the start of the PNG file signature in base64, so the icon is encoded as PNG.
        assertTrue(game.getIconDataUri().startsWith("data:image/png;base64,iVBOR"));

        PackageInfoEntry self = new PackageInfoEntry("com.fsecure.ms.cosmote");
        // The app's own package has no installer recorded, so app_store is null.
        assertTrue(self.toJson().toString().endsWith("\"app_store\":null}"));

        // Removed since the entry was made: no icon.
        shadowOf(pm).removePackage("com.example.game");
        assertEquals("", game.getIconDataUri());
    }

    @Test(expected = PackageManager.NameNotFoundException.class)
    public void unknownPackageIsRefused() throws Exception {
        // Building an entry for a package that is not installed throws NameNotFoundException.
        new PackageInfoEntry("com.example.missing");
    }

    @Test
    public void nullNameHasNoKey() {
        // toPackageKey gives null for a null name rather than throwing.
        assertEquals(null, PackageInfoEntry.toPackageKey(null));
    }
}

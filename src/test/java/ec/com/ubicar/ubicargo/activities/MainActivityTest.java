/*
 * Launches MainActivity the way the launcher would, by resolving the manifest's MAIN/LAUNCHER
 * activity and checking that it is MainActivity. With phone-state and storage permissions granted,
 * the unlisted test device gets a "Licencia inválida" toast and the activity finishes, but the
 * register and back-register folders and a non-empty log file are still created. If the storage
 * permission is denied, no root folder appears and the activity stays open.
 */
package ec.com.ubicar.ubicargo.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import ec.com.ubicar.ubicargo.MainApplication;
import ec.com.ubicar.ubicargo.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The root is the external path plus the package name, with the app's root directory under it.
     * Both checks hang folders off it.
     */
    private final File root = new File(DataUtils.getExternalPath() + MainApplication.PACKAGE_NAME, DataUtils.getRootDirectory());

    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first launcher activity and throws if the manifest declares none.
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), name);
        return Robolectric.buildActivity(MainActivity.class, launcher.setClassName(app, name)).setup().get();
    }

    @Test
    public void unlistedDeviceIsRefusedAndFoldersAndLogAreCreated() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();

        assertEquals("Licencia inválida", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(new File(root, DataUtils.getRegisterDirectory()).isDirectory());
        assertTrue(new File(root, DataUtils.getBackRegisterDirectory()).isDirectory());
        assertTrue(new File(DataUtils.getLogFilePath("LogFile.txt")).length() > 0);
    }

    @Test
    public void deniedStoragePermissionCreatesNoFolder() {
        MainActivity activity = launch();
        // Robolectric shows no permission dialog, so the denial is fed straight to the callback
        // with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(root.exists());
        // A denial leaves the activity running, unlike the licence refusal, which finishes it.
        assertFalse(activity.isFinishing());
    }
}

/*
 * Entry screen that installs MainFragment, enforces a license check and, once external storage may
 * be written, starts the log and creates the app's directory tree. On API 22 and below, the
 * license is checked at once and the directories are created straight away. On API 23 and above,
 * READ_PHONE_STATE must be granted before the license is checked, and WRITE_EXTERNAL_STORAGE is
 * checked or requested. Requests that go out to the user finish in onRequestPermissionsResult,
 * which continues the same chain: a phone grant leads to the license check and a storage request,
 * and a storage grant leads to directory creation.
 */
package ec.com.ubicar.ubicargo.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.MainApplication;
import ec.com.ubicar.ubicargo.MainFragment;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.data.AppDirectory;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;
import ec.com.ubicar.ubicargo.utils.licenses.Licenses;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = "MainActivity";
    /**
     * The request codes let onRequestPermissionsResult tell the two permission dialogs apart.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;

    /**
     * Device id read from the default shared preferences under "id"; it is null when never stored,
     * and it is passed to the log size check.
     */
    private String truckID;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation, the fragment manager restores the existing
        // fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commit();
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_bar);
        }

        MyLog.i("Build Version: " + Build.VERSION.SDK_INT, MyLog.INFORMATION);

        // Stays true on API 22 and below, where permissions are granted at install time, so the
        // directories are created without a runtime check.
        boolean checkStoragePermission = true;
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        truckID = appSharedPrefs.getString("id", null);

        if (Build.VERSION.SDK_INT <= 22) // Hasta LOLLIPOP_MR1 (API 22)
        {
            MyLog.i("Version inferior o igual a LOLLIPOP_MR1", MyLog.INFORMATION);
            if (!Licenses.HasAValidLicense(this))
            {
                MyLog.LogToast("Licencia inválida", Toast.LENGTH_LONG, this);
                finish();
            }
        }
        else
        {
            MyLog.i("Version mayor a LOLLIPOP_MR1", MyLog.INFORMATION);
            // Marshmallow (API 23)
            if (checkTelephonePermission(Manifest.permission.READ_PHONE_STATE))
            {
                if (!Licenses.HasAValidLicense(this))
                {
                    MyLog.LogToast("Licencia inválida", Toast.LENGTH_LONG, this);
                    finish();
                }
            }

            MyLog.i("Check storage permission", MyLog.INFORMATION);
            // Runs whether or not the phone permission was granted, so both dialogs may be
            // requested in one onCreate; false here means the storage answer will arrive later.
            checkStoragePermission = checkStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (checkStoragePermission)
        {
            MyLog.i(TAG, "Creando árbol de directorios", MyLog.INFORMATION);
            if(CreateDirectories())
            {
                MyLog.i("Directories created", MyLog.INFORMATION);
            }
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it requests
     * WRITE_EXTERNAL_STORAGE on API 23 and above and returns false, and the answer is delivered to
     * onRequestPermissionsResult under PERMISSIONS_REQUEST_EXTERNAL_STORAGE. The argument is used
     * only for the check; the request always names WRITE_EXTERNAL_STORAGE.
     */
    private boolean checkStoragePermission(String storagePermission)
    {
        Set<String> permissionsRequested = new HashSet<>();
        boolean permissionResult = false;
        // Comprobar si se permite el uso a la memoria al almacenamiento externo
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MyLog.i("Permiso de almacenamiento externo denegado", MyLog.INFORMATION);
            if (Build.VERSION.SDK_INT > 22) { // Desde MARSHMALLOW (API 23)
                requestPermissions(permissionsRequested.toArray(new String[permissionsRequested.size()]), PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
            }
        }
        else // Permiso concedido
        {
            MyLog.i(TAG, "Permiso de almacenamiento externo concedido", MyLog.INFORMATION);
            permissionResult = true;
        }
        return permissionResult;
    }

    /**
     * Same pattern as checkStoragePermission, applied to READ_PHONE_STATE and answered under
     * PERMISSIONS_REQUEST_READ_PHONE_STATE.
     */
    private boolean checkTelephonePermission(String telephonePermission)
    {
        Set<String> permissionsRequested = new HashSet<>();
        boolean permissionResult = false;
        // Comprobar si se permite el acceso telefónico
        if (ContextCompat.checkSelfPermission(this, telephonePermission) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsRequested.add(Manifest.permission.READ_PHONE_STATE);
            MyLog.i("Permiso de acceso telefónico denegado",MyLog.INFORMATION);
            if(Build.VERSION.SDK_INT> 22){ // Desde MARSHMALLOW (API 23)
                requestPermissions(permissionsRequested.toArray(new String[permissionsRequested.size()]), PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }
        else // Permiso concedido
        {
            permissionResult = true ;
            MyLog.i("Permiso de acceso telefónico concedido",MyLog.INFORMATION);
        }
        MyLog.e(TAG,"Retornando",MyLog.INFORMATION);

        return permissionResult ;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Ends up true after the loop only if every result was granted. An empty result array, as
        // when the request is interrupted, leaves it false, which leads to the toast and finish
        // below.
        boolean permissionNotGrantedFlag = false ;
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
                // Each granted entry starts the log and creates the directories; the first denial
                // stops the loop, and an empty array does nothing. Only one permission is
                // requested under this code, so the body runs at most once.
                for (int permissionResult : grantResults)
                {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED)
                    {
                        MyLog.i("Negación del permiso de almacenamiento externo por parte del usuario",MyLog.INFORMATION);
                        break;
                    }
                    MyLog.createLogDir();
                    MyLog.CheckLogFileSize(truckID);
                    MyLog.appendLog("", MyLog.HLINE);
                    MyLog.i("Start UbiCargo " + MainApplication.APP_VERSION, MyLog.INFORMATION);
                    MyLog.i("Permiso de almacenamiento externo concedido creando árbol de directorios",MyLog.INFORMATION);
                    if(CreateDirectories())
                    {
                        MyLog.i("Directories created", MyLog.INFORMATION);
                    }
                }
                return;
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                for (int permissionResult : grantResults)
                {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED)
                    {
                        permissionNotGrantedFlag = false;
                        MyLog.i("Negación del permiso telefónico por parte del usuario",MyLog.INFORMATION);
                        break ;
                    }
                    else
                    {
                        permissionNotGrantedFlag = true;
                        MyLog.i("Permiso de acceso telefónico concedido",MyLog.INFORMATION);
                    }
                }
                // Phone access granted: the license can now be checked, mirroring the onCreate
                // path.
                if(permissionNotGrantedFlag)
                {
                    if(Licenses.HasAValidLicense(this))
                    {
                        MyLog.i("Check storage permission",MyLog.INFORMATION);
                        // Its result is not used here; if storage is already granted, no dialog
                        // appears and no directories are created on this path.
                        checkStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    else
                    {
                        MyLog.LogToast("Licencia inválida", Toast.LENGTH_LONG, this);
                        finish();
                    }
                }
                else
                {
                    // The license check is not attempted without phone access; the user is asked
                    // to grant it and the activity closes.
                    MyLog.LogToast("Por favor, conceda el permiso de acceso telefónico a fin de validar su licencia", Toast.LENGTH_LONG, this);
                    finish();
                }
                return;
            default:
               MyLog.i("PERMISSIONS_REQUEST_EXTERNAL_STORAGE fail", MyLog.INFORMATION);
        }
    }

    /**
     * Starts the log file for truckID, then builds an AppDirectory for the root, register and
     * backup-register paths. The two subdirectories are checked only once the root check passes,
     * and the result is true only when all three checks pass.
     */
    private boolean CreateDirectories()
    {
        boolean retVal = false;

        // Creating log path directories
        MyLog.createLogDir();
        MyLog.CheckLogFileSize(truckID);
        //Do initial entry in log file
        MyLog.appendLog("", MyLog.HLINE);
        MyLog.i("Start UbiCargo " + MainApplication.APP_VERSION, MyLog.INFORMATION);

        // Create all the pertinent directories

        AppDirectory appDir = new AppDirectory(DataUtils.getRootDirectory(),
                                               DataUtils.getRegisterDirectory(),
                                               DataUtils.getBackRegisterDirectory(),
                                               this);

        boolean rootDirOk = appDir.checkRootDirectory(appDir.getRootDir());
        boolean inputDirOk = false;
        boolean backDirOk = false;

        if (rootDirOk)
        {
            inputDirOk = appDir.checkSubDirectory(appDir.getInputDir());
            backDirOk  = appDir.checkSubDirectory(appDir.getBackupDir());
        }

        if (rootDirOk && inputDirOk && backDirOk)
        {
            retVal = true;
        }

        return retVal;
    }
}

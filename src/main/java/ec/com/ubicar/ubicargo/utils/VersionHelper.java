package ec.com.ubicar.ubicargo.utils;

import android.app.Activity;

public abstract class VersionHelper
{
    /**
     * Rebuilds the action bar menu, so onPrepareOptionsMenu runs again.
     */
    public static void refreshActionBarMenu(Activity activity)
    {
        activity.invalidateOptionsMenu();
    }
}

/*
 * Reads the device ID and network operator name once, at construction, from the telephony service.
 */
package ec.com.ubicar.ubicargo.utils.licenses;

import android.content.Context;
import android.telephony.TelephonyManager;

import ec.com.ubicar.ubicargo.utils.MyLog;

class PhoneUnicsNumbers
{
    //IMEI o ID
    private String _sImei;
    //Operadora
    private String _sOperator;

    PhoneUnicsNumbers(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both fields stay null if the service is unavailable; a SecurityException, such as one
        // thrown without the phone-state permission, leaves only the ID null.
        if (telephonyManager != null) {
            try
            {
                this._sImei = telephonyManager.getDeviceId();
            }
            catch (SecurityException se)
            {
                MyLog.i("Exception " + se.toString(), MyLog.SEVERE);
            }

            this._sOperator = telephonyManager.getNetworkOperatorName();
        }
    }

    String getsImei()
    {
        return _sImei;
    }

    public String getsOperator() {
        return _sOperator;
    }

}

/*
 * Decides whether the app may run on this device by matching its device ID against a fixed list.
 * When licensing is switched off in Settings, every device passes. Otherwise PhoneUnicsNumbers
 * reads the ID from the telephony service, and the result is true only on an exact match.
 */
package ec.com.ubicar.ubicargo.utils.licenses;

import android.content.Context;

import ec.com.ubicar.ubicargo.utils.MyLog;
import ec.com.ubicar.ubicargo.utils.Settings;

public class Licenses
{
	/**
	 * Compared with String.equals, so entries must match the reported ID exactly, including any
	 * leading zeros.
	 */
	private static String[] imei =
			{
                    "355002053846942",
                    "353325090370010",
                    "861299030264994",
                    "000000000000000",
                    "351812095091982",
                    "359123083809233",
                    "359123083809201",
                    "353886080034429",
                    "353420088024974",
                    "353744084841747",
                    "866643030832315",
                    "359459073038320",
                    "866224033165944",
                    "351574091391804",
                    "355262092195574",
                    "352624090100117",
                    "359587073697560",
                    "359587075336860",
                    "357485081947436",
                    "357485081947401",
                    "866224033999953",
                    "866224034000174",
                    "352226076112247",
                    "353111064392010",
                    "353111064392001",
                    "358465097597960",
                    "358465097597901",
                    "358466097597968",
                    "358466097597901"
            };

    public static boolean HasAValidLicense(Context context)
	{
		boolean b = false;

		if (Settings.LICENSES_ENABLED)
		{
			PhoneUnicsNumbers phoneUnicsNumbers = new PhoneUnicsNumbers(context);

			// If the ID could not be read it stays null, equals returns false for every entry, and
			// the check fails.
			for (String i : imei)
			{
				if (i.equals(phoneUnicsNumbers.getsImei()))
				{
					b = true;
					MyLog.i("LICENCIA OK",MyLog.INFORMATION);
					break;
				}
			}

			if (!b)
				MyLog.i("LICENCIA INVALIDA",MyLog.INFORMATION);

			return b;
		}
		else
		{
			return true;
		}
	}

}

// Stand-in for the vendor framework's miui.telephony.PhoneNumberUtils: a number's place and carrier (libphonenumber's geocoder and carrier).
package miui.telephony;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

public class PhoneNumberUtils {

    public static class PhoneNumber {

        /** Where the number is registered (a city or region, else the country) in the user's language, or "". */
        public static String getLocation(Context context, String number) {
            Phonenumber.PhoneNumber parsed = parse(context, number);
            return parsed == null ? "" : PhoneNumberOfflineGeocoder.getInstance()
                    .getDescriptionForNumber(parsed, context.getResources().getConfiguration().getLocales().get(0));
        }

        /** The carrier the number belongs to, in the user's language, or "" when it can't be told. */
        public static String getOperator(Context context, String number) {
            Phonenumber.PhoneNumber parsed = parse(context, number);
            return parsed == null ? "" : PhoneNumberToCarrierMapper.getInstance()
                    .getNameForNumber(parsed, context.getResources().getConfiguration().getLocales().get(0));
        }

        /** Parses the number, local numbers in the network's (else the SIM's, else the locale's) country. */
        private static Phonenumber.PhoneNumber parse(Context context, String number) {
            if (TextUtils.isEmpty(number)) {
                return null;
            }
            android.telephony.TelephonyManager tm =
                    context.getSystemService(android.telephony.TelephonyManager.class);
            String region = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(region)) {
                region = tm.getSimCountryIso();
            }
            if (TextUtils.isEmpty(region)) {
                region = Locale.getDefault().getCountry();
            }
            try {
                return PhoneNumberUtil.getInstance().parse(number, region.toUpperCase(Locale.ROOT));
            } catch (NumberParseException e) {
                return null;
            }
        }
    }
}

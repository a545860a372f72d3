// Stand-in for the vendor framework's miui.telephony.PhoneNumberUtils: a number's country (libphonenumber) and the network operator (Android).
package miui.telephony;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberUtils {

    public static class PhoneNumber {

        /** The display name of the country the number belongs to, or "" when it can't be told. */
        public static String getLocation(Context context, String number) {
            Phonenumber.PhoneNumber parsed = parse(context, number);
            String region = parsed == null ? null
                    : PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed);
            return region == null ? "" : new Locale("", region).getDisplayCountry();
        }

        /** The operator of the network the number reaches this phone on, or "" for no number. */
        public static String getOperator(Context context, String number) {
            if (parse(context, number) == null) {
                return "";
            }
            android.telephony.TelephonyManager tm =
                    context.getSystemService(android.telephony.TelephonyManager.class);
            String name = tm.getNetworkOperatorName();
            return TextUtils.isEmpty(name) ? TextUtils.emptyIfNull(tm.getSimOperatorName()) : name;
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

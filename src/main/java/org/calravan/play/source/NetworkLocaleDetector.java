package org.calravan.play.source;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.calravan.play.base.App;

/**
 * Where the device is: region (ISO country code), province and operator, from what the device
 * itself reports. The country comes from the mobile network, then the SIM, then the locale; the
 * operator from the network's or SIM's MCC/MNC. No lookup service is used, so the province, which
 * the device does not report, stays empty.
 */
public final class NetworkLocaleDetector {

    private static final NetworkLocaleDetector INSTANCE = new NetworkLocaleDetector();

    private volatile String region = "";
    private volatile String province = "";
    private volatile String operator = "";

    public static NetworkLocaleDetector getInstance() {
        return INSTANCE;
    }

    public void detect() {
        Context ctx = App.appContext;
        if (ctx == null) return;
        String country = "";
        String mccMnc = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getNetworkCountryIso();
                if (country == null || country.isEmpty()) country = tm.getSimCountryIso();
                mccMnc = tm.getNetworkOperator();
                if (mccMnc == null || mccMnc.isEmpty()) mccMnc = tm.getSimOperator();
            }
        } catch (Throwable ignored) {
        }
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        operator = operatorOf(mccMnc);
        region = country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** Operator name for a mainland MCC/MNC, or "" when unknown. */
    public static String operatorOf(String mccMnc) {
        if (mccMnc == null) return "";
        switch (mccMnc) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "移动";
            case "46001": case "46006": case "46009":
                return "联通";
            case "46003": case "46005": case "46011":
                return "电信";
            case "46015":
                return "广电";
            default:
                return "";
        }
    }

    public String getRegion() {
        return region;
    }

    public String getProvince() {
        return province;
    }

    public String getOperator() {
        return operator;
    }
}

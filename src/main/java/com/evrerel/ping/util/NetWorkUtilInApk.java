/*
 * Static helpers that query ConnectivityManager and TelephonyManager for connection state, network
 * type names and an operator label taken from the subscriber ID. getCurrentNetworkType maps the
 * active connection to WIFI or to a mobile name. For that, switchToGetLocalNetworkType turns the
 * subtype code into a raw name, and for several 3G names the label from getOperationInfo chooses
 * between two spellings. Subtypes without a case fall back to the platform's subtype name through
 * getCurrentNetworkNoWifi. getRadioNetworkType does a similar mapping from the telephony network
 * type, and no state is kept between calls.
 */
package com.evrerel.ping.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 获取网络类型
 */
public class NetWorkUtilInApk {
    /**
     * Judge whether current network is available
     *
     * @param context the context
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true as soon as any network in getAllNetworkInfo is CONNECTED, not only the
        // active one; a null manager or array gives false, and a null context throws.
        ConnectivityManager mgrConn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgrConn != null) {
            NetworkInfo[] netInfos = mgrConn.getAllNetworkInfo();
            if (netInfos != null) {
                for (int i = 0; i < netInfos.length; i++) {
                    if (netInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String getCurrentNetworkType(
            Context mContext) {
        String network_type = "UNKNOWN";
        // A null context or manager here throws NullPointerException, unlike in
        // isNetworkAvailable.
        ConnectivityManager mConnectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();

        // Connecting counts as well as connected; with no active network, or a type other than
        // wifi or mobile, the result stays UNKNOWN.
        if (info != null && info.isConnectedOrConnecting()) {
            int nType = info.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                network_type = "WIFI";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is mapped to a raw name first; the operator label is fetched for
                // every mobile connection, even for names that never use it.
                int nSubType = mConnectivity.getActiveNetworkInfo().getSubtype();
                String rawNetworkType = switchToGetLocalNetworkType(nSubType,
                        mContext);
                network_type = rawNetworkType;
                String operation = getOperationInfo(mContext);
                // Most names map to themselves or to a longer form, for example "EVDO rev. A"
                // becomes "CDMA EVDO A". Names with no branch here, such as "iDen", "TD-SCDMA" or
                // a fallback subtype name, are returned unchanged.
                if (rawNetworkType.equalsIgnoreCase("1xRTT")) {
                    network_type = "CDMA 1x";
                } else if (rawNetworkType.equalsIgnoreCase("CDMA")) {
                    network_type = "CDMA";
                } else if (rawNetworkType.equalsIgnoreCase("EDGE")) {
                    network_type = "EDGE";
                } else if (rawNetworkType.equalsIgnoreCase("eHRPD")) {
                    network_type = "eHRPD";
                } else if (rawNetworkType.equalsIgnoreCase("EVDO rev. 0")) {
                    network_type = "CDMA EVDO 0";
                } else if (rawNetworkType.equalsIgnoreCase("EVDO rev. A")) {
                    network_type = "CDMA EVDO A";
                } else if (rawNetworkType.equalsIgnoreCase("EVDO rev. B")) {
                    network_type = "CDMA EVDO B";
                } else if (rawNetworkType.equalsIgnoreCase("GPRS")) {
                    network_type = "GPRS";
                } else if (rawNetworkType.equalsIgnoreCase("HSDPA")) {
                    // The label from getOperationInfo's first prefix group selects the TD-SCDMA
                    // form; the second group, or the label for prefix 41004, selects WCDMA; any
                    // other label, including N/A, keeps the raw name, such as plain "HSDPA".
                    if (operation.contains("CMCC")) {
                        network_type = "TD-SCDMA HSDPA";
                    } else if ((operation.contains("CUCC"))
                            || (operation.contains("CMPAK"))) {
                        network_type = "WCDMA HSDPA";
                    }
                } else if (rawNetworkType.equalsIgnoreCase("HSPA")) {
                    if (operation.contains("CMCC")) {
                        network_type = "TD-SCDMA HSPA";
                    } else if ((operation.contains("CUCC"))
                            || (operation.contains("CMPAK"))) {
                        network_type = "WCDMA HSPA";
                    }
                } else if (rawNetworkType.equalsIgnoreCase("HSPA+")) {
                    if (operation.contains("CMCC")) {
                        network_type = "TD-SCDMA HSDPA";
                    } else if ((operation.contains("CUCC"))
                            || (operation.contains("CMPAK"))) {
                        network_type = "WCDMA HSPA+";
                    }
                } else if (rawNetworkType.equalsIgnoreCase("HSUPA")) {
                    if (operation.contains("CMCC")) {
                        network_type = "TD-SCDMA HSUPA";
                    } else if ((operation.contains("CUCC"))
                            || (operation.contains("CMPAK"))) {
                        network_type = "WCDMA HSUPA";
                    }
                } else if (rawNetworkType.equalsIgnoreCase("LTE")) {
                    network_type = "LTE";
                } else if (rawNetworkType.equalsIgnoreCase("UMTS")) {
                    // UMTS is renamed only for the two operator groups; getRadioNetworkType
                    // instead always names it WCDMA.
                    if (operation.contains("CMCC")) {
                        network_type = "TD-SCDMA";
                    } else if ((operation.contains("CUCC"))
                            || (operation.contains("CMPAK"))) {
                        network_type = "WCDMA";
                    }
                }
            }
        }
        return network_type;
    }

    /**
     * This switch lists the same codes as getRadioNetworkType except that UMTS stays "UMTS"; the
     * context is used only by the default fallback.
     */
    private static String switchToGetLocalNetworkType(int nSubType,
                                                      Context mContext) {
        String networkTypeName;
        switch (nSubType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkTypeName = "TD-SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeName = "UMTS";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkTypeName = "UNKNOWN";
                break;
            default:
                // Codes without a case fall back to getCurrentNetworkNoWifi, so the result can be
                // any name the platform reports; such names pass through getCurrentNetworkType's
                // chain unchanged unless they match a branch.
                networkTypeName = getCurrentNetworkNoWifi(mContext);

        }
        return networkTypeName;
    }

    /**
     * 获取当前活动网络的子类型名称，无连接时返回UNKNOWN
     */
    public static String getCurrentNetworkNoWifi(Context context) {
        String network_type = "UNKNOWN";
        ConnectivityManager mConnectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        // The active network's type is not checked, so a wifi connection also yields its subtype
        // name; a null context or manager throws.
        if (info != null && info.isConnectedOrConnecting()) {
            network_type = info.getSubtypeName();
        }
        return network_type;
    }

    public static String getOperationInfo(Context context) {
        // A null context gives N/A, the same result as a missing subscriber ID.
        if (context == null) {
            return "N/A";
        }
        TelephonyManager telephoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return getOperationInfo(telephoneManager);
    }

    public static String getOperationInfo(TelephonyManager telephoneManager) {
        String IMSI = null;
        // A null manager, or any exception from getSubscriberId such as a SecurityException when
        // permission is missing, is swallowed and leads to N/A.
        try {
            IMSI = telephoneManager.getSubscriberId();
        } catch (Exception localException) {
        }
        String operation = null;
        if (IMSI != null) {
            // Groups are tested in order. Within a group the prefixes have the same length and
            // differ, so exactly one inner check matches and sets its two-digit suffix; an ID
            // starting 46007 gives the first group's label ending "(07)".
            if ((IMSI.startsWith("46000")) || (IMSI.startsWith("46002"))
                    || (IMSI.startsWith("46007"))) {
                if (IMSI.startsWith("46000")) {
                    operation = "CMCC(00)";
                }
                if (IMSI.startsWith("46002")) {
                    operation = "CMCC(02)";
                }
                if (IMSI.startsWith("46007")) {
                    operation = "CMCC(07)";
                }
            } else if ((IMSI.startsWith("46001"))
                    || (IMSI.startsWith("46006"))) {
                if (IMSI.startsWith("46001")) {
                    operation = "CUCC(01)";
                }
                if (IMSI.startsWith("46006")) {
                    operation = "CUCC(06)";
                }
            } else if ((IMSI.startsWith("46003"))
                    || (IMSI.startsWith("46005"))) {
                if (IMSI.startsWith("46003")) {
                    operation = "CTCC(03)";
                }
                if (IMSI.startsWith("46005")) {
                    operation = "CTCC(05)";
                }
            } else if (IMSI.startsWith("46020")) {
                operation = "--(20)";
            } else if (IMSI.startsWith("41004")) {
                operation = "ZONG CMPAK(04)";
            } else {
                // Unlisted prefixes give N/A, as does a null ID, so this method never returns
                // null.
                operation = "N/A";
            }

        } else {
            operation = "N/A";
        }
        return operation;
    }

    public static String getRadioNetworkType(Context context) {
        // A null context gives UNKNOWN; a null TelephonyManager would throw at getNetworkType.
        if (context == null) {
            return "UNKNOWN";
        }
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkTypeName;
        // Uses TelephonyManager's network type rather than the connection that ConnectivityManager
        // reports as active, and needs no operator label.
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeName = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkTypeName = "TD-SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                // Here UMTS is reported as WCDMA whatever the operator.
                networkTypeName = "WCDMA";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkTypeName = "UNKNOWN";
                break;
            default:
                // As in switchToGetLocalNetworkType, unlisted codes take the active network's
                // subtype name.
                networkTypeName = getCurrentNetworkNoWifi(context);

        }
        return networkTypeName;
    }

    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only the DISCONNECTED state is excluded by this string check; CONNECTING,
            // DISCONNECTING and the other states fall through to isAvailable, which decides the
            // result. A null context gives false.
            if (mWiFiNetworkInfo != null && !mWiFiNetworkInfo.getState().toString().contains("DISCONNECTED"))
                isConnected = mWiFiNetworkInfo.isAvailable();
        }
        return isConnected;
    }
}

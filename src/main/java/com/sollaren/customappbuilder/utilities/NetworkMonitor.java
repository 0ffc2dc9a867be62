/*
 * Singleton that reports the device's current network and carrier details for the app. start wires
 * it to the telephony, connectivity and Wi-Fi services and registers it for signal-strength
 * callbacks. onSignalStrengthsChanged caches GSM, CDMA and EVDO readings, which getRssi uses when
 * the active network is not Wi-Fi and no registered LTE cell reports a negative dBm.
 * getNetworkInfo and getNetworkTypeName describe the active connection as text, and getCarrierInfo
 * reads the SIM operator. start must run before any other call, since until then the service
 * fields are null; stop unregisters the callback.
 */
package com.sollaren.customappbuilder.utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.CarrierInfo;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkMonitor extends PhoneStateListener {


    /**
     * Named Log, this is an SLF4J logger and not android.util.Log.
     */
    final static private Logger Log = LoggerFactory.getLogger(NetworkMonitor.class);

    /**
     * Set by the signal callback; getRssi picks gsmRssi over the CDMA and EVDO values when it is
     * true.
     */
    private boolean isGsm = false;

    private Context context;

    private TelephonyManager telephonyManager;

    private ConnectivityManager connectivityManager;

    private WifiManager wifiManager;

    /**
     * Shared by the whole process; getInstance is synchronized so two threads can't each create
     * one.
     */
    private static NetworkMonitor instance = null;

    /**
     * The three signal fields below start at 0 and hold the last callback's values; until the
     * first callback, getRssi on a non-LTE mobile network returns 0.
     */
    private int cdmaRssi = 0;

    private int evdoRssi = 0;

    private int gsmRssi = 0;

    private NetworkMonitor(){}

    public static synchronized NetworkMonitor getInstance() {

        if (instance == null)
            instance = new NetworkMonitor();

        return instance;
    }

    /**
     * Needs fine location permission to list cells and returns 0 without it. The loop does not
     * stop early, so if several registered LTE cells appear, the last one's dBm wins.
     */
    private int getLteRssi(){

        int rssi = 0;

        if(PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            List<CellInfo> info = telephonyManager.getAllCellInfo();
            if(info != null) {
                CellInfo cell;
                for (int i = 0; i < info.size(); i++) {
                    cell = info.get(i);
                    if (cell.isRegistered()) {
                        if (cell instanceof CellInfoLte) {
                            CellInfoLte cellLte = (CellInfoLte) cell;
                            CellSignalStrengthLte rssiLte = cellLte.getCellSignalStrength();
                            rssi = rssiLte.getDbm();
                        }
                    }
                }
            }
        }

        return rssi;
    }

    /**
     * Returns 0 when there is no connection info, the same value getRssi uses for "no reading".
     */
    private int getWifiRssi(){
        int rssi = 0;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
            rssi = wifiInfo.getRssi();

        return rssi;
    }


    /**
     * Stamps the result with the current UTC time. Empty operator name or country code are stored
     * as null, not as empty strings.
     */
    public CarrierInfo getCarrierInfo(){

        CarrierInfo carrierInfo = new CarrierInfo();

        carrierInfo.setUtcTimeTag(DateTime.now(DateTimeZone.UTC));

        carrierInfo.setName(telephonyManager.getSimOperatorName());

        if (TextUtils.isEmpty(carrierInfo.getName()))
            carrierInfo.setName(null);

        carrierInfo.setISOCountryCode(telephonyManager.getSimCountryIso());

        if (TextUtils.isEmpty(carrierInfo.getISOCountryCode()))
            carrierInfo.setISOCountryCode(null);

        String operatorCode = telephonyManager.getSimOperator();
        String mcc = null;
        String mnc = null;

        // The SIM operator code is split after three characters, so "310260" gives MCC "310" and
        // MNC "260". An empty code marks the device as Wi-Fi only and leaves both null.
        if (!TextUtils.isEmpty(operatorCode)){
            mcc = operatorCode.substring(0,3);
            mnc = operatorCode.substring(3);
            carrierInfo.setWifiOnlyDevice(false);
        }
        else{
            carrierInfo.setWifiOnlyDevice(true);
        }

        carrierInfo.setMCC(mcc);
        carrierInfo.setMNC(mnc);

        return carrierInfo;
    }

    /**
     * Returns "/"-separated segments for the active connection: one for Wi-Fi, or one per
     * registered cell otherwise. With no active network it takes the cellular branch; below API 17
     * a non-Wi-Fi connection yields an empty string.
     */
    @SuppressLint("NewApi")
    public String getNetworkInfo() {
        StringBuffer sb = new StringBuffer();

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            //DETECCIÓN Y GESTIÓN DE LAS CONEXIONES WIFI
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                // The SSID is reported with its surrounding double quotes, so they are stripped
                // before formatting.
                ssid = ssid.replace("\"", "");
                String bssid = wifiInfo.getBSSID();
                String wifi = String.format(Locale.US, "WIFI SSID:%s;BSSID:%s/", ssid, bssid);
                sb.append(wifi);
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            //DETECCIÓN Y GESTIÓN DE LAS CONEXIONES CELULARES
            if (PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                List<CellInfo> info = telephonyManager.getAllCellInfo();
                if (info != null) {
                    CellInfo cell;
                    for (int i = 0; i < info.size(); i++) {
                        cell = info.get(i);
                        if (cell.isRegistered()) {
                            if (cell instanceof CellInfoGsm) {
                                CellInfoGsm cellGsm = (CellInfoGsm) cell;
                                android.telephony.CellIdentityGsm cellId = cellGsm.getCellIdentity();
                                String sCellId = String.format(Locale.US, "GSM CID:%d;LAC:%d;MCC:%d;MNC:%d/", cellId.getCid(), cellId.getLac(), cellId.getMcc(), cellId.getMnc());
                                sb.append(sCellId);
                            } else if (cell instanceof CellInfoCdma) {
                                CellInfoCdma cellCdma = (CellInfoCdma) cell;
                                android.telephony.CellIdentityCdma cellId = cellCdma.getCellIdentity();
                                String sCellId = String.format(Locale.US, "CDMA BSID:%d;LAT%d;LON:%d;NID:%d;SID:%d/", cellId.getBasestationId(), cellId.getLatitude(), cellId.getLongitude(), cellId.getNetworkId(), cellId.getSystemId());
                                sb.append(sCellId);
                            } else if (cell instanceof CellInfoLte) {
                                CellInfoLte cellLte = (CellInfoLte) cell;
                                android.telephony.CellIdentityLte cellId = cellLte.getCellIdentity();
                                String sCellId = String.format(Locale.US, "LTE CI:%d;MCC:%d;MNC:%d;PCI:%d;TAC:%d/",
                                        cellId.getCi(), cellId.getMcc(), cellId.getMnc(), cellId.getPci(), cellId.getTac()
                                );
                                sb.append(sCellId);
                            } else {
                                // Registered cells of any other type are still counted, so the
                                // number of segments matches the number of registered cells.
                                sb.append("Unknown/");
                            }
                        }
                    }
                }
            } else {
                sb.append("Fine location permission denied/");
            }
        }

        // Each segment ends with "/", so the last one is cut: "GSM …/LTE …/" becomes "GSM …/LTE
        // …".
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Wi-Fi is reported by name; otherwise the telephony network-type code picks the label, and
     * any code outside 1 to 15 gives "Unknown".
     */
    public String getNetworkTypeName() {
        String conType = "Unknown";

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            conType = "WIFI";
        }
        else {
            int networkType = telephonyManager.getNetworkType();

            switch (networkType) {
                case 1:
                    conType = "GPRS";
                    break;
                case 2:
                    conType = "EDGE";
                    break;
                case 3:
                    conType = "UMTS";
                    break;
                case 4:
                    conType = "CDMA";
                    break;
                case 5:
                    conType = "EVDO rev. 0";
                    break;
                case 6:
                    conType = "EVDO rev. A";
                    break;
                case 7:
                    conType = "1xRTT";
                    break;
                case 8:
                    conType = "HSDPA";
                    break;
                case 9:
                    conType = "HSUPA";
                    break;
                case 10:
                    conType = "HSPA";
                    break;
                case 11:
                    conType = "iDen";
                    break;
                case 12:
                    conType = "EVDO rev. B";
                    break;
                case 13:
                    conType = "LTE";
                    break;
                case 14:
                    conType = "eHRPD";
                    break;
                case 15:
                    conType = "HSPA+";
                    break;
                default:
                    conType = "Unknown";
                    break;
            }

        }

        return conType;
    }

    /**
     * Returns a signal reading for the active network, with 0 meaning none. On mobile, a negative
     * LTE dBm is kept. Otherwise the cached GSM value is used if the last callback was GSM, then
     * CDMA dBm unless it equals -120, then EVDO dBm under the same test, else 0.
     */
    public int getRssi() {

        int pwr;

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI){

                pwr = getWifiRssi();

            } else{ //Monitor las conexiones móviles

                pwr = getLteRssi();

                // An empty branch on purpose: a negative value means a real LTE reading was found,
                // so pwr is left as it is.
                if (pwr < 0) {
                } else if (isGsm) {
                    pwr = gsmRssi;
                } else if (cdmaRssi != -120) {
                    pwr = cdmaRssi;
                } else if (evdoRssi != -120) {
                    pwr = evdoRssi;
                } else {
                    //Ha sido imposible monitorizar la potencia de señal.
                    pwr = 0;
                }
            }
        } else {
            //No existe conexión a Internet (WIFI ni MÓVIL)
            pwr = 0;
        }

        return pwr;

    }

    /**
     * False when there is no active network; "connecting" counts as available.
     */
    public boolean isNetworkDataAvailable(){
        boolean networkDataAvailable = false;

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null)
            networkDataAvailable = netInfo.isConnectedOrConnecting();

        return networkDataAvailable;
    }

    /**
     * Runs on the telephony callback thread and only stores the raw values; getRssi reads them
     * later.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signal) {
        isGsm = signal.isGsm();
        gsmRssi = signal.getGsmSignalStrength();
        evdoRssi = signal.getEvdoDbm();
        cdmaRssi = signal.getCdmaDbm();
    }

    /**
     * Reconfigures only when given a different context, so repeated calls with the same context
     * don't register the listener twice.
     */
    public void start(Context context) {

        if (this.context == null || !this.context.equals(context)){

            Log.debug("Starting network monitor");

            this.context = context;

            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

    }

    /**
     * Only the listener and context are released; the manager fields are kept, and the next start
     * repeats the setup because context is null.
     */
    public void stop(){

        if (context != null) {

            Log.debug("Stopping network monitor");

            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

            context = null;
        }
    }
}

/*
 * Reports the device's Wi-Fi address and the first other IPv4 address, each with a dotted subnet
 * mask, as one JSON object. get collects a raw {ip, subnet} pair from the Wi-Fi manager and
 * another from the first non-loopback IPv4 address on any interface not named wlan0. extractIpInfo
 * then turns each pair into an object or JSON null. Both subnet lookups go through getIPv4Subnet,
 * which finds the owning interface and converts its prefix length to a mask with
 * getIPv4SubnetFromNetPrefixLength.
 */
package com.ralteTec.device;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

public class NetworkInfo {
    private static final String RESULT_WIFI_KEY = "wifi";
    private static final String RESULT_CARRIER_KEY = "carrier";
    private static final String RESULT_IP_KEY = "ip";
    private static final String RESULT_SUBNET_KEY = "subnet";

    public static JSONObject get(Activity activity) throws Exception {
        String[] wifiIp = NetworkInfo.getWiFiIPAddress(activity);
        String[] mobileIp = NetworkInfo.getCarrierIPAddress();

        JSONObject wifi = NetworkInfo.extractIpInfo(wifiIp);
        JSONObject mobile = NetworkInfo.extractIpInfo(mobileIp);

        JSONObject json = new JSONObject();
        // JSONObject.NULL is stored rather than Java null because org.json's put with a null value
        // removes the key, so callers would lose the wifi or carrier key entirely.
        json.put(RESULT_WIFI_KEY, wifi == null ? JSONObject.NULL : wifi);
        json.put(RESULT_CARRIER_KEY, mobile == null ? JSONObject.NULL : mobile);

        return json;
    }

    private static JSONObject extractIpInfo(String[] ipinfo) throws Exception {
        String ip = ipinfo[0];
        String subnet = ipinfo[1];
        if(ip != null && !ip.equals("0.0.0.0")) {
            JSONObject json = new JSONObject();
            json.put(RESULT_IP_KEY, ip);
            json.put(RESULT_SUBNET_KEY, subnet);
            return json;
        }
        return null;
    }

    private static String[] getWiFiIPAddress(Activity activity) {
        Context context = activity.getApplicationContext();

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        int ipInt = wifiInfo.getIpAddress();
        // The int holds the address low byte first, so octets are read from the low end:
        // 0x0101A8C0 gives 192.168.1.1.
        String ipAddress = String.format("%d.%d.%d.%d", (ipInt & 0xff),(ipInt >> 8 & 0xff),(ipInt >> 16 & 0xff),(ipInt >> 24 & 0xff));
        String subnet;
        try{
            InetAddress netAddress = InetAddress.getByName(ipAddress);
            subnet = getIPv4Subnet(netAddress);
        } catch(Exception ex) { ex.printStackTrace(); subnet = ""; }

        return new String[] {ipAddress, subnet};
    }

    private static String[] getCarrierIPAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns on the first match, so with several candidate interfaces the result
                    // depends on the order getNetworkInterfaces yields them.
                    if (inetAddress.isLoopbackAddress() == false && !intf.getName().equals("wlan0") && (inetAddress instanceof Inet4Address)) {
                        return new String[]{inetAddress.getHostAddress(), NetworkInfo.getIPv4Subnet(inetAddress) };
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // When no address matches or the interface list cannot be read, this null pair makes
        // extractIpInfo return null.
        return new String[]{null, null};
    }

    public static String getIPv4Subnet(InetAddress addr) {
        try {
            NetworkInterface netInterface= NetworkInterface.getByInetAddress(addr);
            // The mask comes from the first non-loopback IPv4 address bound to the interface, and
            // any exception during the lookup returns "".
            for (InterfaceAddress netInt : netInterface.getInterfaceAddresses()) {
                if(netInt.getAddress().isLoopbackAddress() == false && netInt.getAddress() instanceof Inet4Address)
                    return getIPv4SubnetFromNetPrefixLength(netInt.getNetworkPrefixLength()).getHostAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static InetAddress getIPv4SubnetFromNetPrefixLength(int netPrefixLength) {
        // Arithmetic right shift of the sign bit fills in the leading mask bits
        int shft = Integer.MIN_VALUE;
        for (int i = netPrefixLength - 1; i > 0; i--) {
            shft >>= 1;
        }
        int oct1 = (shft >> 24) & 0xff;
        int oct2 = (shft >> 16) & 0xff;
        int oct3 = (shft >> 8) & 0xff;
        int oct4 = shft & 0xff;
        try {
            // Building a dotted literal lets getByName parse the mask directly without a name
            // lookup.
            return InetAddress.getByName(Integer.toString(oct1) + "." + Integer.toString(oct2) + "." + Integer.toString(oct3) + "." + Integer.toString(oct4));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}

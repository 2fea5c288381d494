/*
 * Checks connectivity in several ways: the system's view of the active network, a DNS lookup with
 * a reachability probe, a shell ping, resolution of a fixed public host, and an HTTPS request to
 * that host. Only getNetWorkState and isConnect answer without touching the network; the others
 * block on network I/O or a child process and belong off the main thread. Each probe returns a
 * plain boolean, and most log their outcome.
 */
package com.vallerex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;

public class NetUtils {

    /**
     * 没有网络
     */
    public static final int NETWORK_NONE = -2;

    /**
     * 移动数据网络
     */
    public static final int NETWORK_MOBILE = 0;

    /**
     * wifi网络
     */
    public static final int NETWORK_WIFI = 1;

    public static  final int TYPE_ETHERNET = 9;

    public static boolean isConnect(Context context) {
        // Any connected code (0, 1 or 9) passes; only NETWORK_NONE (-2) falls below the threshold.
        return (getNetWorkState(context) > -1);
    }

    /**
     * 获取当前网络类型
     *
     * @return -2, 0, 1, 9
     */
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // A connected network of any type other than Wi-Fi, mobile or type 9 is still reported as
        // NETWORK_NONE, so isConnect returns false for it.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_MOBILE;
            } else if (activeNetworkInfo.getType() == TYPE_ETHERNET) {
                return TYPE_ETHERNET;
            } else {
                return NETWORK_NONE;
            }
        } else {
            return NETWORK_NONE;
        }
    }


    public static boolean isReachable(String server) {
        try {
            InetAddress inetAddress = InetAddress.getByName(server);
            // Resolves the name, then probes with a 1000 ms timeout. A failed lookup, or a network
            // call made on the main thread, ends in the Throwable catch and returns false.
            if (inetAddress.isReachable(1000)) {
                LogUtils.INSTANCE.d("morse", server + " pingNet Success");
                return true;
            } else {
                LogUtils.INSTANCE.d("morse", server + " pingNet Failure");
            }
        } catch (Throwable th) {
            LogUtils.INSTANCE.d("morse", server + " pingNet Failure " + th.getMessage());
        }
        return false;
    }

    public static boolean pingNet(String server) {
        try {
            // Sends one packet with a one-second deadline and blocks until the process exits; ping
            // exits with 0 only when a reply arrived.
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 1 " + server);
            int status = p.waitFor();
            if (status == 0) {
                LogUtils.INSTANCE.d("morse", server + " pingNet Success");
                return true;
            } else {
                LogUtils.INSTANCE.d("morse", server + " pingNet Failure");
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.d("morse", server + " pingNet Failure " + e.getMessage());
        }

        return false;
    }

    /**
     * 通过百度域名解析测试网络
     */
    public static boolean analysisNet() {
        boolean ret = false;
        try {
            InetAddress inetAddress = InetAddress.getByName("www.baidu.com");
            // Only a non-loopback IPv4 result counts; an IPv6 address leaves ret false.
            if (inetAddress.isLoopbackAddress()) {
                ret = false;
            } else if (inetAddress instanceof Inet4Address) {
                ret = true; // ipv4格式
            }
        } catch (Throwable th) {
            ret = false;
            String failure = "analysisNet onFailure 1 " + th;
        }
        return ret;
    }

    public static boolean isNetOnline() {
        boolean result = false;
        // At most two attempts. Any response on the first attempt breaks out of the loop, while an
        // exception sets result false and tries once more.
        for (int index = 0; index < 2; index++) {
            try {
                String str = "https://www.baidu.com";
                URL localURL = new URL(str);
                HttpURLConnection httpURLConnection = (HttpURLConnection) localURL.openConnection();

                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == 200) {
                    result = true;
                }
                break;
            } catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

}

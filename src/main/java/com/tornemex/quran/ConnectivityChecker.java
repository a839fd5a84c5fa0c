/*
 * Scans the device's network interfaces on each call and stops at the first one that is up and not
 * loopback; an up interface need not reach any server.
 */
package com.tornemex.quran;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over: some network interface other than
 * loopback is up. It needs no Context.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, which counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}

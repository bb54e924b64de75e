/*
 * Checks connectivity only from java.net interface state, without contacting any host, so an
 * interface that is up and has an address counts even if it has no route out.
 */
package com.draderen.farrukoofflinealbums;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    /**
     * True when a network interface other than loopback is up and has an address.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, which ends the
            // loop and gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // A failure to list the interfaces is printed and treated as no network.
            ex.printStackTrace();
        }
        return false;
    }
}

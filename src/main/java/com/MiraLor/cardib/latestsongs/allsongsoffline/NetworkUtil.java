/*
 * A single static check over the machine's network interfaces. It answers true at the first
 * interface that is up and not loopback, which shows a link exists but not that any server is
 * reachable.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interfaces to read
        }
        // Also reached when reading the interfaces throws SocketException.
        return false;
    }
}

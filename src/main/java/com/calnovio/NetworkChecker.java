package com.calnovio;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkChecker {
	// A network is reachable when an interface other than loopback is up with an address beyond its own link
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				for (NetworkInterface networkInterface : Collections.list(interfaces)) {
					if (networkInterface.isUp() && !networkInterface.isLoopback()) {
						for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
							if (!address.isLinkLocalAddress()) {
								return true;
							}
						}
					}
				}
			}
		}
		catch (SocketException e) {
			// No interface can be read: no network
		}
		return false;
	}
}

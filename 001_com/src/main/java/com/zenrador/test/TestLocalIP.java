/*
 * Prints the host address and host name of every non-loopback address on every network interface,
 * collecting them into a list first.
 */
package com.zenrador.test;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TestLocalIP {
	public static void main(String[] strg) {
		try {
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			List<InetAddress> list = new ArrayList<InetAddress>();

			while (en.hasMoreElements()) {
				// NetworkInterface
				NetworkInterface i = (NetworkInterface) en.nextElement();
				// get addresses of this interface
				Enumeration en2 = i.getInetAddresses();

				while (en2.hasMoreElements()) {
					InetAddress addr = (InetAddress) en2.nextElement();
					if (!addr.isLoopbackAddress())
						list.add(addr);
				}
			}

			for (InetAddress addr : list) {
				// getHostName may do a reverse lookup and returns the address text when no name
				// resolves.
				System.out.println("addr=" + addr.getHostAddress() + ",name="
						+ addr.getHostName());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Collects the host's non-loopback IPv4 address strings from every network interface and remembers
 * the first one in currentServerIp, which OpEvent uses for its IP fields. It returns null, and
 * leaves currentServerIp unset, when no address qualifies or the interface lookup throws
 * SocketException.
 */
package com.talreren.clogger.client;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SystemIP {
    public  static String currentServerIp = null;
    public static String[] getHostIp() {
		try {
			Enumeration<NetworkInterface> ifs = NetworkInterface
					.getNetworkInterfaces();
			List<String> ips = new ArrayList<String>();
			while (ifs.hasMoreElements()) {
				NetworkInterface ni = ifs.nextElement();
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress ip = addresses.nextElement();
					// Drops the leading "/" that InetAddress.toString puts before the literal
					// address when no host name is attached.
					String ipstr = ip.toString().substring(1);
					if (!ip.isLoopbackAddress()
							&& !ipstr.startsWith("127.0.0.1")) {
						// Any address with a colon after its first character is skipped, which
						// keeps IPv6 text out of the list.
						if (ipstr.indexOf(":") <= 0)
							ips.add(ipstr);
					}
				}
				
			}
            if(ips.size() <= 0){
                return null;
            }
            // The first collected address becomes the process-wide IP, in interface enumeration
            // order.
            currentServerIp = ips.get(0);
			return ips.toArray(new String[0]);

		} catch (SocketException e) {
			e.printStackTrace();

		}
		return null;
	}
}

package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Utility methods for the system this program runs on. */
public class SystemUtils {

	/** Returns the name of this host, or "localhost" if it can't be determined. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}

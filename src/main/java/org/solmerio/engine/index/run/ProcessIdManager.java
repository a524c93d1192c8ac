package org.solmerio.engine.index.run;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides the id of this server process, unique among the processes sharing a
 * storage: host name, OS process id and start time.
 */
public class ProcessIdManager {

	/** The id of this process. */
	private static final String PROCESS_ID = createProcessId();

	/** Creates the id of this process. */
	private static String createProcessId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "unknown-host";
		}
		return host + "-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis();
	}

	/** Returns the id of this process. */
	public static String getProcessId() {
		return PROCESS_ID;
	}
}

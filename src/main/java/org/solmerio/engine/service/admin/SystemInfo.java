package org.solmerio.engine.service.admin;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.index.run.ProcessInfoIndex.ProcessInfo;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceLoadRecorder;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OperatingSystem;

/** Information about the system host the service is running on. */
@SuppressWarnings("unused")
public class SystemInfo {

	/** CPU info. */
	private CPUInfo cpuInfo;

	/** Memory info. */
	private MemoryInfo systemMemory;

	/** Java info. */
	private final JavaInfo java = new JavaInfo();

	/** OS info. */
	private OSInfo osInfo;

	/** File system information. */
	private final List<FileSystemInfo> fileSystems = new ArrayList<>();

	/** Information about running processes. */
	private final List<ProcessInfo> processes;

	/** Human readable uptime. */
	private final String uptime;

	/**
	 * Path to the Melnevo installation directory. Can be null if the MELNEVO_HOME attribute is not set.
	 */
	private String melnevoHome;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** The number of active users. */
	private final int numberOfActiveUsers;

	/** The number of service calls per minute. */
	private final int serviceCallsPerMinute;

	/** Constructor. */
	public SystemInfo(List<ProcessInfo> processes, ServerConfiguration config, ILogger logger) {
		fillFileSystemInfo();
		this.processes = processes;
		this.serverConfiguration = config;
		// Throwable is caught, not only Exception, so that errors raised by the OSHI library also
		// fall back to placeholders and the constructor still completes.
		try {
			fillDataFromOshi();
		} catch (Throwable t) {
			// All three fields are replaced even if some were already filled, so a partial OSHI
			// result is never mixed with placeholders and the getters never return null.
			osInfo = new OSInfo();
			systemMemory = new MemoryInfo();
			cpuInfo = new CPUInfo();
			logger.error("Error obtaining system information: " + t.getMessage(), t);
		}

		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		// getUptime is in milliseconds since the JVM started.
		Duration duration = Duration.ofMillis(mxBean.getUptime());
		uptime = formatDuration(duration);

		// An unset (null) or empty variable is kept as is. Otherwise a relative value is resolved
		// against the working directory.
		melnevoHome = System.getenv("MELNEVO_HOME");
		if (!StringUtils.isEmpty(melnevoHome)) {
			melnevoHome = new File(melnevoHome).getAbsolutePath();
		}

		// These values are captured once, when the object is built.
		this.numberOfActiveUsers = ServiceLoadRecorder.getInstance().getActiveUsers();
		this.serviceCallsPerMinute = ServiceLoadRecorder.getInstance().getServiceCallsPerMinute();
	}

	/**
	 * This library can fail to obtain data on some platforms. Therefore make sure to call it only from a try { }
	 * catch block to avoid breaking Melnevo where we don't need to obtain data by this library.
	 */
	private void fillDataFromOshi() {
		var si = new oshi.SystemInfo();
		fillCpuInfo(si);
		osInfo = new OSInfo(si.getOperatingSystem());
		systemMemory = new MemoryInfo(si.getHardware().getMemory());
	}

	/** Format a {@link Duration} to a human-readable string. */
	private static String formatDuration(Duration duration) {
		// Days and hours are omitted when zero, minutes are always printed and seconds are
		// dropped. Every part ends in a space. Example: 90061000 ms (25 h 1 min 1 s) gives "1 days
		// 1 hours 1 minutes ", and 45000 ms gives "0 minutes ".
		StringBuilder result = new StringBuilder();

		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}

		// The modulo keeps only the hours beyond full days, e.g. 25 h becomes 1.
		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}

		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");

		return result.toString();
	}

	/** Set the fileSystems information fields. */
	private void fillFileSystemInfo() {
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			// A store whose total size could not be read has total 0, so it is excluded by the
			// check below.
			FileSystemInfo info = new FileSystemInfo(store);

			// we only want real file systems
			if (info.total > 0) {
				fileSystems.add(info);
			}
		}
		// Sorted by the store's toString description, so the listing is in lexicographic order.
		Collections.sort(fileSystems);
	}

	/** Set the CPU information field. */
	private void fillCpuInfo(oshi.SystemInfo si) {
		CentralProcessor processor = si.getHardware().getProcessor();
		cpuInfo = new CPUInfo(processor.getName(), processor.getProcessorCpuLoadBetweenTicks());
	}

	public JavaInfo getJava() {
		return java;
	}

	public OSInfo getOsInfo() {
		return osInfo;
	}

	public MemoryInfo getMemory() {
		return systemMemory;
	}

	public List<ProcessInfo> getProcesses() {
		return processes;
	}

	public int getNumberOfActiveUsers() {
		return numberOfActiveUsers;
	}

	public int getServiceCallsPerMinute() {
		return serviceCallsPerMinute;
	}

	public CPUInfo getCpuInfo() {
		return cpuInfo;
	}

	public List<FileSystemInfo> getFileSystems() {
		return fileSystems;
	}

	public String toInfoString() {
		StringBuilder result = new StringBuilder();
		// Lines are joined by LINE_SEPARATOR, and the last line has no trailing separator.
		result.append("Uptime: " + uptime);
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Number of workers: " + serverConfiguration.getNumWorkers());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Database: " + serverConfiguration.getDatabaseConfiguration().getDatabaseType());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Cache size: " + serverConfiguration.getDatabaseConfiguration().getCacheSizeMB() + " MB");
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Storage directory: "
				+ serverConfiguration.getDatabaseConfiguration().getStorageDirectory());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("MELNEVO_HOME: " + StringUtils.emptyIfNull(melnevoHome));
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Host name: " + StringUtils.emptyIfNull(this.serverConfiguration.getBindHostname()));
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("HTTP Port: " + this.serverConfiguration.getHttpPort());
		result.append(StringUtils.LINE_SEPARATOR);
		// A port of 0 skips the HTTPS block. appendHttpsConfigInfo ends with its own separator, so
		// none is added here.
		if (serverConfiguration.getHttpsPort() != 0) {
			appendHttpsConfigInfo(result);
		}

		result.append("URL prefix: " + this.serverConfiguration.getUrlPrefix());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Cassandra Connection: "
				+ serverConfiguration.getDatabaseConfiguration().getCassandraConfiguration().getHost()
				+ " (Keyspace: "
				+ serverConfiguration.getDatabaseConfiguration().getCassandraConfiguration().getKeyspace() + ")");
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Service log level: " + this.serverConfiguration.getServiceLogLevel());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("User-level logging: " + this.serverConfiguration.isServiceLogIncludeUsers());
		return result.toString();
	}

	/** Appends HTTPS configuration information to the given string builder. */
	public void appendHttpsConfigInfo(StringBuilder stringBuilder) {
		// Every line, including the last, ends with a separator, so the caller can continue
		// appending directly.
		stringBuilder.append("HTTPS Port: " + this.serverConfiguration.getHttpsPort());
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
		stringBuilder.append("Keystore Path: " + StringUtils.emptyIfNull(this.serverConfiguration.getKeyStorePath()));
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
		stringBuilder.append(
				"Certificate Alias: " + StringUtils.emptyIfNull(this.serverConfiguration.getCertificateAlias()));
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
	}

	/** Information about a file system. */
	public static class FileSystemInfo implements Comparable<FileSystemInfo> {

		/** Name of the file system, such as the drive path. */
		private final String description;

		/** Total size of the file system in MB. */
		private long total = 0;

		/** Total used size of the file system in MB. */
		private long used = 0;

		/** Constructor */
		public FileSystemInfo(FileStore store) {
			this.description = store.toString();
			// If getUsableSpace throws after total was set, total stays non-zero and used stays 0,
			// so the store is still listed.
			try {
				total = ProcessInfoIndex.byteToMegabyte(store.getTotalSpace());
				// Both sizes are truncated to MB before subtracting. Usable space is what this JVM
				// may use, so space reserved by the OS counts as used.
				used = total - ProcessInfoIndex.byteToMegabyte(store.getUsableSpace());
			} catch (IOException e) {
				// we leave the values at zero
			}
		}

		/** Converts from kilo byte to mega byte. */
		public static long kilobyteToMegabyte(long kilobytes) {
			return kilobytes / 1024L;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(FileSystemInfo other) {
			// Ordering uses only the description, so stores with equal descriptions compare as
			// equal.
			return description.compareTo(other.description);
		}

		public String getDescription() {
			return description;
		}

		public long getTotal() {
			return total;
		}

		public long getUsed() {
			return used;
		}
	}

	/** Information about the OS kernel. */
	public static class OSInfo {

		/** Attributes for OS information in label/value form. */
		private final Map<String, String> attributes = new HashMap<>();

		/** Error constructor, which stores only an error attribute. */
		public OSInfo() {
			addAttribute("ERROR", "<Error obtaining OS info. See error log for details.>");
		}

		public OSInfo(OperatingSystem osInfo) {
			addAttribute("Vendor", osInfo.getManufacturer());
			addAttribute("Name", osInfo.getFamily());
			addAttribute("Version", osInfo.getVersion().toString());
		}

		private void addAttribute(String key, String value) {
			// Values for which StringUtils.isEmpty holds are skipped, so the key is absent from
			// the map instead of being mapped to an empty value. The HashMap gives no fixed key
			// order.
			if (!StringUtils.isEmpty(value)) {
				attributes.put(key, value);
			}
		}

		public Map<String, String> getAttributes() {
			return attributes;
		}
	}

	/** Information about the CPU. */
	public static class CPUInfo {

		/** Load. */
		private final double[] usage;

		/** Description. */
		private final String description;

		/** Error constructor. */
		public CPUInfo() {
			description = "<ERROR obtaining CPU info. See service log for details.>";
			// This is a one-element array holding 0.0, not an empty array.
			usage = new double[] { 0.0 };
		}

		public CPUInfo(String description, double[] usage) {
			this.description = description;
			this.usage = usage;
		}

		public String getDescription() {
			return description;
		}

		public double[] getUsage() {
			return usage;
		}
	}

	/** Information about the memory. */
	public static class MemoryInfo {

		/** Total memory in MB. */
		private final long total;

		/** Used memory in MB. */
		private final long used;

		/** Used percentage. */
		private final double usedPercent;

		/** Error constructor. */
		public MemoryInfo() {
			total = 0L;
			used = 0L;
			usedPercent = 0.0;
		}

		public MemoryInfo(GlobalMemory memory) {
			this.total = ProcessInfoIndex.byteToMegabyte(memory.getTotal());
			// The byte difference is converted once, so rounding happens once. Example: 8 GiB
			// total and 3 GiB available gives used 5120 MB.
			this.used = ProcessInfoIndex.byteToMegabyte(memory.getTotal() - memory.getAvailable());
			// The percentage is computed from the already truncated MB values.
			this.usedPercent = ProcessInfo.calculatePercentage(used, total);
		}

		public long getTotal() {
			return total;
		}

		public double getUsedPercent() {
			return usedPercent;
		}

		public long getUsed() {
			return used;
		}
	}

	/** Information about the JVM system. */
	public static class JavaInfo {

		/** JVM description. */
		private final String description;

		/** JVM Version. */
		private final String version;

		/** JVM Installation. */
		private final String javaHome;

		/** JVM Working directory. */
		private final String workingDirectory;

		/** JVM Arguments. */
		private final String vmArguments;

		/** User name. */
		private final String userName;

		/** Default charset. */
		private final String defaultCharset;

		public JavaInfo() {
			RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
			// Vendor, name and version are joined with single spaces.
			description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();
			version = System.getProperty("java.version");
			javaHome = System.getProperty("java.home");
			// The JVM input arguments are joined with ", ".
			vmArguments = StringUtils.concat(ManagementFactory.getRuntimeMXBean().getInputArguments(), ", ");
			userName = System.getProperty("user.name");
			workingDirectory = System.getProperty("user.dir");
			defaultCharset = Charset.defaultCharset().name();
		}

		public String toInfoString() {
			StringBuilder result = new StringBuilder();
			result.append("JVM version: " + version);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("JVM name: " + description);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("Installation directory: " + javaHome);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("JVM arguments: " + vmArguments);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("User name: " + userName);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("JVM working directory: " + workingDirectory);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("Default charset: " + defaultCharset);
			return result.toString();
		}
	}
}

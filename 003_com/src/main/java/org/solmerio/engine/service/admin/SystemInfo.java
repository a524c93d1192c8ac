package org.solmerio.engine.service.admin;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceLoadRecorder;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OperatingSystem;

/**
 * Collector of system information.
 */
public class SystemInfo {

	/** Java-related system information. */
	private final JavaInfo java = new JavaInfo();

	/** Operating system information. */
	private final OSInfo os;

	private CPUInfo cpuInfo;

	private final MemoryInfo systemMemory;

	/** File system (i.e., partition) information. */
	private final List<FileSystemInfo> fileSystems = new ArrayList<>();

	/** All running processes */
	private final List<ProcessInfoIndex.ProcessInfo> processes;

	private final String uptime;

	/** MELNEVO_HOME env variable */
	private final String melnevoHome;

	/** Current Server Configuration */
	private final ServerConfiguration serverConfiguration;

	private final int numberOfActiveUsers;

	private final int serviceCallsPerMinute;

	/** Gathers the system information. */
	public SystemInfo(List<ProcessInfoIndex.ProcessInfo> processes, ServerConfiguration serverConfiguration,
			ILogger logger) {
		// The library class is fully qualified because its simple name is the same as this class.
		oshi.SystemInfo si = new oshi.SystemInfo();
		fillCpuInfo(si);
		fillFileSystemInfo();

		this.processes = processes;
		this.serverConfiguration = serverConfiguration;
		OperatingSystem operatingSystem = si.getOperatingSystem();
		os = new OSInfo(operatingSystem);
		systemMemory = new MemoryInfo(si.getHardware().getMemory());
		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		// JVM uptime in milliseconds. For example, 90,061,000 ms gives "1 days 1 hours 1 minutes
		// ".
		Duration duration = Duration.ofMillis(mxBean.getUptime());
		uptime = formatDuration(duration);
		melnevoHome = System.getenv("MELNEVO_HOME");
		this.numberOfActiveUsers = ServiceLoadRecorder.getInstance().getActiveUsers();
		this.serviceCallsPerMinute = ServiceLoadRecorder.getInstance().getServiceCallsPerMinute();
	}

	/** Formats the given {@link Duration} in days, hours and minutes string. */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		// Whole days are already printed, so only the leftover hours are shown. Zero days or zero
		// hours are left out entirely.
		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		// Minutes are always printed, even when 0. A 30-second uptime gives "0 minutes ". Every
		// part ends with a trailing space.
		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");
		return result.toString();
	}

	/** Fills file system info. */
	private void fillFileSystemInfo() {
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			FileSystemInfo info = new FileSystemInfo(store);
			// Stores whose total rounds to 0 MB are skipped. So are stores whose total size could
			// not be read, since the constructor leaves total at 0 after an IOException.
			if (info.total > 0) {
				fileSystems.add(info);
			}
		}
		// Sorted by description only. Collections.sort is stable, so stores with equal
		// descriptions keep their enumeration order.
		Collections.sort(fileSystems);
	}

	private void fillCpuInfo(oshi.SystemInfo si) {
		CentralProcessor processor = si.getHardware().getProcessor();
		cpuInfo = new CPUInfo(processor.getName(), processor.getProcessorCpuLoadBetweenTicks());
	}

	/** Returns information about Java. */
	public JavaInfo getJava() {
		return java;
	}

	/** Returns information about OS. */
	public OSInfo getOs() {
		return os;
	}

	/** Returns a string for output. */
	public String toInfoString() {
		StringBuilder result = new StringBuilder();

		result.append("Uptime: " + uptime);
		result.append(StringUtils.CR);
		result.append("Number of workers: " + serverConfiguration.getNumWorkers());
		result.append(StringUtils.CR);
		result.append("Database: " + serverConfiguration.getDatabaseType());
		result.append(StringUtils.CR);
		result.append("Cache size: " + serverConfiguration.getCacheSizeMB() + " MB");
		result.append(StringUtils.CR);
		result.append("Storage directory: " + serverConfiguration.getStorageDirectory());
		result.append(StringUtils.CR);
		// System.getenv returns null when the variable is unset, so it is printed as empty instead
		// of "null".
		result.append("MELNEVO_HOME: " + StringUtils.emptyIfNull(melnevoHome));
		result.append(StringUtils.CR);
		result.append("Host name: " + StringUtils.emptyIfNull(serverConfiguration.getBindHostname()));
		result.append(StringUtils.CR);
		result.append("HTTP Port: " + serverConfiguration.getHttpPort());
		result.append(StringUtils.CR);
		int httpsPort = serverConfiguration.getHttpsPort();
		// A port of 0 is treated as HTTPS not being configured. In that case the port, keystore
		// and alias lines are all omitted.
		if (httpsPort != 0) {
			result.append("HTTPS Port: " + serverConfiguration.getHttpsPort());
			result.append(StringUtils.CR);
			result.append("Keystore Path: " + StringUtils.emptyIfNull(serverConfiguration.getKeyStorePath()));
			result.append(StringUtils.CR);
			result.append("Certificate Alias: " + StringUtils.emptyIfNull(serverConfiguration.getCertificateAlias()));
			result.append(StringUtils.CR);
		}
		result.append("URL prefix: " + serverConfiguration.getUrlPrefix());
		result.append(StringUtils.CR);
		result.append("Cassandra Port: " + serverConfiguration.getCassandraPort());
		result.append(StringUtils.CR);
		result.append("Service log level: " + serverConfiguration.getServiceLogLevel());
		result.append(StringUtils.CR);
		// The last line has no trailing line break.
		result.append("User-level logging: " + serverConfiguration.isServiceLogIncludeUsers());

		return result.toString();
	}

	/**
	 * Information about a single file system, i.e., partition.
	 */
	public static class FileSystemInfo implements Comparable<FileSystemInfo> {

		/** Description of the file system. */
		private final String description;

		/** Total disk space in MB. */
		private long total = 0;

		/** Used disk space in MB. */
		private long used = 0;

		/** Constructs the partition information. */
		public FileSystemInfo(FileStore store) {
			this.description = store.toString();
			try {
				this.total = ProcessInfoIndex.byteToMegabyte(store.getTotalSpace());
				// Uses usable space rather than free space, so space the store withholds from this
				// JVM counts as used. If getUsableSpace throws after total was set, total stays
				// and used stays 0, so the store is still listed.
				this.used = this.total - ProcessInfoIndex.byteToMegabyte(store.getUsableSpace());
			} catch (IOException e) {
				// Leave as 0
			}
		}

		/** Converts given value to MB (from KB). */
		public static long kilobyteToMegabyte(long kilobytes) {
			// Integer division truncates, so 2048 gives 2 and 1023 gives 0.
			return kilobytes / (1024);
		}

		/** {@inheritDoc} Compares by {@link #description}. */
		@Override
		public int compareTo(FileSystemInfo other) {
			// Only the description is compared, so two stores with the same description compare as
			// equal.
			return this.description.compareTo(other.description);
		}
	}

	/**
	 * Info for the operating system.
	 */
	public static class OSInfo {

		/** Attributes of the OSInfo class. */
		private final List<List<String>> attributes = new ArrayList<>();

		/** Constructs the OS information. */
		public OSInfo(OperatingSystem os) {
			addAttribute("Vendor", os.getManufacturer());
			addAttribute("Name", os.getFamily());
			addAttribute("Version", os.getVersion().toString());
		}

		/** Adds a new attribute to the OSInfo if the value is not empty. */
		private void addAttribute(String key, String value) {
			// Null or empty values are skipped. The list therefore holds up to three key/value
			// pairs, in the order Vendor, Name, Version.
			if (!StringUtils.isEmpty(value)) {
				attributes.add(Arrays.asList(key, value));
			}
		}

		/**
		 * Returns all attributes available for the current OS configuration.
		 */
		public List<List<String>> getAttributes() {
			return attributes;
		}
	}

	/**
	 * Info for the CPU.
	 */
	public static class CPUInfo {

		/** A description of the CPU */
		private final String description;

		/** Usage values of the different cpu cores. */
		private final double[] usage;

		/** Constructs the CPU information. */
		public CPUInfo(String description, double[] usage) {
			this.description = description;
			this.usage = usage;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Info for a MemoryInfo
	 */
	public static class MemoryInfo {

		/** Total memory in mb */
		private final long total;

		/** Used memory in mb */
		private final long used;

		/** Percentage of the used memory compared to the total memory */
		private final double usedPercent;

		public MemoryInfo(GlobalMemory memory) {
			this.total = ProcessInfoIndex.byteToMegabyte(memory.getTotal());
			// The subtraction happens in bytes before conversion, so the result is rounded only
			// once.
			this.used = ProcessInfoIndex.byteToMegabyte(memory.getTotal() - memory.getAvailable());
			this.usedPercent = ProcessInfoIndex.ProcessInfo.calculatePercentage(used, total);
		}
	}

	/**
	 * Information about Java.
	 */
	public static class JavaInfo {

		/** The description of the VM. */
		private final String description;

		/** JVM version. */
		private final String version;

		/** Java home (i.e., installation) directory. */
		private final String javaHome;

		/** JVM working directory. */
		private final String workingDirectory;

		/** JVM arguments. */
		private final String vmArguments;

		/** Login used to run the JVM. */
		private final String userName;

		/** JVM default character encoding. */
		private final String defaultCharset;

		/** Constructs the Java information. */
		public JavaInfo() {
			RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
			description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();
			version = System.getProperty("java.version");
			javaHome = System.getProperty("java.home");
			// Arguments passed to the JVM, joined with ", ". Arguments to the main method are not
			// included.
			vmArguments = StringUtils.concat(ManagementFactory.getRuntimeMXBean().getInputArguments(), ", ");
			userName = System.getProperty("user.name");
			workingDirectory = System.getProperty("user.dir");
			defaultCharset = Charset.defaultCharset().name();
		}

		/** Returns the Java information as a string for output. */
		public String toInfoString() {
			StringBuilder result = new StringBuilder();
			result.append("JVM version: " + version);
			result.append(StringUtils.CR);
			result.append("JVM name: " + description);
			result.append(StringUtils.CR);
			result.append("Installation directory: " + javaHome);
			result.append(StringUtils.CR);
			result.append("JVM arguments: " + vmArguments);
			result.append(StringUtils.CR);
			result.append("User name: " + userName);
			result.append(StringUtils.CR);
			result.append("JVM working directory: " + workingDirectory);
			result.append(StringUtils.CR);
			result.append("Default charset: " + defaultCharset);
			// Like the outer info string, this ends without a trailing line break.
			return result.toString();
		}
	}
}

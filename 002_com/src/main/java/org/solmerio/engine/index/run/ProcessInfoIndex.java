package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index for recording the state of a process (i.e. free memory)
 */
public class ProcessInfoIndex extends SerializationBasedValueIndexBase<ProcessInfoIndex.ProcessInfo> {

	/** Name of this index */
	public static final String INDEX_NAME = "process-info";

	/** Constructor. */
	public ProcessInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Record the current state of the process with the given name.
	 */
	public void recordCurrentState(String processId) throws StorageException {
		setValue(processId, new ProcessInfo(processId));
	}

	/**
	 * Static class holding the process information
	 */
	public static class ProcessInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Total memory of the JVM in MB */
		private final long totalMemory;

		/** Used memory of the JVM in MB */
		private final long usedMemory;

		/** Percentage of used memory */
		private final double usedMemoryPercent;

		/** Returns the ratio of used to total as a fraction. */
		public static double calculatePercentage(long used, long total) {
			double percentage;
			// Double division never throws: a zero total yields NaN or Infinity. For example, 512
			// used of 2048 gives 0.25.
			percentage = (double) used / total;
			return percentage;
		}

		/** Name of the process */
		private final String name;

		/** List of all threads */
		private final List<String> threads = new ArrayList<String>();

		/** Constructor creating an instance of the ProcessInfo object. */
		public ProcessInfo(String processName) {
			name = processName;

			Runtime runtime = Runtime.getRuntime();
			// Total is the maximum heap the JVM may grow to, while used is the committed heap
			// minus its free part, so the ratio is taken against the heap limit.
			totalMemory = byteToMegabyte(runtime.maxMemory());
			long freeMemory = byteToMegabyte(runtime.freeMemory());
			// Both values are truncated to whole megabytes before subtracting, so the result can
			// be off by one.
			usedMemory = byteToMegabyte(runtime.totalMemory()) - freeMemory;
			usedMemoryPercent = calculatePercentage(usedMemory, totalMemory);

			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			for (Thread thread : threads) {
				this.threads.add(thread.getName());
			}
			// Thread names are captured once here and sorted so their order is stable.
			Collections.sort(this.threads);
		}

		public String getName() {
			return name;
		}

		public long getTotalMemory() {
			return totalMemory;
		}

		public long getUsedMemory() {
			return usedMemory;
		}

		public double getUsedMemoryPercent() {
			return usedMemoryPercent;
		}

	}

	/**
	 * Convert a value given in byte to it's equivalent in megabyte
	 */
	public static long byteToMegabyte(long bytes) {
		// Integer division truncates, e.g. 3,000,000 bytes gives 2.
		return bytes / (1024 * 1024);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() throws StorageException {
		removeValues(getAllKeys());
	}
}

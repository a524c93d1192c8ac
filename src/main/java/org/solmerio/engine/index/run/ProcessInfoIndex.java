package org.solmerio.engine.index.run;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of cloud process infos.
 */
@AIndex(name = ProcessInfoIndex.INDEX_NAME)
public class ProcessInfoIndex
		extends SerializationBasedValueIndexBase<ProcessInfoIndex.ProcessInfo>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "process-info";

	/*
	 * Inner implementations --------------------------------------------------------
	 */

	/** Process Info */
	public static class ProcessInfo implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** Total memory available for process in megabytes. */
		private final long totalMemory;

		/** Amount of used memory in megabytes. */
		private final long usedMemory;

		/** Percent of memory in use. */
		private final double usedMemoryPercent;

		/** Process Name */
		private final String name;

		/** Create percentage value. */
		public static double calculatePercentage(long used, long total) {
			// The result is a fraction from 0 to 1, not a percent: 512 of 2048 gives 0.25. Double
			// division does not throw, so a total of 0 yields NaN or infinity.
			return ((double) used) / ((double) total);
		}

		/** Creates record for given process. */
		public ProcessInfo(String processName) {
			name = processName;
			Runtime runtime = Runtime.getRuntime();

			// maxMemory is the heap limit, not the currently allocated heap.
			totalMemory = byteToMegabyte(runtime.maxMemory());
			// free memory relative to the maximum heap size, not only the currently allocated heap
			long freeMemory = byteToMegabyte(
					runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory());
			// Example: a maximum of 4096 MB with 1024 allocated and 256 free gives 3328 free and
			// 768 used. Each value is truncated to whole MB separately before subtracting.
			usedMemory = totalMemory - freeMemory;
			usedMemoryPercent = calculatePercentage(usedMemory, totalMemory);
		}

		/** Returns process name. */
		public String getName() {
			return name;
		}

		/**
		 * Returns total memory available for the process.
		 */
		public long getTotalMemory() {
			return totalMemory;
		}

		/**
		 * Returns the amount of used memory in megabytes.
		 */
		public long getUsedMemory() {
			return usedMemory;
		}

		/**
		 * Returns the percentage of used memory [0-1].
		 */
		public double getUsedMemoryPercent() {
			return usedMemoryPercent;
		}
	}

	/*
	 * Index methods -------------------------------------------------------------
	 */

	/** Create index */
	public ProcessInfoIndex(IStore storeForTesting) {
		super(storeForTesting);
	}

	/**
	 * Record current process information
	 */
	public void recordCurrentState(String processName) throws StorageException {
		// The process name is the key, so a new record replaces the earlier one for that name.
		setValue(processName, new ProcessInfo(processName));
	}

	/** Convert byte value to megabyte. */
	public static long byteToMegabyte(long bytes) {
		// Integer division truncates, so 1,572,864 bytes gives 1 MB.
		return bytes / (1024 * 1024);
	}

	/**
	 * Remove all state from this index.
	 */
	public void clear() throws StorageException {
		// This removes the keys present at the time of the call.
		removeValues(getAllKeys());
	}
}

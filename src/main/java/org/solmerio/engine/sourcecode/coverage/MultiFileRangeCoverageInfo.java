package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.math.Range;

/**
 * The lines of several files that one test covers, as ranges per uniform path.
 */
public class MultiFileRangeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The timestamp of the coverage (-1 if unknown). */
	private long timestamp = -1;

	/** The covered line ranges by file path. */
	private final HashMap<String, Set<Range>> coverage = new HashMap<>();

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Adds covered line ranges of the file. */
	public void addLineCoverage(String path, Set<Range> lineRanges) {
		coverage.computeIfAbsent(path, key -> new HashSet<>()).addAll(lineRanges);
	}

	/** Moves the coverage of the file at the old path to the new path. */
	public void changeFilePath(String oldPath, String newPath) {
		Set<Range> ranges = coverage.remove(oldPath);
		if (ranges != null) {
			addLineCoverage(newPath, ranges);
		}
	}

	/** Returns the covered line ranges by file path. */
	public Map<String, Set<Range>> getCoverage() {
		return coverage;
	}

	/** Returns an independent copy. */
	public MultiFileRangeCoverageInfo createStableCopy() {
		MultiFileRangeCoverageInfo copy = new MultiFileRangeCoverageInfo();
		copy.timestamp = timestamp;
		for (Map.Entry<String, Set<Range>> entry : coverage.entrySet()) {
			copy.addLineCoverage(entry.getKey(), entry.getValue());
		}
		return copy;
	}
}

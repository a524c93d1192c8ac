package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

/**
 * The line coverage of one file at one point in time: the coverage of each coverable line (lines
 * are 1-based). When several sources report a line, the best coverage counts.
 */
public class LineCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The timestamp of the coverage (-1 if unknown). */
	private long timestamp;

	/** Whether the coverage is known per method only, not per line. */
	private boolean methodAccurate;

	/** The coverage of each line. */
	private final TreeMap<Integer, ELineCoverage> lineCoverage = new TreeMap<>();

	/** Constructor for coverage without timestamp that is accurate per line. */
	public LineCoverageInfo() {
		this(-1, false);
	}

	/** Constructor for coverage without timestamp. */
	public LineCoverageInfo(boolean methodAccurate) {
		this(-1, methodAccurate);
	}

	/** Constructor for coverage that is accurate per line. */
	public LineCoverageInfo(long timestamp) {
		this(timestamp, false);
	}

	/** Constructor. */
	public LineCoverageInfo(long timestamp, boolean methodAccurate) {
		this.timestamp = timestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns whether the coverage is known per method only. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** Sets whether the coverage is known per method only. */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	/** Adds the coverage of a line; the line keeps the best coverage reported. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		lineCoverage.merge(line, coverage, (old, added) -> old.compareTo(added) >= 0 ? old : added);
	}

	/** Adds the coverage of the lines. */
	public void addLineCoverage(IntStream lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Adds the coverage of all lines of the other info. */
	public void addAll(LineCoverageInfo other) {
		for (Map.Entry<Integer, ELineCoverage> entry : other.lineCoverage.entrySet()) {
			addLineCoverage(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the coverage of the line, or <code>null</code> if the line is not coverable. */
	public ELineCoverage getLineCoverage(int line) {
		return lineCoverage.get(line);
	}

	/** Returns the lines with the given coverage, in ascending order. */
	/* package */List<Integer> getLines(ELineCoverage coverage) {
		List<Integer> lines = new ArrayList<>();
		for (Map.Entry<Integer, ELineCoverage> entry : lineCoverage.entrySet()) {
			if (entry.getValue() == coverage) {
				lines.add(entry.getKey());
			}
		}
		return lines;
	}

	/** Returns the fully covered lines. */
	public List<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines. */
	public List<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the uncovered lines. */
	public List<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}

	/** Returns all coverable lines (those with any coverage). */
	public List<Integer> getAllCoverableLines() {
		return new ArrayList<>(lineCoverage.keySet());
	}

	/**
	 * Sets the coverable lines: lines that are not coverable lose their coverage, coverable lines
	 * without coverage become uncovered.
	 */
	public void setCoverableLines(Set<Integer> coverableLines) {
		lineCoverage.keySet().retainAll(coverableLines);
		for (int line : coverableLines) {
			lineCoverage.putIfAbsent(line, ELineCoverage.NOT_COVERED);
		}
	}

	/**
	 * Extends the coverage of the first line of each leaf statement spanning several lines to its
	 * other lines, unless that first line is uncovered.
	 */
	public void extendCoverageToStatements(Collection<ShallowEntity> statements) {
		for (ShallowEntity statement : statements) {
			if (statement.getType() != EShallowEntityType.STATEMENT || statement.hasChildren()) {
				continue;
			}
			ELineCoverage coverage = getLineCoverage(statement.getStartLine());
			if (coverage == null || coverage == ELineCoverage.NOT_COVERED) {
				continue;
			}
			addLineCoverage(IntStream.rangeClosed(statement.getStartLine() + 1, statement.getEndLine()), coverage);
		}
	}

	/** Returns an independent copy. */
	public LineCoverageInfo createStableCopy() {
		LineCoverageInfo copy = new LineCoverageInfo(timestamp, methodAccurate);
		copy.lineCoverage.putAll(lineCoverage);
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "LineCoverageInfo [timestamp=" + timestamp + ", methodAccurate=" + methodAccurate + ", lines="
				+ lineCoverage + "]";
	}
}

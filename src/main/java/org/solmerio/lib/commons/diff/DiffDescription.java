package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.Region;

/**
 * The result of a diff: the changed line regions of both sides (stored as
 * start/end pairs) and the changed offset regions.
 */
public class DiffDescription {

	/** The name of the diff. */
	private final String name;

	/** The changed lines of the left side, as start/end pairs. */
	private final List<Integer> leftChangeLines = new ArrayList<>();

	/** The changed lines of the right side, as start/end pairs. */
	private final List<Integer> rightChangeLines = new ArrayList<>();

	/** The changed offset regions of the left side. */
	private final List<Region> leftChangeRegions = new ArrayList<>();

	/** The changed offset regions of the right side. */
	private final List<Region> rightChangeRegions = new ArrayList<>();

	/** Constructor. */
	public DiffDescription(String name) {
		this.name = name;
	}

	/** Returns the name of the diff. */
	public String getName() {
		return name;
	}

	/** Adds a changed line region of both sides. */
	public void addLineRegion(int leftStart, int leftEnd, int rightStart, int rightEnd) {
		leftChangeLines.add(leftStart);
		leftChangeLines.add(leftEnd);
		rightChangeLines.add(rightStart);
		rightChangeLines.add(rightEnd);
	}

	/** Returns the changed lines of the left side, as start/end pairs. */
	public List<Integer> getLeftChangeLines() {
		return leftChangeLines;
	}

	/** Returns the changed lines of the right side, as start/end pairs. */
	public List<Integer> getRightChangeLines() {
		return rightChangeLines;
	}

	/** Adds changed offset regions of the left side. */
	public void addLeftChangeRegions(List<Region> regions) {
		leftChangeRegions.addAll(regions);
	}

	/** Adds changed offset regions of the right side. */
	public void addRightChangeRegions(List<Region> regions) {
		rightChangeRegions.addAll(regions);
	}

	/** Returns the changed offset regions of the left side. */
	public List<Region> getLeftChangeRegions() {
		return leftChangeRegions;
	}

	/** Returns the changed offset regions of the right side. */
	public List<Region> getRightChangeRegions() {
		return rightChangeRegions;
	}
}

package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This class holds the list of coverage probes for a given uniform element name
 * (i.e. File).
 */
public class ProbeCoverageInfo implements Serializable {

	/** Serialization ID */
	private static final long serialVersionUID = 1;

	/** The internal list of probes */
	private final ArrayList<CoverageProbeBase> probes = new ArrayList<>();

	/**
	 * This value holds whether it was uploaded. Note that uploaded files can be empty
	 * and thus have no probes, and it is important to differentiate.
	 */
	private final boolean uploaded;

	/** Create an empty instance of this class */
	public ProbeCoverageInfo(boolean uploaded) {
		// The uploaded flag is fixed at construction and does not change when probes are added or
		// replaced.
		this.uploaded = uploaded;
	}

	/**
	 * Create an instance of this class from existing coverage probes.
	 */
	public ProbeCoverageInfo(boolean uploaded, Collection<CoverageProbeBase> probes) {
		this(uploaded);
		// The probes are copied, so later changes to the given collection do not affect this
		// instance.
		this.probes.addAll(probes);
	}

	/** Add a probe */
	public void addProbe(CoverageProbeBase probe) {
		probes.add(probe);
	}

	/** Returns the internal probes. */
	public UnmodifiableList<CoverageProbeBase> getProbes() {
		return CollectionUtils.asUnmodifiable(probes);
	}

	/** Replaces the internal probes with the given ones. */
	public void setProbes(List<CoverageProbeBase> probes) {
		// Replaces the probes completely; an empty list leaves this instance with no probes while
		// it keeps its uploaded flag.
		this.probes.clear();
		this.probes.addAll(probes);
	}

	/**
	 * Returns whether an explicit instance of this class existed. This is more
	 * relevant for files that have zero probes, as an uploaded empty file can
	 * have a different meaning than no upload at all.
	 */
	public boolean isUploaded() {
		return uploaded;
	}

	/**
	 * Get the number of coverable items summed over all probes of this file.
	 */
	public int getCoverableCount() {
		// With no probes this returns 0.
		int coverableCount = 0;
		for (CoverageProbeBase probe : probes) {
			coverableCount += probe.getCoverableCount();
		}
		return coverableCount;
	}

	/**
	 * Get the number of covered probes for this file.
	 */
	public int getCoveredCount() {
		int coveredCount = 0;
		for (CoverageProbeBase probe : probes) {
			coveredCount += probe.getCoveredCount();
		}
		return coveredCount;
	}

}

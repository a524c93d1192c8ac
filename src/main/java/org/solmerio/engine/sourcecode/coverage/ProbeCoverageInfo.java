package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This class holds coverage information for an entire file.
 * 
 */
public class ProbeCoverageInfo implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** The probe collection. */
	private final ArrayList<CoverageProbeBase> probes;

	/** Flag indicating whether the coverage was uploaded or extracted. */
	private final boolean uploaded;

	/** Constructor. Uses the default capacity of probes. */
	public ProbeCoverageInfo(boolean uploaded) {
		probes = new ArrayList<>();
		this.uploaded = uploaded;
	}

	/** Constructor. Adds the given probes. */
	public ProbeCoverageInfo(boolean uploaded, Collection<CoverageProbeBase> probes) {
		this(uploaded);
		this.probes.addAll(probes);
	}

	/** Copy constructor. */
	public ProbeCoverageInfo(ProbeCoverageInfo coverageProbeInfo) {
		// Only the list is new. The probe objects are shared, so changing a probe's line here also
		// changes it in the source info.
		probes = new ArrayList<>(coverageProbeInfo.probes);
		uploaded = coverageProbeInfo.uploaded;
	}

	/** Adds a probe. */
	public void addProbe(CoverageProbeBase probe) {
		probes.add(probe);
	}

	/** Returns the probes. */
	public UnmodifiableList<CoverageProbeBase> getProbes() {
		return CollectionUtils.asUnmodifiable(probes);
	}

	/** Sets the probes. */
	public void setProbes(List<CoverageProbeBase> probes) {
		// Replaces the contents while keeping the same final list object.
		this.probes.clear();
		this.probes.addAll(probes);
	}

	/** Checks if the coverage info was uploaded. */
	public boolean isUploaded() {
		return uploaded;
	}

	/** Counts the number of coverable events in all probes */
	public int getCoverableCount() {
		// The sum over all probes, or 0 when there are no probes.
		int coverableCount = 0;
		for (CoverageProbeBase probe : probes) {
			coverableCount += probe.getCoverableCount();
		}
		return coverableCount;
	}

	/** Counts the number of coverage events in all probes */
	public int getCoveredCount() {
		int coveredCount = 0;
		for (CoverageProbeBase probe : probes) {
			coveredCount += probe.getCoveredCount();
		}
		return coveredCount;
	}
}

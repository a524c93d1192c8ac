/*
 * Serializable holder for one SCOV upload: execution counts keyed by the string form of each
 * feature, plus the username, message and partition used for the coverage session and an
 * isAllDelta flag.
 */
package com.melnevo.index.testgap.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds data from a SCOV report. */
public class ScovUploadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are feature toString() values; two features with the same string form collapse into one
	 * entry, and the later one wins.
	 */
	private final HashMap<String, Long> featureCounts;

	private final String username;

	private final String message;

	private final String partition;

	private final boolean isAllDelta;

	public ScovUploadInfo(Map<ScovIdFeature, Long> featureCounts, String username, String message, String partition,
			boolean isAllDelta) {
		this.featureCounts = new HashMap<>();
		featureCounts.forEach((feature, count) -> this.featureCounts.put(feature.toString(), count));
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.isAllDelta = isAllDelta;
	}

	public List<String> getFeatures() {
		// A fresh list in the map's iteration order; PersistScovUploadTrigger aligns its mapping
		// sets with this list by index.
		return new ArrayList<>(featureCounts.keySet());
	}

	public Map<String, Long> getCounts() {
		// Returns the internal map itself, so changes made by a caller alter this object.
		return featureCounts;
	}

	public String getUsername() {
		return username;
	}

	public String getMessage() {
		return message;
	}

	public String getPartition() {
		return partition;
	}

	public boolean isAllDelta() {
		return isAllDelta;
	}
}

/*
 * Collects the inputs for one finding-tracking scenario: for each parent revision, a map of old
 * files keyed by uniform path with a flat list of that parent's findings, plus the same data for
 * the new revision. Tests fill it through the two add methods and then read the package-visible
 * fields directly.
 */
package com.melnevo.service.findings.scenario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

public class FindingTrackingTestScenario {

	/**
	 * Holds one map per parent, indexed by parent number. A later file with the same uniform path
	 * replaces the earlier entry in that parent's map.
	 */
	final List<Map<String, TokenElementInfo>> oldFiles = new ArrayList<>();
	final Map<String, TokenElementInfo> newFiles = new HashMap<>();
	final List<List<TrackedFinding>> oldFindings = new ArrayList<>();
	final ArrayList<TrackedFinding> newFindings = new ArrayList<>();

	/**
	 * Creates one empty file map and one empty findings list for each parent. Because of this,
	 * addOldFile only accepts parent numbers from 0 to numberOfParents - 1, and any other number
	 * throws IndexOutOfBoundsException.
	 */
	public FindingTrackingTestScenario(int numberOfParents) {
		for (int i = 0; i < numberOfParents; i++) {
			oldFiles.add(new HashMap<>());
			oldFindings.add(new ArrayList<>());
		}
	}

	public void addOldFile(TokenElementInfo info, ArrayList<TrackedFinding> findings, int parentNumber) {
		oldFiles.get(parentNumber).put(info.getUniformPath(), info);
		// Findings are appended, never replaced, so adding the same path twice keeps both sets of
		// findings.
		oldFindings.get(parentNumber).addAll(findings);
	}

	public void addNewFile(TokenElementInfo info, ArrayList<TrackedFinding> findings) {
		newFiles.put(info.getUniformPath(), info);
		newFindings.addAll(findings);
	}

}

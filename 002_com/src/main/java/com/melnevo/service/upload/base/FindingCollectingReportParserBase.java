package com.melnevo.service.upload.base;

import com.melnevo.service.upload.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Base class for report parsers that collect findings per path. The category of the findings is not prefixed. */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** Findings mapped per path. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	/**
	 * Adds the given finding for the given path. This method is for sub classes to
	 * allow them to register findings based on their <em>original</em> path
	 * information.
	 */
	protected final void addFindingForPath(String path, DetachedFinding finding) {
		// Findings for the same path collect in one list in the order they are added; duplicate
		// findings are kept.
		List<DetachedFinding> findings = findingsByPath.get(path);
		if (findings == null) {
			findings = new ArrayList<>();
			findingsByPath.put(path, findings);
		}
		findings.add(finding);
	}

	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// The map is filled only while subclasses run collectFindings, so this must come before
		// the map is read.
		collectFindings();

		List<ExternalAnalysisImportInfo> importInfos = new ArrayList<>();
		for (String path : findingsByPath.keySet()) {
			// One import info per path, carrying only the path and its findings; the other fields
			// stay null. HashMap iteration gives no stable path order.
			importInfos.add(new ExternalAnalysisImportInfo(path, null, findingsByPath.get(path), null, null, null, null));
		}
		return new ExternalAnalysisImportInfos(importInfos);
	}

	/**
	 * Derived classes override this method to parse the external result file and
	 * invoke {@link #addFindingForPath(String, DetachedFinding)} to create all
	 * findings as needed.
	 * 
	 * @throws StorageException
	 *             in case of failures accessing the storage.
	 */
	protected abstract void collectFindings() throws StorageException;

}

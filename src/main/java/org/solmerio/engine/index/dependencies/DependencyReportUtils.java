package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builds finding reports (findings.xml) that list the dependencies found by the
 * architecture analysis: one group per depending file or type, one finding per
 * dependency, whose message is the element depended on.
 */
public class DependencyReportUtils {

	/** Category of the file dependencies in the report. */
	public static final String FILE_DEPENDENCIES_CATEGORY = "File Dependencies";

	/** Category of the type dependencies in the report. */
	public static final String TYPE_DEPENDENCIES_CATEGORY = "Type Dependencies";

	/**
	 * Builds a report of the file dependencies: a group per file, a finding per file
	 * it depends on, located at the depending file.
	 */
	public static FindingReport buildDependencyReport(DependencyListIndex pathDependencyIndex)
			throws StorageException {
		FindingReport report = new FindingReport();
		PairList<String, ArrayList<String>> entries = pathDependencyIndex.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String uniformPath = entries.getFirst(i);
			FindingGroup group = report.getOrCreateCategory(FILE_DEPENDENCIES_CATEGORY)
					.getOrCreateFindingGroup(uniformPath);
			for (String dependency : entries.getSecond(i)) {
				group.createFinding(dependency, new ElementLocation(uniformPath, uniformPath));
			}
		}
		return report;
	}

	/**
	 * Builds a report of the type dependencies: a group per type, a finding per
	 * location where it uses a type it depends on (at its file if no location is
	 * known).
	 */
	public static FindingReport buildDependencyReport(TypeDependencyIndex typeDependencyIndex)
			throws StorageException {
		FindingReport report = new FindingReport();
		PairList<String, ArrayList<TypeDependencies>> entries = typeDependencyIndex.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String uniformPath = entries.getFirst(i);
			for (TypeDependencies typeDependencies : entries.getSecond(i)) {
				FindingGroup group = report.getOrCreateCategory(TYPE_DEPENDENCIES_CATEGORY)
						.getOrCreateFindingGroup(typeDependencies.getType());
				for (Map.Entry<String, List<TextRegionLocation>> dependency : typeDependencies
						.getDependencyLocations().entrySet()) {
					if (dependency.getValue().isEmpty()) {
						group.createFinding(dependency.getKey(), new ElementLocation(uniformPath, uniformPath));
					}
					for (TextRegionLocation location : dependency.getValue()) {
						group.createFinding(dependency.getKey(), location);
					}
				}
			}
		}
		return report;
	}
}

package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the mapping from metric paths to architecture components in sync with
 * the architecture assessments.
 */
@ASolmeRioProcessor(description = "Synchronizes architecture metrics mappings into the "
		+ "metrics to architecture metrics index.")
public class ArchitectureMetricsMappingIndexSynchronizer extends SolmeRioProcessorBase {

	/** The assessment index. */
	private ArchitectureAssessmentIndex architectureAssessmentIndex;

	/** The assessment delta. */
	private KeyDelta architectureAssessmentDelta;

	/** The index to synchronize. */
	@ASolmeRioFieldParameter(parameter = "metric-to-arch-mapping", attribute = "rw-index", description = "The index that stores a mapping from metric paths to where they are used in architectures.")
	public MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

	/** The type index to lookup files from types. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The Type index used to lookup files from types.")
	public TypeIndex typeIndex;

	/** Sets the assessment index and its delta. */
	@ASolmeRioParameter(name = "architecture-assessment", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the asessement index.")
	public void setAssessmentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the architecture assessments.") ArchitectureAssessmentIndex assessmentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the assessment index.") KeyDelta assessmentDelta) {
		this.architectureAssessmentIndex = assessmentIndex;
		this.architectureAssessmentDelta = assessmentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		try {
			// Deleted architectures are cleared before added or changed ones are recalculated. Any
			// SolmeRioException is wrapped because process only declares StorageException.
			removeDataFromRemovedArchitectures();
			recalculateArchitectureMappings(architectureAssessmentDelta.getAddedOrChangedKeysAsStrings());
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
		return null;
	}

	/** Removes the metric data of all deleted architectures. */
	private void removeDataFromRemovedArchitectures() throws StorageException {
		List<String> deletedArchitecturePaths = architectureAssessmentDelta.getDeletedKeysAsStrings();
		metricsToArchitectureMetricsIndex.removeArchitectureMetricData(deletedArchitecturePaths);
	}

	/**
	 * Recalculates the mappings of the given assessments, adding new and
	 * removing outdated ones.
	 */
	private void recalculateArchitectureMappings(List<String> addedOrChangedAssessments) throws SolmeRioException {
		for (String changedPath : addedOrChangedAssessments) {
			// The key is rooted under "-architectures-" and the file name is dropped. For example,
			// "a/b/x.architecture" gives the parent "a/b" under "-architectures-".
			String pathWithoutFilename = UniformPathUtils
					.concatenate("-architectures-", UniformPathUtils.getParentPath(changedPath));

			List<String> oldMappings = metricsToArchitectureMetricsIndex
					.getAllMappingsForArchitecture(changedPath);

			ArchitectureAssessmentInfo assessment = architectureAssessmentIndex.getValue(changedPath);
			// The assessment stores file-basedness, so type-based means not file-based.
			Collection<String> newMappings = calculateMappedPaths(assessment.getRoot(), pathWithoutFilename,
					!assessment.isFileBased());

			// Only the difference is written: new mappings are added, stale ones removed, and
			// unchanged ones left alone.
			Set<String> mappingToUpdate = CollectionUtils.differenceSet(newMappings, oldMappings);
			Set<String> mappingsToRemove = CollectionUtils.differenceSet(oldMappings, newMappings);

			// Removal runs before adding, so one pass leaves exactly newMappings for this
			// architecture.
			metricsToArchitectureMetricsIndex.removeMappings(new ArrayList<>(mappingsToRemove));
			metricsToArchitectureMetricsIndex.setMappedPaths(new ArrayList<>(mappingToUpdate));
		}
	}

	/**
	 * Calculates the mapped paths for the given component and, recursively,
	 * its subcomponents.
	 */
	private Collection<String> calculateMappedPaths(ArchitectureAssessmentInfo.ArchitectureComponentInfo architectureComponent,
			String currentPath, boolean isTypeBased) throws StorageException {

		// we use the old path with the last part of the components name as
		// "current path" for this component

		currentPath += "/" + StringUtils.getLastPart(architectureComponent.getName(), '/');

		// map components matched types to either others paths or an
		// artifical "no-mapping" path.
		Collection<String> matchedFiles = architectureComponent.getMatchedTypes().keySet();
		// In type-based architectures the matched keys are type names and are resolved to files.
		// In file-based ones they are already paths and are kept only if the type index knows
		// them.
		if (isTypeBased) {
			matchedFiles = lookupFilesForTypes(matchedFiles);
		} else {
			// avoid mapping non-first-party types (which are sometimes not even
			// types, but rather constant strings)
			matchedFiles = removeThirdPartyTypes(matchedFiles);
		}

		Set<String> mappedPaths = new HashSet<>();
		mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings(currentPath, matchedFiles));

		// add mappings for all (transitive) subcomponents
		for (ArchitectureAssessmentInfo.ArchitectureComponentInfo subComponent : architectureComponent.getSubComponents()) {
			// Subcomponent mappings roll up into the parent, so a parent is placed under the paths
			// of all its descendants.
			mappedPaths.addAll(calculateMappedPaths(subComponent, currentPath, isTypeBased));
		}

		// add a no mapping entry in case that the component has no
		// mappings
		if (mappedPaths.isEmpty()) {
			mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex
					.createMappings(currentPath, Arrays.asList(new String[] { "--NO_MAPPING--" })));
		}

		return mappedPaths;
	}

	/** Keeps only those entries that are files known to the type index. */
	private Collection<String> removeThirdPartyTypes(Collection<String> matchedFiles) throws StorageException {
		// Entries the type index does not list as files, such as third-party names or constant
		// strings, are dropped.
		return CollectionUtils.intersectionSet(matchedFiles, typeIndex.getAllFiles());
	}

	/** Looks up the files that contain the given types. */
	private Collection<String> lookupFilesForTypes(Collection<String> matchedTypes) throws StorageException {
		// An empty input skips the index query.
		if (matchedTypes.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		Set<String> files = new HashSet<>();
		List<List<String>> filesForTypes = typeIndex.getFilesForTypes(matchedTypes);

		for (List<String> fileList : filesForTypes) {
			files.addAll(fileList);
		}

		if (files.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		return files;

	}

}

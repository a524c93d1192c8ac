/*
 * Rewrites stored external-analysis records into the storage layout of version V48, one key/value
 * pair at a time. migrate parses each value into an entity pool and then decides by key. The
 * partition list passes through unchanged, and the commit record is rebuilt as an
 * ExternalAnalysisCommitInfo. Every other value is read as an old single-object result and split
 * into an ExternalAnalysisResults list. renameAndReadRootEntity points the stored class name at a
 * local legacy class so the old bytes deserialize, and extractCommitDescriptor reads the commit's
 * branch and timestamp straight from the raw entities.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLibraryTypes;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrate external analysis result
 */
public class MigrateV48ExternalAnalysisResult extends BranchBasedStoreBatchMigratorBase {

	/** Constructor. */
	public MigrateV48ExternalAnalysisResult() {
		// Ties this migrator to storage version V48.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V48, true);
	}

	/*
	 * Compared to version 47 the records for the external analysis were changed to a design, where multiple subtype
	 * classes of a common superclass instead of each subtype in a own field in the superclass i.e.
	 * ExternalAnalysisResults contains a list of ExternalAnalysisResult-elements, whereby each element represents the
	 * data of a former field of the superclass.
	 */
	@Override
	protected byte[] migrate(byte[] key, byte[] value) throws StorageException {
		SerializedEntityPool entityPool;
		try {
			// The value is parsed before the key is inspected, so even the partition-list value
			// goes through the parser; an IOException raised here or below is rethrown as a
			// StorageException.
			entityPool = SerializedEntityParser.parse(value);

			String keyAsString = StringUtils.bytesToString(key);

			// Keys are compared as decoded strings; for the partition list the stored value array
			// itself is returned, not a re-serialized copy.
			if ("#-#partition-list#-#".equals(keyAsString)) { // No migration needed
				return value;
			}
			if ("#-#commit#-#".equals(keyAsString)) { // Read via the unmigrated class and convert
				// Renaming the stored class lets the old commit record deserialize into
				// UnmigratedV48ExternalAnalysisCommitInfo, whose username, message, partition and
				// fileDelta are then copied across.
				UnmigratedV48ExternalAnalysisCommitInfo oldCommitInfo = renameAndReadRootEntity(entityPool,
						"com.melnevo.index.external.ExternalAnalysisCommitInfo",
						"com.melnevo.index.migration.v48_external_analysis_result.UnmigratedV48ExternalAnalysisCommitInfo");
				// The entity list is taken from the same pool, so the commit handle can be
				// followed without deserializing the old descriptor type.
				List<SerializedObject> entities = entityPool.getEntities(SerializedObject.class);

				// The old record holds a MigrateV42CommitDescriptor, so the new CommitDescriptor
				// is rebuilt from its raw branchName and timestamp fields rather than converted
				// from a deserialized object.
				CommitDescriptor commit = extractCommitDescriptor(entityPool, entities);

				return StorageUtils.serialize(new ExternalAnalysisCommitInfo(commit, oldCommitInfo.username,
						oldCommitInfo.message, oldCommitInfo.partition, oldCommitInfo.fileDelta));
			}
			// Any key other than the two markers is treated as a stored result object; if the root
			// entity is of another class, the assignment to this variable throws a
			// ClassCastException.
			UnmigratedV48ExternalAnalysisResult oldExternalAnalysisResult = renameAndReadRootEntity(entityPool,
					"com.melnevo.index.external.ExternalAnalysisResult",
					"com.melnevo.index.migration.v48_external_analysis_result.UnmigratedV48ExternalAnalysisResult");

			// Each populated old field becomes one element, appended in the order of the checks
			// below; null fields add nothing, so a record with nothing set yields an empty
			// ExternalAnalysisResults.
			ExternalAnalysisResults newExternalAnalysisResults = new ExternalAnalysisResults();

			if (oldExternalAnalysisResult.coverageInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultLineCoverage(oldExternalAnalysisResult.coverageInfo));
			}
			if (oldExternalAnalysisResult.coverageProbeInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultProbeCoverage(oldExternalAnalysisResult.coverageProbeInfo));
			}
			if (oldExternalAnalysisResult.dependencyInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultDependencyInfo(oldExternalAnalysisResult.dependencyInfo));
			}
			// Collection fields are also skipped when empty, so an empty findings list,
			// library-type set or schema-change list adds no element.
			if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.findings)) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultFindings(oldExternalAnalysisResult.findings));
			}
			if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.libraryTypes)) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultLibraryTypes(oldExternalAnalysisResult.libraryTypes));
			}
			if (oldExternalAnalysisResult.multiFileRangeCoverageInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultMultiFileRangeCoverage(oldExternalAnalysisResult.multiFileRangeCoverageInfo));
			}
			if (oldExternalAnalysisResult.testDetails != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultTestDetails(oldExternalAnalysisResult.testDetails));
			}
			// Metrics are tested by hand for null and emptiness, with the same effect as the
			// collection checks.
			if (oldExternalAnalysisResult.metrics != null && !oldExternalAnalysisResult.metrics.isEmpty()) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultMetrics(oldExternalAnalysisResult.metrics));
			}
			if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.metricSchemaChanges)) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultMetricSchemaChange(oldExternalAnalysisResult.metricSchemaChanges));
			}
			if (oldExternalAnalysisResult.processInfo != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultProcessStepInfo(oldExternalAnalysisResult.processInfo));
			}
			if (oldExternalAnalysisResult.testExecution != null) {
				newExternalAnalysisResults.addResult(new ExternalAnalysisResultTestExecution(oldExternalAnalysisResult.testExecution));
			}

			return StorageUtils.serialize(newExternalAnalysisResults);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static CommitDescriptor extractCommitDescriptor(SerializedEntityPool entityPool,
			List<SerializedObject> entities) throws IOException {
		// Scans every object entity in pool order; the first one with a non-null commit field
		// supplies the result.
		for (SerializedObject entity : entities) {
			Object commitDescriptorHandle = entity.getFieldValue("commit");
			if (commitDescriptorHandle != null) {
				// References inside the pool are stored as Integer handles, so both the commit
				// object and its branchName string are resolved through the pool by id.
				SerializedObject entityObject = entityPool.getEntity((Integer) commitDescriptorHandle,
						SerializedObject.class);
				String branchName = entityPool.getEntity((Integer) entityObject.getFieldValue("branchName"),
						SerializedStringObject.class).getValue();
				// The timestamp field holds a boxed long that is unboxed here; if the field is
				// absent, the cast throws a NullPointerException.
				long timestamp = (long) entityObject.getFieldValue("timestamp");
				return new CommitDescriptor(branchName, timestamp);
			}
		}
		// Reached when no entity carries a commit value, for example when the pool has no object
		// entities at all.
		throw new IllegalStateException("No commit descriptor found!");
	}

	/**
	 * Renames the class <code>oldClassName</code> to <code>newClassName</code> in the given pool and deserializes the
	 * pool's root entities.
	 */
	private static <T> T renameAndReadRootEntity(SerializedEntityPool entityPool, String oldClassName,
			String newClassName) throws AssertionError, IOException, StorageException {
		// The rename changes the class name recorded in the pool, so the serialization that
		// follows writes bytes naming the new class.
		entityPool.renameClass(oldClassName, newClassName);
		List<SerializedEntityBase> rootEntities = entityPool.getRootEntities();
		byte[] newValue = SerializedEntitySerializer.serializeToBytes(rootEntities);
		// Deserializes into whatever class the bytes name; T is unchecked, so a type mismatch
		// surfaces only where the caller assigns the result.
		return StorageUtils.deserialize(newValue);
	}

}

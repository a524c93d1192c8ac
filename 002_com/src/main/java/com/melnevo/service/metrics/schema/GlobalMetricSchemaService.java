/*
 * Builds one metric schema for a path by merging the schemas of every analysis profile stored in
 * the global index. process cleans the requested path and loads all profiles.
 * getMergedMetricDirectorySchema then creates a dummy project for each profile, reads that
 * project's schema at the path and adds it to a ComposedMetricDirectorySchema. A profile whose
 * dummy project or schema fails is logged and left out, so the result merges only the profiles
 * that succeeded. The static helpers createDummyProject and getAllAnalysisProfiles use no instance
 * state and can be called without a service.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service which provides metric descriptions. Delegates to
 * {@link ResourceServiceBase#getMetricDirectorySchema(String, SchemaAwareStorageSystem)}
 */
@ASolmeRioService(id = GlobalMetricSchemaService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns a global metric schema which comprises all metric schemas.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema", description = "Returns the global metric schema")
public class GlobalMetricSchemaService extends SolmeRioServiceBase {

	/** The service name. */
	public static final String SERVICE_NAME = "metric-schema";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted.
		query.checkMethod(EHttpMethod.GET);

		// The target path is normalized and any trailing slash removed, so a target ending in '/'
		// selects the same schema directory as the same target without it.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The annotation only silences the unclosed-resource warning for this local.
		@SuppressWarnings("resource")
		AnalysisProfileIndex analysisProfileIndex = openIndexGlobal("analysis-profiles", AnalysisProfileIndex.class, null);

		// Profiles are read once up front; each one then causes a full dummy project to be built,
		// so the cost of a request grows with the number of profiles.
		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(analysisProfileIndex);

		MetricDirectorySchema resultSchema = getMergedMetricDirectorySchema(allAnalysisProfiles, uniformPath);

		return serializeObjectToHttp(resultSchema, query);
	}

	/** Creates a global metric schema as the combination of all metric schemas of all analysis profiles */
	protected MetricDirectorySchema getMergedMetricDirectorySchema(List<AnalysisProfile> allAnalysisProfiles, String uniformPath) {
		// The composer collects one schema per successful profile and merges them only when
		// getMergedResult is called.
		ComposedMetricDirectorySchema composedMetricDirectorySchema = new ComposedMetricDirectorySchema();

		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			// The try sits inside the loop so that one failing profile does not fail the whole
			// request; the error is logged with the profile name and the loop moves on.
			try {
				MetricDirectorySchema metricDirectorySchemaOfAnalysisProfile = getMetricDirectorySchemaOfAnalysisProfile(analysisProfile, uniformPath);
				composedMetricDirectorySchema.add(metricDirectorySchemaOfAnalysisProfile);
			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException e) {
				getLogger().error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}

		// When there are no profiles, or every profile failed, this merges an empty composer.
		return composedMetricDirectorySchema.getMergedResult();
	}

	/** Creates a dummy project for the given analysis profile and returns the metric directory schema of that project for the given path */
	protected MetricDirectorySchema getMetricDirectorySchemaOfAnalysisProfile(AnalysisProfile analysisProfile, String uniformPath) throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The specification loader from the service info is handed on to the dummy project
		// creation.
		SpecificationLoader specificationLoader = getServiceInfo().getSpecificationLoader();

		SchemaAwareStorageSystem projectStorageSystem = createDummyProject(analysisProfile, specificationLoader);

		// The dummy storage is queried through the same static schema lookup that is used for
		// project storage systems, at the cleaned path.
		return ResourceServiceBase.getMetricDirectorySchema(uniformPath, projectStorageSystem);
	}

	/**
	 * Creates a dummy project from the given {@link AnalysisProfile} and returns its dummy project partition.
	 *
	 * @see ProjectValidationUtils#createDummyProject(SpecificationLoader, AnalysisProfile, Optional)
	 * @see ProjectValidationUtils#getDummyProjectPartition(PartitionedStorageSystem)
	 */
	public static SchemaAwareStorageSystem createDummyProject(AnalysisProfile analysisProfile,
															  SpecificationLoader specificationLoader) throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Optional.empty() is passed as the third argument, leaving that option unset.
		PartitionedStorageSystem dummyPartitionedStorageSystem = ProjectValidationUtils.createDummyProject(
				specificationLoader,
				analysisProfile,
				Optional.empty());

		// The partitioned storage holds the dummy project as one partition. Only that partition is
		// returned, since it is the schema-aware system that the schema lookup needs.
		return ProjectValidationUtils.getDummyProjectPartition(dummyPartitionedStorageSystem);
	}

	/** Returns a list of all analysis profiles from the given index */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		// Entries are key-value pairs; extractSecondList keeps only the profile values, in the
		// order the index returns them, and drops the keys.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}
}

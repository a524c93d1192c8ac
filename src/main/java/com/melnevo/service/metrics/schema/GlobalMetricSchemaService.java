/*
 * Answers a GET request with one merged metric directory schema per requested uniform path.
 * process reads the path parameters, loads every analysis profile from the global index and hands
 * both to getMergedMetricDirectorySchemas. That method builds a reduced copy of each profile,
 * creates a dummy project for it against the global storage system, and adds that project's schema
 * for each path to a per-path composed schema. A profile whose dummy project cannot be built is
 * logged and skipped, and the merged results are serialized in the same order as the paths.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service that returns global metric schemas composed from all analysis profiles.
 */
@ASolmeRioService(id = GlobalMetricSchemaService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns an array of global metric schemas which comprises all metric schemas. The array is in the same order as the provided paths.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema", description = "Returns the global metric schema")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = GlobalMetricSchemaService.PATH_PARAMETER_NAME, description = "Adds one path for which the global schema should be returned.")

public class GlobalMetricSchemaService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String SERVICE_NAME = "metric-schema";

	/** Parameter name of the path for which the metric schema should be returned. */
	protected static final String PATH_PARAMETER_NAME = "path";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Rejects any method other than GET before an index is opened.
		query.checkMethod(EHttpMethod.GET);

		String[] uniformPaths = query.getParameters().get(PATH_PARAMETER_NAME);
		// A missing or empty parameter becomes the single path "", so the response always holds at
		// least one schema; with no parameter it holds exactly one.
		if (uniformPaths == null || uniformPaths.length == 0) {
			uniformPaths = new String[]{""};
		}

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// Only the profiles are used, so every profile in the global index contributes to every
		// path.
		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(analysisProfileIndex);

		List<MetricDirectorySchema> resultSchemas = getMergedMetricDirectorySchemas(allAnalysisProfiles, uniformPaths);

		return serializeObjectToHttp(resultSchemas, query);
	}

	private List<MetricDirectorySchema> getMergedMetricDirectorySchemas(List<AnalysisProfile> allAnalysisProfiles, String[] uniformPaths) {
		// All composed schemas are created before any profile is processed, so entry i of the
		// result always matches uniformPaths[i]. This holds even when every profile fails.
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = new ArrayList<>();

		for (int i = 0; i < uniformPaths.length; i++) {
			composedMetricDirectorySchemas.add(new ComposedMetricDirectorySchema());
		}

		// Fetched once and shared by the dummy projects of all profiles.
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();

		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			// The copy carries the original's name, languages and quality indicators, with an
			// empty set passed as the third constructor argument. The dummy project is built from
			// this copy, not from the stored profile.
			AnalysisProfile reducedProfile = new AnalysisProfile(analysisProfile.getName(),
					analysisProfile.getLanguages(), Collections.emptySet());
			for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
				reducedProfile.addQualityIndicator(qualityIndicator);
			}

			try {
				SchemaAwareStorageSystem dummyProject = createDummyProject(reducedProfile,
						getServiceInfo().getSpecificationLoader(), globalStorageSystem);
				// With paths [a, b] and three profiles that all succeed, each of the two composed
				// schemas receives three contributions, one per dummy project.
				for (int i = 0; i < uniformPaths.length; i++) {
					composedMetricDirectorySchemas.get(i).add(ResourceServiceBase.getMetricDirectorySchema(uniformPaths[i], dummyProject));
				}

			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException | IOException e) {
				// The exception is caught per profile, so the loop moves on to the next profile
				// and the remaining profiles still contribute.
				getLogger().error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}

		// Each composed schema is merged separately, so the list keeps the order of the request's
		// paths.
		return CollectionUtils.map(composedMetricDirectorySchemas,
				composed -> composed.getMergedResult());
	}

	/**
	 * Creates a dummy project for the profile and returns its partition storage system.
	 */
	public static SchemaAwareStorageSystem createDummyProject(AnalysisProfile analysisProfile,
															  SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {

		// Passes an empty Optional as the third argument and builds the dummy project against the
		// given global storage system.
		IStorageSystemProvider dummyPartitionedStorageSystem = ProjectValidationUtils.createDummyProject(
				specificationLoader, analysisProfile, Optional.empty(), globalStorageSystem);

		// Only the project's partition storage system is returned, because schema lookups need
		// nothing else from the provider.
		return ProjectValidationUtils.getDummyProjectPartition(dummyPartitionedStorageSystem);
	}

	/** Retrieves all {@link AnalysisProfile}s. */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// Only the profiles are of interest here, not their names.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}
}

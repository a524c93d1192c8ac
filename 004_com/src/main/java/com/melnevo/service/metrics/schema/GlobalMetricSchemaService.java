package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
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
 * Returns an array of global metric schemas, one per requested path, each merging the metric schemas of all analysis
 * profiles. The array is in the same order as the paths provided in the query. If no path is given, the schema of the
 * root path (empty string) is returned.
 */
@ASolmeRioService(id = GlobalMetricSchemaService.SERVICE_NAME, scopes = {ESolmeRioServiceScope.GLOBAL}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns an array of global metric schemas which comprises all metric schemas. The array is in the same order " +
        "as the provided paths.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema",
		description = "Returns the global metric schema")
@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = GlobalMetricSchemaService.PATH_PARAMETER_NAME, description = "Adds one path for which the global schema should be returned.")
public class GlobalMetricSchemaService extends SolmeRioServiceBase {

	/**
	 * The service name.
	 */
	public static final String SERVICE_NAME = "metric-schema";

	/**
	 * The <code>path</code> request parameter.
	 */
	protected static final String PATH_PARAMETER_NAME = "path";

	// The result holds one merged schema per requested path, in query order.
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// Getting query arguments
		String[] uniformPaths = query.getParameters().get(PATH_PARAMETER_NAME);
		// With no path given, the root path "" is used, so the result always has at least one
		// element.
		if (uniformPaths == null || uniformPaths.length == 0) {
			uniformPaths = new String[]{""};
		}

		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(openGlobalIndex(AnalysisProfileIndex.class,
				null));

		// Now create the dummy partitions and, for each dummy partition, retrieve the metric tree
		List<MetricDirectorySchema> resultSchemas = getMergedMetricDirectorySchemas(allAnalysisProfiles, uniformPaths);
		return serializeObjectToHttp(resultSchemas, query);
	}

	// One composed schema is created per path before any profile is processed, so index i always
	// matches uniformPaths[i]. If every profile fails, the result still has one entry per path.
	private List<MetricDirectorySchema> getMergedMetricDirectorySchemas(List<AnalysisProfile> allAnalysisProfiles, String[] uniformPaths) {
		// Create as many objects for the composed schemas as there are separate schemas to return
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = new ArrayList<>();
		for (int i = 0; i < uniformPaths.length; ++i) {
			composedMetricDirectorySchemas.add(new ComposedMetricDirectorySchema());
		}

		// Now get the global storage system
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();

		// Now walk over all analysis profiles and combine the corresponding metric schemas
		// The result will be the global metric schema
		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			// A profile that throws is logged and skipped, and the remaining profiles are still
			// merged. The result then lacks only that profile's contribution.
			try {
				SchemaAwareStorageSystem dummyProject = createDummyProject(analysisProfile,
						getServiceInfo().getSpecificationLoader(), globalStorageSystem);
	
				// The same dummy project answers every path, so it is built once per profile.
				for (int i = 0; i < uniformPaths.length; i++) {
					composedMetricDirectorySchemas.get(i)
							.add(ResourceServiceBase.getMetricDirectorySchema(uniformPaths[i], dummyProject));
				}
			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException | IOException e) {
				getLogger().error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}

		// Map the composed schemas to real ones
		return CollectionUtils.map(composedMetricDirectorySchemas,
				ComposedMetricDirectorySchema::getMergedResult);
	}

	/**
	 * Creates a dummy project for the given analysis profile and returns its partition.
	 */
	public static SchemaAwareStorageSystem createDummyProject(
			AnalysisProfile analysisProfile,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {

		IStorageSystemProvider dummyPartitionedStorageSystem = ProjectValidationUtils.createDummyProject(specificationLoader,
				analysisProfile, Optional.empty(), globalStorageSystem);
		return ProjectValidationUtils.getDummyProjectPartition(dummyPartitionedStorageSystem);
	}

	/**
	 * Returns all analysis profiles stored in the given index.
	 */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		// Only the profiles are kept, taken from the second element of each index entry.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}
}

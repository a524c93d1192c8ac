package com.melnevo.service.project;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Provides the functionality to retrieve and set the configuration of a
 * single project.
 * 
 * 
 */
@ASolmeRioService(id = "create-project", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for creating a new project based on a project configuration.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the configuration used for creation of the project named as the closing part of the URL.", returnValue = "ProjectConfiguration"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "The configuration for the project is expected as the body of the post request (java type "
				+ "ConnectorConfiguration).", returnValue = "The string 'success' or an error message.") })
@ASolmeRioServiceParameterDoc(name = ProjectCreationService.ONLY_CONFIG_UPDATE_PARAMETER_NAME, description = "Parameter for indicating that a PUT request should only update the"
		+ "	project configuration as opposed to creating a new project.")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.PUT, message = "Project creation event")
public class ProjectCreationService extends SolmeRioServiceBase {

	/** The parameter name for indicating config-update-only requests */
	protected static final String ONLY_CONFIG_UPDATE_PARAMETER_NAME = "only-config-update";

	/** The parameter name for indicating that a re-analysis should be triggered. */
	protected static final String REANALYZE_IF_REQUIRED = "reanalyze-if-required";

	/** The connectors of the new configuration encountered during request processing. */
	private final List<ConnectorDescriptorBase> currentConnectors = new ArrayList<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Only GET and PUT are accepted. Everything that is not GET is treated as PUT.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		String projectOrAlias = query.getTarget();

		if (query.getMethod() == EHttpMethod.GET) {
			return serializeObjectToHttp(getProjectConfiguration(projectOrAlias), query);
		}
		return serializeObjectToHttp(processPutRequest(query), query);
	}

	/** Retrieves the {@link ProjectConfiguration} to the given project name or alias. */
	private ProjectConfiguration getProjectConfiguration(String projectOrAlias)
			throws StorageException, UnauthorizedException {

		// The permission is checked on the name or alias as given, before the alias is resolved.
		getPermissions().checkProjectPermission(projectOrAlias, EProjectPermission.VIEW);

		ProjectIndex projectIndex = getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);

		// The alias must be resolved because the project storage system is opened by project name.
		return retrieveProjectConfig(projectIndex.resolveAlias(projectOrAlias));
	}

	/**
	 * Retrieves a {@link ProjectConfiguration} from a given query, validates it
	 * and creates or updates the project. Returns the update result, which
	 * contains the error message in case validation fails.
	 * 
	 * @throws StorageException
	 *             thrown on storage problems
	 * @throws ServiceException
	 *             thrown on problems with the request
	 */
	private ProjectService.ProjectUpdateResult processPutRequest(HttpQuery query)
			throws ServiceException, StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);

		ProjectConfiguration projectConfiguration = parseObjectFromHttp(query,
				ProjectConfiguration.class);

		String projectId = projectConfiguration.getId();

		ProjectCreator projectCreator = new ProjectCreator(
				getServiceInfo().getRootStorageSystemProvider(),
				getServiceInfo().getSpecificationLoader(),
				Optional.of(getUser().getUsername()),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		// Whether the id already exists decides the permission: a new id needs CREATE_PROJECTS, an
		// existing one needs EDIT on that project.
		if (projectIndex.getValue(projectId) == null) {
			getPermissions()
					.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		} else {
			getPermissions().checkProjectPermission(projectId,
					EProjectPermission.EDIT);
		}

		// Stays true on the full creation path; only the config-update path recomputes it.
		boolean reAnlaysisRequired = true;
		// Validation fills currentConnectors, which projectReAnalysisRequired compares against the
		// old connectors, so it must run before that check.
		try {
			// validate config before attempting any operations
			validateProjectConfiguration(projectConfiguration);

			if (!query.getBooleanParameter(ONLY_CONFIG_UPDATE_PARAMETER_NAME)) {
				projectCreator.createProject(projectConfiguration);

				// The project is read back from the index after creation so the current user can
				// be made its admin.
				getPermissions()
						.makeCurrentUserProjectAdmin(openGlobalIndex(ProjectIndex.class, null).getValue(
								projectConfiguration.getId()));
			} else {
				reAnlaysisRequired = projectReAnalysisRequired(
						projectConfiguration);
				// No re-analysis needed: refresh with true. Needed and requested: refresh with
				// false, then return the re-analysis result. Needed but not requested: nothing is
				// stored, and "success" is returned with the flag true.
				if (!reAnlaysisRequired) {
					projectCreator.refreshProject(projectConfiguration, true);
				} else if (query.getBooleanParameter(REANALYZE_IF_REQUIRED)) {
					projectCreator.refreshProject(projectConfiguration, false);

					return ProjectReanalysisService.triggerReanalysis(
							projectConfiguration.getId(), getServiceInfo());
				}
			}

		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Configuration and trigger errors are returned as a result carrying the message and
			// false. Storage and permission errors still propagate.
			return new ProjectService.ProjectUpdateResult(e.getMessage(), false);
		}

		return new ProjectService.ProjectUpdateResult("success", reAnlaysisRequired);
	}

	/** Returns whether the new project configuration requires a re-analysis. */
	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig) throws StorageException {
		ProjectConfiguration oldProjectConfig = retrieveProjectConfig(newProjectConfig.getId());
		AnalysisProfile oldEmbeddedAnalysisProfile = oldProjectConfig.getEmbeddedProfile();

		// could be old project config that does not use embedded
		// profiles, so we have to check for null
		if (oldEmbeddedAnalysisProfile == null) {
			// Old configurations without an embedded profile are compared by their stored profile
			// name; otherwise the embedded profile's name is used.
			if (!oldProjectConfig.getAnalysisProfileName().equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		} else if (!oldEmbeddedAnalysisProfile.getName().equals(newProjectConfig.getAnalysisProfileName())) {
			return true;
		}

		List<ConnectorDescriptorBase> oldConnectors = new ArrayList<>();
		try {
			retrieveAndValidateConnectors(oldProjectConfig, oldConnectors);
		} catch (ProjectConfigurationException e) {
			// if we can't validate the project config, trigger a re-analysis as
			// a safe fallback.
			getLogger().warn("Error while validating existing project config " + oldProjectConfig.getName() + ": "
					+ e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
			return true;
		}

		return connectorsRequireReAnalysis(oldConnectors);
	}

	/** Retrieve the stored {@link ProjectConfiguration} for the given project. */
	private ProjectConfiguration retrieveProjectConfig(String projectName)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectName));
		MetaIndex projectMetaIndex = projectStorageSystem
				.openProjectIndex(MetaIndex.class, null);
		return projectMetaIndex
				.getValue(ProjectConfiguration.class);
	}

	/**
	 * Compares the two given lists of connectors, deciding whether the changes
	 * between them require re-analysis or not.
	 */
	private boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> oldConnectors) {
		// A different connector count always requires re-analysis. Otherwise connectors are
		// compared by position, so a reordering can count as a change.
		if (oldConnectors.size() != currentConnectors.size()) {
			return true;
		}

		for (int i = 0; i < oldConnectors.size(); ++i) {
			try {
				if (connectorRequiresReAnalysis(oldConnectors.get(i),
						currentConnectors.get(i))) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException
					| SecurityException e) {
				// A reflection failure is only logged, and that pair is treated as unchanged.
				getLogger().warn(
						"Exception during comparison of old and updated connector: " +
								e.getMessage() + "\n"
								+ Arrays.toString(e.getStackTrace()));
			}
		}

		return false;
	}

	/** Do comparison of connector of same type. */
	private static boolean connectorRequiresReAnalysis(
									   ConnectorDescriptorBase connectorBefore,
									   ConnectorDescriptorBase connectorAfter)
			throws IllegalArgumentException, IllegalAccessException,
			SecurityException {
		// Fields come from the new connector's class, including inherited ones. Only fields
		// flagged changeRequiresReAnalysis are compared.
		for (Field field : ReflectionUtils
				.getAllFields(connectorAfter.getClass())) {
			if (!fieldChangeRequiresReAnalysis(field)) {
				continue;
			}

			field.setAccessible(true);
			Object newValue = field.get(connectorAfter);
			Field oldField = ReflectionUtils.getField(connectorBefore.getClass(),
					field.getName());
			// The old connector lacks this field, for example because its type differs, so it
			// counts as a change.
			if (oldField == null) {
				return true;
			}

			oldField.setAccessible(true);
			Object oldValue = oldField.get(connectorBefore);

			// Values are compared by toString. A null and an empty string both map to "", so old
			// null versus new "" counts as unchanged.
			if (!safeToString(oldValue).equals(safeToString(newValue))) {
				return true;
			}
		}
		return false;
	}

	/** Returns the string value of the given object or an empty string if it is null. */
	private static String safeToString(Object value) {
		if (value == null) {
			return "";
		}

		return value.toString();
	}

	/**
	 * Returns true iff the given field is annotated as "changeRequiresReAnalysis"
	 */
	private static boolean fieldChangeRequiresReAnalysis(Field field) {
		AConfigExposed exposedConfig = field
				.getAnnotation(AConfigExposed.class);
		return exposedConfig != null
				&& exposedConfig.changeRequiresReAnalysis();
	}

	/** Validates if the given {@link ProjectConfiguration} can be activated. */
	private void validateProjectConfiguration(
			ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {

		AnalysisProfile analysisProfile = IndexUtils
				.openAnalysisProfileIndex(
						getServiceInfo().getRootStorageSystemProvider())
				.getValue(projectConfiguration.getAnalysisProfileName());

		// A missing profile raises ProjectConfigurationException, which the caller turns into an
		// error result rather than an exception.
		if (analysisProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not found: " + projectConfiguration.getAnalysisProfileName());
		}
		
		// The parameter is rebound to a clone, so embedding the profile and clearing the name
		// affect only the copy. The caller's configuration keeps its profile name for
		// createProject and the re-analysis check.
		projectConfiguration = SerializationUtils.cloneBySerialization(projectConfiguration, Thread.currentThread().getContextClassLoader());

		projectConfiguration.setEmbeddedProfile(analysisProfile);
		// set to null, as embedded profile will always be selected
		// and we do not want to set the name of the selected profile on reading in config as
		// it is not part of the service interface
		projectConfiguration.setAnalysisProfileName(null);

		// Connectors are appended to currentConnectors; this method does not clear the list.
		retrieveAndValidateConnectors(projectConfiguration, currentConnectors);		
	}

	/**
	 * Retrieves and validates connector configurations as given in the provided
	 * project config.
	 */
	private void retrieveAndValidateConnectors(
			ProjectConfiguration projectConfig,
			List<ConnectorDescriptorBase> connectorListToFill)
			throws ProjectConfigurationException {

		// The same PROJECT_CREATION context is used when validating both the new and the stored
		// old configuration.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(
				Optional.of(getUser().getUsername()), getGlobalStorageSystem(),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
					.loadAndValidateConnector(connector, context, null);
			connectorListToFill.add(connectorDescriptor);
		}
	}
}

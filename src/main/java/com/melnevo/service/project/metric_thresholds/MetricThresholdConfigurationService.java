/*
 * Serves metric threshold configurations in the global scope. It builds on
 * ConfigurationServiceBase for the generic element handling and overrides lookup, listing,
 * validation and the permission checks. A GET for one element either answers a delete check or
 * resolves the name through getElement. There, ":new" yields an empty configuration, built-in
 * names are loaded for the project named in the query, and every other name comes from the global
 * MetricThresholdConfigurationIndex, optionally evaluated against its base configurations.
 * Listings go through the user's visible configurations, and creation checks a global permission,
 * stores the element and then makes the creator its owner.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Allows to manage metric thresholds.
 */
@ASolmeRioService(id = MetricThresholdConfigurationService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage metric thresholds.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_INCLUDE_DEFAULT_CONFIGURATIONS, description = "Whether to include default configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_LOAD_WITH_BASE_CONFIGURATIONS, description = "Whether to fully load a configuration (including its base configurations)"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_PROJECT_NAME, description = "project name in order to load built-in configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_CHECK_CAN_DELETE, description = "if this parameter is set, an empty string will be returned if the configuration with the given name can be deleted, an error message otherwise"),
})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != success).")
public class MetricThresholdConfigurationService
		extends ConfigurationServiceBase<MetricThresholdConfiguration> {

	/**
	 * Service name
	 */
	public static final String SERVICE_NAME = "metric-threshold-configurations";

	/**
	 * Parameter name for including default configurations
	 */
	public static final String PARAM_INCLUDE_DEFAULT_CONFIGURATIONS = "includeDefaultConfigurations";

	/**
	 * Parameter name for loading with base configurations
	 */
	public static final String PARAM_LOAD_WITH_BASE_CONFIGURATIONS = "loadWithBaseConfigurations";

	/**
	 * Parameter for the check can delete request. If this parameter is set, no
	 * message is returned if the configuration with the given name can be deleted,
	 * an error message otherwise
	 */
	public static final String PARAM_CHECK_CAN_DELETE = "checkCanDelete";

	/** This is the signal to create a new configuration. */
	private static final String NAME_NEW_EMPTY_CONFIGURATION = ":new";

	/** Parameter name for project name */
	public final static String PARAM_PROJECT_NAME = "projectName";

	/** Constructor. */
	public MetricThresholdConfigurationService() {
		// Tells the generic base class which element type this service handles.
		super(MetricThresholdConfiguration.class);
	}

	/**
	 * {@inheritDoc}
	 */
	protected HttpResult elementGetQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		// we use a special parameter here to differentiate between the regular metric threshold configuration requests
		if (query.getBooleanParameter(PARAM_CHECK_CAN_DELETE)) {
			// On this path the delete-check result is serialized directly: the message naming
			// inheriting configurations, or null when none inherit. The element itself is never
			// loaded and no VIEW check is made here.
			return serializeObjectToHttp(getDeleteCheckResult(elementName), query);
		}
		MetricThresholdConfiguration thresholdConfiguration = getElement(elementName, query);
		if (thresholdConfiguration == null) {
			// getElement returns null for a stored name that the index does not contain, and that
			// null becomes a StorageException here. Built-in names and ":new" never reach this
			// null.
			throw new StorageException("Configuration not found: " + elementName);
		}

		// VIEW is checked against the name held by the loaded object, so the check happens only
		// once loading has succeeded.
		checkGetPermissions(thresholdConfiguration);
		return serializeObjectToHttp(thresholdConfiguration, query);
	}

	/**
	 * Tries to locate all metric threshold configurations which inherit from the one passed with elementName.
	 * If there are any, a message naming them is returned, otherwise <code>null</code>.
	 */
	private String getDeleteCheckResult(String elementName) throws StorageException {
		// Scans every entry of the global index and collects the names of configurations whose
		// base name equals elementName. Only direct children match: if B has base A and C has base
		// B, checking A finds only [B].
		List<String> derivingConfigurations = new ArrayList<>();
		for (Pair<String, MetricThresholdConfiguration> entry : getIndex().getAllEntries()) {
			MetricThresholdConfiguration thresholdConfiguration = entry.getSecond();
			if (thresholdConfiguration.hasBaseConfiguration() && elementName
					.equals(thresholdConfiguration.getBaseConfigurationName())) {
				derivingConfigurations.add(thresholdConfiguration.getName());
			}
		}
		// An empty list means nothing inherits, and the caller then serializes null rather than a
		// message.
		if (derivingConfigurations.isEmpty()) {
			return null;
		}
		// The names appear in List.toString form, so for children B and D the message ends with
		// "[B, D]".
		return "The configuration '" + elementName
				+ "' cannot be deleted because the following configurations inherit it: " + derivingConfigurations
				.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MetricThresholdConfiguration getElement(String thresholdConfigurationName, HttpQuery query)
			throws StorageException {
		// The ":new" marker is answered before any parameter is read or any index is touched.
		if (NAME_NEW_EMPTY_CONFIGURATION.equals(thresholdConfigurationName)) {
			return MetricThresholdConfiguration.createEmptyConfiguration();
		}
		boolean fullyLoadConfiguration = query.getBooleanParameter(PARAM_LOAD_WITH_BASE_CONFIGURATIONS);

		MetricThresholdConfiguration thresholdConfiguration;
		// Built-in names are tested before the index lookup, so they are never read from the
		// global index and always need the projectName parameter.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			return loadBuiltInThresholdConfiguration(thresholdConfigurationName, query,
					fullyLoadConfiguration);
		}

		// With the flag set, the index also loads the base configuration. Otherwise only the
		// stored entry itself is returned.
		if (fullyLoadConfiguration) {
			thresholdConfiguration = getIndex().getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			thresholdConfiguration = getIndex()
					.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}
		if (thresholdConfiguration == null) {
			return null;
		}
		// The loaded chain is turned into an evaluated configuration. Evaluation failures are
		// rewrapped as StorageException so callers deal with a single failure type.
		if (fullyLoadConfiguration) {
			try {
				return thresholdConfiguration.createEvaluatedConfigurationFromBaseConfigurations();
			} catch (MetricThresholdConfigurationException e) {
				throw new StorageException(e);
			}
		}
		return thresholdConfiguration;
	}

	/**
	 * Loads a built-in metric threshold configuration (e.g. Melnevo Default or
	 * Project Default) for the project given in the query.
	 *
	 * @param thresholdConfigurationName name of the requested configuration
	 * @param query                      query that was executed
	 * @param fullyLoadConfiguration     whether metric thresholds should be fully loaded
	 * @return requested configuration
	 */
	private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(String thresholdConfigurationName,
																		   HttpQuery query,
																		   boolean fullyLoadConfiguration) throws StorageException {
		// A missing projectName is a StorageException, because built-ins are loaded from a
		// project's storage rather than the global index.
		String projectName = query.getStringParameter(PARAM_PROJECT_NAME);
		if (projectName == null) {
			throw new StorageException(
					"Project name parameter must be specified to load a built-in configuration");
		} else {
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(getServiceInfo().getRootStorageSystemProvider(),
							projectName);
			// The project's storage, the global storage and the current date with its time part
			// removed are handed on together with the caller's full-load flag.
			return ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
					thresholdConfigurationName,
					fullyLoadConfiguration, projectName, projectStorageSystem,
					getGlobalStorageSystem(), DateUtils.getNowWithoutTime(), true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws ServiceException, StorageException {
		// Without the flag, the inherited listing is used unchanged.
		boolean includeDefaultConfigurations = query.getBooleanParameter(PARAM_INCLUDE_DEFAULT_CONFIGURATIONS);
		if (!includeDefaultConfigurations) {
			return super.elementsGetAllQuery(query);
		}

		List<String> thresholdConfigurationNames = new ArrayList<>();
		// The two built-in names are prepended as fixed strings ahead of the visible stored names.
		// They are added without any visibility filter and are not checked against stored names
		// for duplicates.
		thresholdConfigurationNames.add("Melnevo Default");
		thresholdConfigurationNames.add("Project Default");
		thresholdConfigurationNames.addAll(Arrays.asList(listElementNames()));

		String[] result = thresholdConfigurationNames.toArray(new String[thresholdConfigurationNames.size()]);
		return serializeObjectToHttp(result, query);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MetricThresholdConfigurationIndex getIndex() throws StorageException {
		// Configurations live in the global index, not a project index, which is why built-ins
		// need an explicit project name.
		return openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateElement(MetricThresholdConfiguration metricThresholdConfiguration,
								   SpecificationLoader specificationLoader) throws StorageException, InternalServiceException {
		// Validation needs the spec loader, the index and the global storage. A
		// MetricThresholdConfigurationException surfaces to the caller as an
		// InternalServiceException.
		try {
			MetricThresholdConfigurationUtils
					.validateMetricThresholdConfiguration(metricThresholdConfiguration, specificationLoader,
							getIndex(), getGlobalStorageSystem());
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(MetricThresholdConfiguration element) {
		// The configuration name is the element key, the same value the delete check compares base
		// names against.
		return element.getName();
	}

	// Listing needs no permission check because listElements and listElementNames already restrict
	// results to configurations visible to the current user.
	protected void checkGetAllPermissions() { /* no permission necessary */ }

	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(CollectionUtils.map(getPermissions()
						.getVisibleMetricThresholdConfigurations(getIndex()),
				MetricThresholdConfiguration::getName), String.class);
	}

	@Override
	protected MetricThresholdConfiguration[] listElements() throws StorageException {
		return CollectionUtils.toArray(getPermissions()
						.getVisibleMetricThresholdConfigurations(getIndex()),
				MetricThresholdConfiguration.class);
	}

	@Override
	protected void checkGetPermissions(MetricThresholdConfiguration currentValue) throws ServiceException {
		// VIEW, DELETE and EDIT are each checked per configuration name within the
		// METRIC_THRESHOLD_CONFIGURATIONS scope.
		getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				currentValue.getName(), EBasicPermission.VIEW);
	}

	@Override
	protected void checkDeletePermissions(MetricThresholdConfiguration currentValue) throws ServiceException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				currentValue.getName(), EBasicPermission.DELETE);
	}

	@Override
	protected void checkEditPermissions(MetricThresholdConfiguration currentValue) throws ServiceException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				currentValue.getName(), EBasicPermission.EDIT);
	}

	protected void checkCreatePermissions() throws ServiceException {
		// Creation is checked as a global permission, since no named configuration exists yet to
		// check against.
		getPermissions()
				.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
	}

	@Override
	protected HttpResult elementCreateQuery(MetricThresholdConfiguration newValue, HttpQuery query)
			throws ServiceException, StorageException {
		// The permission check comes before storing, and ownership is granted only after
		// createElement has returned without throwing.
		checkCreatePermissions();
		createElement(newValue, query);
		createPermissions(newValue);

		return SUCCESS;
	}

	@Override
	protected void createPermissions(MetricThresholdConfiguration newElement) throws StorageException {
		// An element still named ":new" gets no owner entry.
		if (NAME_NEW_EMPTY_CONFIGURATION.equals(newElement.getName())) {
			return;
		}

		getPermissions().makeCurrentUserOwner(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				newElement.getName());
	}
}

package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** Class is responsible for creating and initializing a project. */
public class ProjectCreator {

	/** Provides access to the root storage system common to all projects. */
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** Used for the consistency check of the created project. */
	private final SpecificationLoader specificationLoader;

	/**
	 * User which triggered the project creation.
	 */
	private final Optional<String> username;

	/** Indicates the reason for the initialization of the configuration. */
	private final ConfigurationInitializationContext.EInitializationReason initializationReason;

	/** Template of the current configuration */
	private ConfigurationTemplate template;

	/** Profile which is currently being applied */
	private AnalysisProfile profile;

	/** Proxy for the current configuration */
	private ProjectCreationProxy proxy;

	/**
	 * Adjusted options contains the set of configuration items for which
	 * settings were created and should thus be set in the
	 * {@link ProjectConfiguration}. Boolean options and metrics must only be
	 * disabled if they are not part of this set. This functionality is
	 * necessary in several cases, including the following:
	 * <ol>
	 * <li>Boolean options should only be enabled in the project configuration
	 * if they either were enabled via a quality indicator or an analysis
	 * group</li>
	 * <li>These enabled options can be changed via additional options for the
	 * analysis group or a quality indicator</li>
	 * <li>If a disabled boolean option was passed to an analysis group
	 * explicitly, this must be reflected in the project configuration</li>
	 * <li>If an option was set individually, that setting must be persisted,
	 * even if it happens to the same as the default value</li>
	 * <li>After option values were finalized, all disabled options must be set
	 * in the project configuration to indicate this explicitly</li>
	 * </ol>
	 */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/** Set of optional configuration modifiers to be applied after template */
	private final List<ProjectConfigurationModifierBase> configurationModifiers = new ArrayList<>();

	/** Constructor */
	public ProjectCreator(IStorageSystemProvider rootStorageSystemProvider,
			SpecificationLoader specificationLoader, Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		// Only stores the collaborators; each creation call overwrites template, profile and
		// proxy, so one instance must not run two creations at the same time.
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.specificationLoader = specificationLoader;
		this.username = username;
		this.initializationReason = initializationReason;
	}

	/**
	 * Creates a new project for the configuration provided
	 */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException,
			ProjectConfigurationException {
		// Validation of connectors and the reload of triggers are both on by default.
		createProject(projectConfiguration, true, true);
	}

	/** Creates the project */
	public void createProject(ProjectConfiguration projectConfiguration,
			boolean validateProject, boolean reloadTriggers)
					throws TriggerCompilationException, StorageException,
					ProjectConfigurationException {
		// Passing assumeExisting as false makes the name, id and alias check run, and makes the
		// proxy create a new project.
		createOrUpdateProject(projectConfiguration, false, validateProject,
				reloadTriggers);
	}

	/** Creates or refreshes a project based on the given configuration */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration,
			boolean assumeExisting, boolean validateProject, boolean reloadTriggers)
					throws TriggerCompilationException, StorageException,
					ProjectConfigurationException {
		// A refresh skips this check because the project already owns its name, id and alias.
		if (!assumeExisting) {
			ProjectConfigurationUtils.checkProjectNameAndIdAndAlias(
					rootStorageSystemProvider, projectConfiguration);
		}
		// The profile must be known before the template is built, since the template depends on
		// its languages and tools.
		profile = ProjectConfigurationUtils.determineAnalysisProfile(
				rootStorageSystemProvider, projectConfiguration);

		// Create and parameterize new configuration template
		template = ConfigRegistry.getInstance().createConfigurationTemplate(
				profile.getLanguages(), profile.getTools(),
				IndexUtils.getGlobalStorageSystemFromProvider(rootStorageSystemProvider));

		// Create new project configuration to make our changes on
		proxy = new ProjectCreationProxy(projectConfiguration.getId());
		// Only the proxy is modified from here on; nothing is stored until proxy.createProject
		// runs.
		proxy.setFullName(projectConfiguration.getName());
		proxy.setAlias(projectConfiguration.getAlias());
		proxy.setDescription(projectConfiguration.getDescription());

		SchemaAwareStorageSystem globalStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);
		// Connectors are configured after the proxy exists, because each one writes its settings
		// into the proxy.
		List<ConnectorDescriptorBase> connectors = createConnectors(
				projectConfiguration.getConnectors(),
				new ConfigurationInitializationContext(username,
						globalStorageSystem, initializationReason),
				projectConfiguration.getId(), validateProject);

		// Global options and analysis groups are applied and written to the proxy before the
		// indicator options, which then override them per indicator.
		createAnalyses(globalStorageSystem);

		applyQualityIndicatorOptions();

		// Modifiers run last, so they see the configuration after all options have been applied.
		applyConfigurationModifiers();

		// The consistency check runs before anything is persisted, so an invalid configuration
		// throws while the project storage is still untouched.
		proxy.checkConsistency(specificationLoader, globalStorageSystem);
		proxy.createProject(rootStorageSystemProvider, assumeExisting);

		// embed used profile into project configuration
		projectConfiguration.setEmbeddedProfile(profile);
		// The profile is embedded first, so the stored configuration records which profile
		// produced it.
		writeProjectConfiguration(projectConfiguration);

		// Connector data can only be stored once the project partition has been created.
		IStorageSystem projectPartition = rootStorageSystemProvider
				.openStorageSystem(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				projectPartition);
		for (ConnectorDescriptorBase connector : connectors) {
			connector.storeConfigurationData(projectStorageSystem);
			// Runs after the connector has stored its configuration data, for every connector in
			// list order.
			setDefaultBranchName(projectStorageSystem, connector);
		}

		if (reloadTriggers) {
			reloadTriggers();
		}
	}

	/**
	 * Tries to set the default branch name for repository connectors based on
	 * the configuration of the connector.
	 */
	private static void setDefaultBranchName(
			SchemaAwareStorageSystem projectStorageSystem, ConnectorDescriptorBase connector)
					throws ProjectConfigurationException {
		// Only repository connectors have a default branch.
		if (!(connector instanceof RepositoryConnectorDescriptorBase)) {
			return;
		}
		RepositoryConnectorDescriptorBase repositoryConnector = (RepositoryConnectorDescriptorBase) connector;

		SimpleLogger logger = new SimpleLogger();
		try {
			StringTransformation branchTransformation = repositoryConnector
					.getBranchTransformation();

			// The facade maps branch names through the connector's branch transformation.
			BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
					logger, branchTransformation, projectStorageSystem.openProjectIndex(
					CommitTreeIndex.class, repositoryConnector.getCommitTreeName(), null));

			branchRenamingFacade.setDefaultBranchName(repositoryConnector.getDefaultBranchName());
			branchRenamingFacade.persist();

			// Mirrors the value read back from the facade into the commit descriptor index, not
			// the raw connector setting.
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.setDefaultBranchName(branchRenamingFacade.getDefaultBranchName());
		} catch (SolmeRioException e) {
			// The cause is kept as the cause, and its message is copied into the new exception.
			throw new ProjectConfigurationException(
					"Error when trying to set the default branch name: " + e.getMessage(), e);
		}
	}

	/**
	 * Refreshes the project, recreating all results based on the given
	 * configuration.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration,
			boolean reloadTriggers) throws StorageException,
			ProjectConfigurationException, TriggerCompilationException {
		// A refresh always validates and assumes the project already exists.
		createOrUpdateProject(projectConfiguration, true, true, reloadTriggers);
	}

	/** Triggers rereading of the triggers */
	private void reloadTriggers() throws StorageException {
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(WorkerIndex.class, null);
		// This only records a RELOAD command in the worker index; no triggers are reloaded here.
		workerIndex.getSchedulerCommandAccess().set(ESchedulerCommand.RELOAD);
	}

	/**
	 * Applies the configuration modifiers provided during the creation of
	 * analysis configurations.
	 */
	private void applyConfigurationModifiers() {
		// Modifiers are applied in the order in which their analyses were executed.
		for (ProjectConfigurationModifierBase modifier : configurationModifiers) {
			proxy.applyModifier(modifier);
		}
	}

	/**
	 * Configures the connectors
	 * 
	 * @return List of all connectors that were successfully loaded,
	 *         parameterized and configured
	 */
	private List<ConnectorDescriptorBase> createConnectors(
			List<ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context, String projectId, boolean validateProject)
					throws ProjectConfigurationException {
		List<ConnectorDescriptorBase> result = new ArrayList<>();

		Set<String> defaultBranches = new HashSet<>();
		Set<String> identifiers = new HashSet<>();

		for (ConnectorConfiguration connector : connectors) {
			String identifier = connector.getIdentifier();
			// Null identifiers are not checked, so several connectors may have no identifier. A
			// repeated non-null identifier fails before that connector is loaded.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException(
						"Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector,
					context, projectId);

			// The default branch is collected before validation, so an inconsistent branch is
			// reported even when validation is off.
			addDefaultBranch(connectorDescriptor, defaultBranches);

			if (validateProject) {
				ConnectorUtils.validateConnector(connectorDescriptor);
			}
			connectorDescriptor.configureProject(proxy);

			result.add(connectorDescriptor);
		}

		// This runs only after every connector has loaded and configured the proxy. Nothing has
		// been persisted yet at that point.
		ensureUniqueDefaultBranch(defaultBranches);

		return result;
	}

	/**
	 * Ensures that all repository connectors of the project use the same
	 * default branch, as the connectors are presented in a unified view.
	 */
	private static void ensureUniqueDefaultBranch(Set<String> defaultBranches)
			throws ProjectConfigurationException {
		// The names are compared after transformation. For example, "main" and "master" give two
		// entries and fail. If the transformation maps both to one name, they pass. With no
		// repository connectors the set is empty and passes.
		if (defaultBranches.size() > 1) {
			throw new ProjectConfigurationException(
					"Since Melnevo offers a unified view of multiple repository connectors, "
							+ "their respective default branch settings need to be consistent over "
							+ "the scope of a single project. Resolve this error by using a single, "
							+ "consistent value for all default branches configured in your project. "
							+ "Please choose one of " + defaultBranches);
		}
	}

	/** Adds the default branch to the list of default branches */
	private static void addDefaultBranch(ConnectorDescriptorBase connectorDescriptor,
			Set<String> defaultBranches) {
		if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase) {
			RepositoryConnectorDescriptorBase repositoryConnectorDescriptor = (RepositoryConnectorDescriptorBase) connectorDescriptor;

			StringTransformation branchTransformation = repositoryConnectorDescriptor
					.getBranchTransformation();
			// The transformed name is stored, so connectors that rename branches are compared
			// using the same names.
			defaultBranches.add(
					branchTransformation.apply(repositoryConnectorDescriptor.getDefaultBranchName()));
		}
	}

	/** Imports all the configured analyses */
	private void createAnalyses(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		configurationModifiers.clear();
		// Configurations are matched by instance, not by equals.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

		// Set global options
		applyGlobalOptions(selectedConfigurations);

		// Import analysis groups for quality indicators
		applyQualityIndicators(selectedConfigurations);

		// Configure each analysis
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);
		// The order matters for each configuration: defaults are disabled first, then init, then
		// configureProject, so both of the later steps see the final values.
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			disableUnchangedConfigItems(configuration);
			configuration.init(new ConfigurationInitializationContext(globalStorageSystem));
			configuration.configureProject(proxy);

			ProjectConfigurationModifierBase modifier = configuration
					.provideConfigurationModifier();
			// A null result means the configuration has no modifier.
			if (modifier != null) {
				configurationModifiers.add(modifier);
			}
		}
	}

	/**
	 * Disable all boolean configuration options, metrics and findings for which
	 * no configuration item was selected explicitly.
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		// Only boolean options are forced off. Options of other types keep their current values.
		for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
			if (option instanceof BooleanOptionDescriptor
					&& !adjustedConfigurationItems.contains(option)) {
				option.setValue(Boolean.toString(false));
			}
		}
		// Metrics and findings are always switched off unless a global option or a group set them
		// explicitly.
		for (MetricDescriptor metric : configuration.getProvidedMetrics()) {
			if (!adjustedConfigurationItems.contains(metric)) {
				metric.setValue(Boolean.toString(false));
			}
		}
		for (FindingDescriptor finding : configuration.getProvidedFindings()) {
			if (!adjustedConfigurationItems.contains(finding)) {
				finding.setValue(EFindingEnablement.OFF.name());
			}
		}
	}

	/** Applies global options */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			// An unknown option name fails with a dump of the whole template to help diagnose the
			// problem.
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName
						+ ". Current state of the configuration template: "
						+ ToStringBuilder.reflectionToString(template, ToStringStyle.MULTI_LINE_STYLE));
			}
			// Marked as adjusted so that disableUnchangedConfigItems keeps this value, even when
			// it is false.
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName));
			// Checks the type before the cast below.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(),
					AnalysisConfigurationBase.class);
			selectedConfigurations
					.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/**
	 * Applies the quality indicators
	 */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// Indicators without groups add no analyses here. Their own options are still applied
			// later by applyQualityIndicatorOptions, which visits every indicator.
			if (indicator.getGroups().isEmpty()) {
				continue;
			}
			addQualityIndicator(indicator, selectedConfigurations);
		}
	}

	/** Imports the analysis groups for a given indicator */
	private void addQualityIndicator(QualityIndicator indicator,
			Set<AnalysisConfigurationBase> selectedConfigurations)
					throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {
			AnalysisGroupDescriptor groupDescriptor = template
					.getAnalysisGroup(group.getName());
			addGroup(group, groupDescriptor, indicator, selectedConfigurations);
		}
	}

	/**
	 * Applies one analysis group to the configuration
	 */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor,
			QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
					throws ProjectConfigurationException {
		// A null descriptor means the template has no group with this name.
		if (groupDescriptor == null) {
			throw new ProjectConfigurationException("Unknown fragment " + group.getName()
					+ " for indicator " + indicator.getName());
		}
		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException(
						"Unknown configuration item '" + optionName + "' for group '"
								+ group.getName() + "' in indicator " + indicator.getName());
			}
			if (configItem instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) configItem;
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}
			// Marked as adjusted even when the value disables the item, so an explicit false is
			// kept.
			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName));
		}

		// Only configurations of tools in the profile are selected.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/**
	 * Applies the additional options provided for the different quality
	 * indicators
	 */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			applyQualityIndicatorOptions(indicator);
		}
	}

	/** Applies the additional options provided for one quality indicator */
	private void applyQualityIndicatorOptions(QualityIndicator indicator)
			throws ProjectConfigurationException {
		// The sets are fresh for each indicator, so options set for one indicator do not protect
		// options of another.
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);
		// An indicator without options has nothing to apply.
		if (selectedConfigurations.isEmpty()) {
			return;
		}

		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);
		// Descriptors are the template's shared instances, so this resets boolean values set
		// earlier for these configurations unless this indicator sets them again.
		disableUnchangedQualityIndiatorOptions(changedIndicatorOptions, executedConfigurations);
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Values are applied into the proxy under the indicator's name.
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}
	}

	/** Sets the quality indicator options and determines all configurations */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations)
					throws ProjectConfigurationException {
		for (String optionName : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase option = template
					.getQualityIndicatorOption(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown quality indicator option '" + optionName + "' in indicator "
								+ indicator.getName());
			}
			changedIndicatorOptions.add(option);
			option.setValue(indicator.getOptionValue(optionName));
			// Cast without the type check that applyGlobalOptions performs.
			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/**
	 * Disables additional quality indicator options for which no child option
	 * was explicitly chosen
	 */
	private static void disableUnchangedQualityIndiatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations)
					throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				if (option instanceof BooleanOptionDescriptor
						&& !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false));
				}
			}
		}
	}

	/** Writes the project configuration to the meta index of the project partition */
	public void writeProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws StorageException {
		IStorageSystem projectPartition = rootStorageSystemProvider
				.openStorageSystem(projectConfiguration.getId());
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Overwrites any configuration previously stored in the meta index.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}
}

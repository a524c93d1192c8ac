package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Contains generic utilities related to {@link AnalysisProfile}s for use within services. */
public class AnalysisProfileUtils {

	/**
	 * Creates the global options of the given analysis.
	 * */
	public static void createGlobalOptions(AnalysisProfile profile, ConfigurationTemplate template) {
		// Each option is stored under its name; the value is null when the option has no default.
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			profile.setOptionValue(globalOption.getName(), getItemValue(globalOption));
		}
	}

	/**
	 * Creates the given domain specific quality indicators.
	 * */
	public static void createQualityIndicators(AnalysisProfile profile, ConfigurationTemplate template) {
		// Groups with no options, and indicators left with no groups, are dropped, so the profile
		// holds only populated entries.
		for (QualityIndicatorTemplate templateQI : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = new QualityIndicator(templateQI.getName());
			for (String groupName : templateQI.getGroupNames()) {
				// Every group name listed by an indicator must be defined in the template; a
				// missing one fails on the next line.
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);

				AnalysisGroup group = new AnalysisGroup(groupDescriptor.getName());
				for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
					group.setOptionValue(item.getName(), getItemValue(item));
				}
				if (!group.getOptionNames().isEmpty()) {
					qualityIndicator.addGroup(group);
				}
			}
			if (!qualityIndicator.getGroups().isEmpty()) {
				profile.addQualityIndicator(qualityIndicator);
			}
		}
	}

	/**
	 * Decides what is stored in the {@link AnalysisProfile} which values/strings for a
	 * {@link ConfigOptionDescriptorBase}.
	 */
	public static String getItemValue(ConfigurationItemBase item) {
		// Findings store the enablement enum name and metrics store "true" or "false". Options
		// store their default value, with NumericThresholds as JSON rather than its toString form.
		// Anything else, or a missing default, gives null.
		if (item instanceof FindingDescriptor) {
			return ((FindingDescriptor) item).getEnablement().name();
		} else if (item instanceof MetricDescriptor) {
			return String.valueOf(((MetricDescriptor) item).isMetricEnabled());
		} else if (item instanceof ConfigOptionDescriptorBase) {
			Object defaultValue = ((ConfigOptionDescriptorBase) item).obtainDefaultValue();
			if (defaultValue instanceof NumericThresholds) {
				return JsonUtils.serializeToJSON(defaultValue);
			} else if (defaultValue instanceof Collection) {
				return StringUtils.concat((Collection<?>) defaultValue, "\n");
			} else if (defaultValue != null) {
				return String.valueOf(defaultValue);
			}
		}
		return null;
	}

	/**
	 * Creates the default profiles for all licensed languages. This step is needed to ensure that there is always
	 * profile that can be assigned to new projects.
	 */
	public static void createDefaultAnalysisProfiles(SchemaAwareStorageSystem schemaAwareGlobalPartition, Logger logger)
			throws StorageException {

        AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition
                .openIndex("analysis-profiles", AnalysisProfileIndex.class, null);
		// Runs only on an empty index. Once any profile exists, languages licensed later get no
		// default profile from here.
		if (!profileIndex.getAllKeys().isEmpty()) {
			// we only fill the profile index if there are no profiles yet
			return;
		}

        for (ELanguage language : getLicensedLanguages()) {
            // create default profile for each language
            String profileName = language.getReadableName() + " (default)";
            Set<ELanguage> activeLanguage = CollectionUtils.asHashSet(language);
            Set<EAnalysisTool> tools = collectInternalTools(language);
            AnalysisProfile profile = new AnalysisProfile(profileName, activeLanguage, tools);

			// If the template cannot be built, the profile is still stored below, but without
			// indicators or global options.
			try {
				ConfigurationTemplate template = ConfigRegistry.getInstance()
						.createConfigurationTemplate(activeLanguage, tools);
				createQualityIndicators(profile, template);
				createGlobalOptions(profile, template);
			} catch (ProjectConfigurationException e) {
				logger.fatal("Error creating analysis profile for " + language.getReadableName(), e);
			}
			// Profiles are keyed by name, so an existing profile with the same name would be
			// replaced.
			profileIndex.setValue(profileName, profile);
		}
	}

	/** Collects all tools for the given language that are enabled by default. */
	private static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> tools = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		return tools;
	}

	/**
	 * Checks if a metric is enabled in an analysis profile.
	 */
	public static boolean isMetricEnabledInProfile(AnalysisProfile profile, String analysisGroup, String metricName) {

		String option = getOptionValue(profile, analysisGroup, metricName);
		if (option == null) {
			return false;
		}
		// Leading and trailing whitespace is ignored, but the match is case-sensitive: only "true"
		// counts, and a missing group or option gives false.
		return option.trim().equals(Boolean.TRUE.toString());
	}

	/**
	 * Returns the value of an option of an analysis group in an analysis profile, or <code>null</code> if the group
	 * is not present.
	 */
	public static String getOptionValue(AnalysisProfile profile, String analysisGroupName, String optionName) {

		AnalysisGroup group = getAnalysisGroup(profile, analysisGroupName);
		if (group != null) {
			// This can still be null when the group exists but the option is not set.
			return group.getOptionValue(optionName);
		}
		return null;
	}

	/**
	 * Checks if an analysis group is enabled in an analysis profile.
	 */
	public static boolean isAnalysisGroupEnabled(AnalysisProfile profile, String groupName) {
		return getAnalysisGroup(profile, groupName) != null;
	}

	/**
	 * Looks up a specific analysis group by name in the profile.
	 */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {
		// If several indicators contain a group with this name, any one of them may be returned.
		return profile.getQualityIndicators().stream().flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(groupName)).findAny().orElse(null);
	}

	/**
	 * Unmarshalls an uploaded {@link AnalysisProfile}, validates it against the given {@link SpecificationLoader}
	 * and adds the resulting profile to the {@link AnalysisProfileIndex}.
	 */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			SpecificationLoader loader, SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {

		// Parsing happens before the try block; only storage errors are wrapped below.
		AnalysisProfile analysisProfile = MelnevoVersionContainer.fromXml(data, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");

		try {
			ProjectValidationUtils.validateAnalysisProfile(loader, analysisProfile, globalStorageSystem);
			// Validation runs first, so a profile that fails it is never stored; a stored profile
			// with the same name is overwritten.
			analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
			return analysisProfile;
		} catch (StorageException | IOException e) {
			throw new InternalServiceException("Storage error during creation of analysis profile: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Synchronizes the analysis groups of the given template with the given profile: the
	 * enablement the profile sets for a check of a group is applied to the template's finding of
	 * that group, so that the checks the profile configures count as configured and
	 * {@link AnalysisGroupDescriptor#getUnconfiguredChecks()} names the checks it does not know
	 * yet. Groups and items the template does not hold are skipped. The global storage system
	 * holds the external findings groups the template was created with.
	 */
	public static void synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
				if (groupDescriptor == null) {
					continue;
				}
				for (String optionName : group.getOptionNames()) {
					ConfigurationItemBase item = groupDescriptor.getConfigurationItem(optionName);
					if (item instanceof FindingDescriptor) {
						item.setValue(group.getOptionValue(optionName));
					}
				}
			}
		}
	}

	/**
	 * Returns the configuration template of the profile's languages and tools, with its analysis
	 * groups synchronized with the profile.
	 */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(
				profile.getLanguages(), profile.getTools(), globalStorageSystem);
		synchronizeAnalysisGroups(template, profile, globalStorageSystem);
		return template;
	}

	/** Returns a sorted list of all languages supported (independent of licensing). */
	public static List<ELanguage> getSupportedLanguages() {
		// Copied into a new list because Collections.sort works in place; enums sort by
		// declaration order, not by readable name.
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			languages.add(language);
		}

		Collections.sort(languages);
		return languages;
	}

	/** Returns a sorted list of the currently licensed languages. */
	public static List<ELanguage> getLicensedLanguages() {
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			// The license is checked on every call, so the result follows the current license
			// state.
			if (LicenseManager.getInstance().isLicensed(language)) {
				languages.add(language);
			}
		}

		Collections.sort(languages);
		return languages;
	}

	/**
	 * Replaces the analysis profile embedded in a project with the current version of the profile of the same name.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, InternalServiceException {
		// The project meta index must hold a ProjectConfiguration; the code below uses it without
		// a null check.
		MetaIndex projectMetaIndex = projectStorageSystem.openIndex("_meta", MetaIndex.class, null);

		// Retrieve analysis profile assigned to a project
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile oldProjectAnalysisProfile = projectConfiguration.getEmbeddedProfile();

		if (oldProjectAnalysisProfile == null) {
			throw new InternalServiceException(
					"No analysis profile stored in project meta index for project: " + projectConfiguration.getId());
		}

		// Retrieve currently available analysis profile by the name of the formerly associated profile
		AnalysisProfile currentProfile = analysisProfileIndex.getValue(oldProjectAnalysisProfile.getName());

		// The profile is matched by name only; its contents may differ completely from the
		// embedded copy.
		if (currentProfile == null) {
			throw new InternalServiceException("No analysis profile with the name '" + oldProjectAnalysisProfile.getName()
					+ "' exists. Can't update.");
		}

		projectConfiguration.setEmbeddedProfile(currentProfile);
		// The whole configuration is written back, and only the embedded profile has changed.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return currentProfile;
	}
}

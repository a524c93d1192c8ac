package org.solmerio.engine.index.configuration.model;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Describes a kind of finding reported by an analysis tool, with its enablement
 * (off, yellow, red, auto) that an analysis profile can set.
 */
public class FindingDescriptor extends ConfigurationItemBase {

	/** The name of the finding. */
	private final String name;

	/** The tool reporting the finding. */
	private final EAnalysisTool tool;

	/** The languages the finding applies to. */
	private final EnumSet<ELanguage> languages;

	/** The current enablement. */
	private EFindingEnablement enablement;

	/** The description of the finding. */
	private final String description;

	/** Whether the enablement was set from a profile. */
	private boolean configured = false;

	/** The quality indicator the finding is mapped to, or null. */
	private String mappedCategory;

	/** The analysis group the finding is mapped to, or null. */
	private String mappedGroup;

	/** Descriptions of the properties of the finding (name, description). */
	private final PairList<String, String> propertyDescriptions = new PairList<>();

	/** The configuration providing the finding. */
	private ConfigurationBase configuration;

	/** Constructor. */
	public FindingDescriptor(String name, EAnalysisTool tool, EnumSet<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		this.name = name;
		this.tool = tool;
		this.languages = languages;
		this.enablement = defaultEnablement;
		this.description = description;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the tool reporting the finding. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Returns the languages the finding applies to. */
	public EnumSet<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the description of the finding. */
	public String getDescription() {
		return description;
	}

	/** Returns the current enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Returns whether the enablement was set from a profile. */
	public boolean isConfigured() {
		return configured;
	}

	/** Sets the enablement from the name of an {@link EFindingEnablement} constant. */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		try {
			enablement = EFindingEnablement.valueOf(value.trim().toUpperCase());
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new ProjectConfigurationException("Invalid enablement '" + value
					+ "' for finding " + name, e);
		}
		configured = true;
	}

	/** Sets the quality indicator and group the finding is shown in. */
	public void setMappedCategoryAndGroup(String category, String group) {
		this.mappedCategory = category;
		this.mappedGroup = group;
	}

	/** Returns the quality indicator the finding is mapped to, or null. */
	public String getMappedCategory() {
		return mappedCategory;
	}

	/** Returns the analysis group the finding is mapped to, or null. */
	public String getMappedGroup() {
		return mappedGroup;
	}

	/** Adds the description of a property of the finding. */
	public void setPropertyDescription(String propertyName, String propertyDescription) {
		propertyDescriptions.add(propertyName, propertyDescription);
	}

	/** Returns the descriptions of the properties (name, description). */
	public PairList<String, String> getPropertyDescriptions() {
		return propertyDescriptions;
	}

	/** Returns the configuration providing the finding. */
	public ConfigurationBase getConfiguration() {
		return configuration;
	}

	/** Sets the configuration providing the finding. */
	/* package */ void setConfiguration(ConfigurationBase configuration) {
		this.configuration = configuration;
	}
}

package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class of configurations (analyses and connectors). A configuration
 * exposes options (fields annotated with {@link AConfigExposed}, see
 * {@link #autoExpose()}), metrics and findings, and configures a project through
 * a {@link ProjectCreationProxy}.
 */
public abstract class ConfigurationBase {

	/** The options in order of registration. */
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** The options by the name of their field. */
	private final Map<String, ConfigOptionDescriptorBase> optionsByField = new HashMap<>();

	/** The metrics provided by this configuration. */
	private final List<MetricDescriptor> providedMetrics = new ArrayList<>();

	/** The findings provided by this configuration. */
	private final List<FindingDescriptor> providedFindings = new ArrayList<>();

	/**
	 * Creates an option descriptor for every field of this class and its super
	 * classes that is annotated with {@link AConfigExposed}, and adds the findings
	 * and metrics that their fields hold as provided by this configuration.
	 */
	protected void autoExpose() {
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> type = getClass(); type != ConfigurationBase.class; type = type.getSuperclass()) {
			hierarchy.add(0, type);
		}
		for (Class<?> type : hierarchy) {
			for (Field field : type.getDeclaredFields()) {
				AConfigExposed annotation = field.getAnnotation(AConfigExposed.class);
				if (annotation != null && !optionsByField.containsKey(field.getName())) {
					ConfigOptionDescriptorBase option = createOption(annotation, field);
					optionsByField.put(field.getName(), option);
					addOption(option);
				} else if (FindingDescriptor.class.isAssignableFrom(field.getType())
						|| MetricDescriptor.class.isAssignableFrom(field.getType())) {
					addDescriptorOfField(field);
				}
			}
		}
	}

	/** Adds the finding or metric held by the given field, unless it is already provided. */
	private void addDescriptorOfField(Field field) {
		Object descriptor;
		try {
			field.setAccessible(true);
			descriptor = field.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Field " + field + " is not accessible", e);
		}
		if (descriptor instanceof FindingDescriptor && !providedFindings.contains(descriptor)) {
			addFindingDescriptor((FindingDescriptor) descriptor);
		} else if (descriptor instanceof MetricDescriptor && !providedMetrics.contains(descriptor)) {
			addMetricDescriptor((MetricDescriptor) descriptor);
		}
	}

	/** Creates the descriptor matching the type of the field. */
	private static ConfigOptionDescriptorBase createOption(AConfigExposed annotation, Field field) {
		Class<?> type = field.getType();
		if (type == boolean.class || type == Boolean.class) {
			return new BooleanOptionDescriptor(annotation, field);
		}
		if (type.isEnum()) {
			return new EnumOptionDescriptor(annotation, field);
		}
		return new PlainOptionDescriptor(annotation, field, type.getSimpleName());
	}

	/**
	 * Descriptor of an option parsed as its base class does; a named class, since JSON writes no instances of
	 * anonymous classes.
	 */
	private static class PlainOptionDescriptor extends ConfigOptionDescriptorBase {

		/** Constructor. */
		private PlainOptionDescriptor(AConfigExposed annotation, Field field, String typeName) {
			super(annotation, field, typeName);
		}
	}

	/** Adds an option to this configuration. */
	protected void addOption(ConfigOptionDescriptorBase option) {
		option.setConfiguration(this);
		options.add(option);
	}

	/** Returns the option created for the field with the given name by {@link #autoExpose()}. */
	public ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		ConfigOptionDescriptorBase option = optionsByField.get(fieldName);
		CCSMAssert.isNotNull(option, "No exposed field " + fieldName + " in " + getClass());
		return option;
	}

	/** Returns the options of this configuration. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getOptions() {
		return CollectionUtils.asUnmodifiable(options);
	}

	/** Adds a metric provided by this configuration. */
	protected void addMetricDescriptor(MetricDescriptor metric) {
		metric.setConfiguration(this);
		providedMetrics.add(metric);
	}

	/** Adds a finding provided by this configuration. */
	protected void addFindingDescriptor(FindingDescriptor finding) {
		finding.setConfiguration(this);
		providedFindings.add(finding);
	}

	/** Returns the metrics provided by this configuration. */
	public UnmodifiableList<MetricDescriptor> getProvidedMetrics() {
		return CollectionUtils.asUnmodifiable(providedMetrics);
	}

	/** Returns the findings provided by this configuration. */
	public UnmodifiableList<FindingDescriptor> getProvidedFindings() {
		return CollectionUtils.asUnmodifiable(providedFindings);
	}

	/**
	 * Initializes the configuration once its option values are set. Does nothing by
	 * default.
	 */
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// nothing to initialize by default
	}

	/** Creates the indexes and triggers of this configuration in the project. */
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// nothing to configure by default
	}
}

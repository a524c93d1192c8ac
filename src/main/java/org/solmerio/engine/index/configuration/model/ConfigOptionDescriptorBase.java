package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Describes an option of a configuration that is backed by a field annotated
 * with {@link AConfigExposed}. Setting a value writes the parsed value into the
 * field of the configuration the option belongs to.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase {

	/** Used to parse structured values such as {@link NumericThresholds}. */
	private static final Gson GSON = new Gson();

	/** The name of the option. */
	private final String name;

	/** The description of the option. */
	private final String description;

	/** The visibility of the option. */
	private final EConfigVisibility visibility;

	/** The field holding the value. */
	private final transient Field field;

	/** The name of the type of the option values. */
	private final String typeName;

	/** The configuration the option belongs to. */
	private transient ConfigurationBase configuration;

	/** Constructor. */
	protected ConfigOptionDescriptorBase(AConfigExposed annotation, Field field, String typeName) {
		this.name = annotation.name();
		this.description = annotation.description();
		this.visibility = annotation.visibility();
		this.field = field;
		this.typeName = typeName;
		field.setAccessible(true);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the description of the option. */
	public String getDescription() {
		return description;
	}

	/** Returns the visibility of the option. */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Returns the name of the type of the option values. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the configuration this option belongs to. */
	public ConfigurationBase getConfiguration() {
		return configuration;
	}

	/** Sets the configuration this option belongs to. */
	/* package */ void setConfiguration(ConfigurationBase configuration) {
		this.configuration = configuration;
	}

	/** Returns the current value of the field, which is the default before any value is set. */
	public Object obtainDefaultValue() {
		try {
			return field.get(configuration);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Field " + field + " is not accessible", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		Object parsedValue;
		try {
			parsedValue = parseValue(value);
		} catch (RuntimeException e) {
			throw new ProjectConfigurationException("Invalid value '" + value + "' for option "
					+ getName() + ": " + e.getMessage(), e);
		}
		try {
			if (Modifier.isFinal(field.getModifiers())) {
				setFinalCollection(field.get(configuration), parsedValue);
				return;
			}
			field.set(configuration, parsedValue);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ProjectConfigurationException("Could not set option " + getName(), e);
		}
	}

	/**
	 * Replaces the content of the collection (list or pair list) that a final field holds by the
	 * given parsed value; other final fields can not be set.
	 */
	@SuppressWarnings("unchecked")
	private void setFinalCollection(Object collection, Object parsedValue) throws ProjectConfigurationException {
		if (collection instanceof Collection && parsedValue instanceof Collection) {
			((Collection<Object>) collection).clear();
			((Collection<Object>) collection).addAll((Collection<?>) parsedValue);
		} else if (collection instanceof PairList && parsedValue instanceof PairList) {
			((PairList<Object, Object>) collection).clear();
			((PairList<Object, Object>) collection).addAll((PairList<?, ?>) parsedValue);
		} else {
			throw new ProjectConfigurationException("Option " + getName() + " can not be set.");
		}
	}

	/**
	 * Parses the string form of a value into the type of the field. Handles
	 * strings, numbers, string lists (entries separated by line breaks or commas), pair lists (such entries of
	 * "key -> value", as the options' descriptions give them, or "key=value"), account credentials and JSON-encoded
	 * objects.
	 */
	protected Object parseValue(String value) {
		Class<?> type = field.getType();
		if (type == String.class) {
			return value;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.parseLong(value.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(value.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value.trim());
		}
		if (type.isAssignableFrom(java.util.ArrayList.class)) {
			return splitEntries(value);
		}
		if (type == PairList.class) {
			PairList<String, String> result = new PairList<>();
			for (String entry : splitEntries(value)) {
				String separator = entry.contains("->") ? "->" : "=";
				int index = entry.indexOf(separator);
				if (index >= 0) {
					result.add(entry.substring(0, index).trim(), entry.substring(index + separator.length()).trim());
				}
			}
			return result;
		}
		if (type == AccountCredentials.class) {
			return new AccountCredentials(value);
		}
		try {
			return GSON.fromJson(value, type);
		} catch (JsonParseException e) {
			throw new IllegalArgumentException("Can not parse " + type.getSimpleName(), e);
		}
	}

	/** Returns the trimmed non-empty entries of the value, separated by line breaks or by commas not escaped with '\'. */
	private static List<String> splitEntries(String value) {
		return CollectionUtils.map(CollectionUtils.filter(Arrays.asList(value.split("\\R|(?<!\\\\),")),
				entry -> !StringUtils.isEmpty(entry.trim())), entry -> entry.trim().replace("\\,", ","));
	}
}

package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Base class for configurable objects like entities or groups of entities. */
public abstract class ConfigurableObjectBase implements Serializable {

	/** Serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * Content varies with configurable object, but this is the general purpose map to store configuration options for
	 * that object in a name value manner. Type is LinkedHashMap to maintain insertion order
	 */
	@Nullable
	private final LinkedHashMap<String, String> options = new LinkedHashMap<>();

	/** Return the names of all options */
	public UnmodifiableSet<String> getOptionNames() {
		// Java deserialization leaves this field null when the stream holds no value for it, which
		// is why the reads guard against null.
		if (options == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(options.keySet());
	}

	/** Return the value of option with the given name */
	public String getOptionValue(String optionName) {
		if (options == null) {
			return null;
		}
		return options.get(optionName);
	}

	/** Set the option with the given name to the given value */
	public void setOptionValue(String optionName, String optionValue) {
		// Re-setting an existing name keeps its original position in the map; a new name is
		// appended at the end.
		options.put(optionName, optionValue);
	}

	/**
	 * Sorts the underlying map containing the set option values according to the order of the given list of
	 * {@link ConfigOptionDescriptorBase}: For all key in the list, the value is inserted in the map and the key
	 * removed, such that ultimately the first keys contained in the list are the first in the value map. Any set
	 * options, for which keys are not contained in the list, are left untouched.
	 */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> configOptionsInDesiredOrder) {
		List<String> keysInDesiredOrder = configOptionsInDesiredOrder.stream()
				.map(configOptionDescriptor -> configOptionDescriptor.getName()).collect(Collectors.toList());

		Map<String, String> orderedOptionsMap = new LinkedHashMap<>();

		// Listed keys are moved in front of all unlisted ones. For example, options a,b,c,d sorted by
		// [c,a] end up as c,a,b,d. A listed name without a value is inserted with a null value, so
		// it then appears in getOptionNames.
		for (String key : keysInDesiredOrder) {
			orderedOptionsMap.put(key, options.get(key));
			options.remove(key);
		}

		orderedOptionsMap.putAll(options);
		options.clear();
		options.putAll(orderedOptionsMap);
	}

}

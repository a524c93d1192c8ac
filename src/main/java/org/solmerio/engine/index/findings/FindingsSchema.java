package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * The finding types of a project by category and name, as configured by its
 * analysis profile. Stored in the {@link FindingsSchemaIndex}.
 */
public class FindingsSchema implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The finding types by category, then by name. */
	private final Map<String, Map<String, FindingTypeDescription>> findingTypes = new LinkedHashMap<>();

	/** Adds a finding type configured by the given descriptor. */
	public void addFindingType(String category, String name, FindingDescriptor descriptor) {
		findingTypes.computeIfAbsent(category, key -> new LinkedHashMap<>()).put(name,
				new FindingTypeDescription(category, name, descriptor.getDescription(),
						descriptor.getEnablement()));
	}

	/** Returns the description of a finding type, or null if the schema has none. */
	public FindingTypeDescription getFindingType(String category, String name) {
		Map<String, FindingTypeDescription> types = findingTypes.get(category);
		if (types == null) {
			return null;
		}
		return types.get(name);
	}
}

package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.ListMap;

/** The types a type depends on, with the locations of the dependencies in its file. */
public class TypeDependencies implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the depending type. */
	private final String type;

	/** The locations of the dependencies by the type depended on. */
	private final LinkedHashMap<String, List<TextRegionLocation>> dependencyLocations = new LinkedHashMap<>();

	/** Constructor. */
	public TypeDependencies(String type, ListMap<String, TextRegionLocation> dependencyLocations) {
		this.type = type;
		for (String dependency : dependencyLocations.getKeys()) {
			this.dependencyLocations.put(dependency, dependencyLocations.getCollection(dependency));
		}
	}

	/** Returns the name of the depending type. */
	public String getType() {
		return type;
	}

	/** Returns the types depended on. */
	public Set<String> getDependencies() {
		return dependencyLocations.keySet();
	}

	/** Returns the locations of the dependencies by the type depended on. */
	public Map<String, List<TextRegionLocation>> getDependencyLocations() {
		return dependencyLocations;
	}
}

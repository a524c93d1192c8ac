package org.solmerio.engine.architecture.assessment.shared;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Maps the types of an assessment's scope to the components of an architecture
 * and collects the dependencies between types. A type belongs to the deepest
 * components whose code mappings match it (a component matching a type hands it
 * on to a matching sub-component); a type matched by several components is
 * reported and assigned to the first of them.
 */
public class ArchitectureAssessor {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The component of each mapped type of the scope. */
	private final Map<String, ComponentNode> componentByType = new LinkedHashMap<>();

	/** The types of the scope matched by no component, sorted. */
	private final TreeSet<String> orphans = new TreeSet<>();

	/** The types matched by several components. */
	private final ListMap<String, IComponent> typesMatchingMultipleComponents = new ListMap<>();

	/** The dependencies between types of the scope. */
	private final List<TypeDependency> dependencies = new ArrayList<>();

	/**
	 * Constructor; the scope maps each type (or file) to the types it depends on
	 * (keys of the inner map).
	 */
	public ArchitectureAssessor(ArchitectureDefinition architecture,
			Map<String, ? extends ListMap<String, ?>> scope) {
		this.architecture = architecture;
		for (Map.Entry<String, ? extends ListMap<String, ?>> entry : scope.entrySet()) {
			String source = entry.getKey();
			if (!architecture.isInScope(source)) {
				continue;
			}
			mapType(source);
			for (String target : entry.getValue().getKeys()) {
				if (architecture.isInScope(target) && !source.equals(target)) {
					dependencies.add(new TypeDependency(source, target));
				}
			}
		}
		for (TypeDependency dependency : dependencies) {
			if (!componentByType.containsKey(dependency.getTarget())
					&& !orphans.contains(dependency.getTarget())) {
				mapType(dependency.getTarget());
			}
		}
	}

	/** Maps a type to its component or records it as orphan. */
	private void mapType(String type) {
		List<ComponentNode> matching = new ArrayList<>();
		collectMatchingComponents(architecture.getChildren(), type, matching);
		if (matching.isEmpty()) {
			orphans.add(type);
			return;
		}
		componentByType.put(type, matching.get(0));
		if (matching.size() > 1) {
			typesMatchingMultipleComponents.addAll(type, new ArrayList<IComponent>(matching));
		}
	}

	/** Collects the deepest components matching the type below the given ones. */
	private static void collectMatchingComponents(List<ComponentNode> components, String type,
			List<ComponentNode> result) {
		for (ComponentNode component : components) {
			List<ComponentNode> matchingChildren = new ArrayList<>();
			collectMatchingComponents(component.getChildren(), type, matchingChildren);
			if (!matchingChildren.isEmpty()) {
				result.addAll(matchingChildren);
			} else if (component.matches(type)) {
				result.add(component);
			}
		}
	}

	/** Returns the component of the type, or null for an orphan or a type out of scope. */
	public ComponentNode getComponent(String type) {
		return componentByType.get(type);
	}

	/** Returns the mapped types with their components. */
	public Map<String, ComponentNode> getComponentByType() {
		return componentByType;
	}

	/** Returns the types of the scope matched by no component. */
	public TreeSet<String> getOrphans() {
		return orphans;
	}

	/** Returns the dependencies between types of the scope. */
	public List<TypeDependency> getDependencies() {
		return dependencies;
	}

	/** Returns the types matched by several components, with those components. */
	public ListMap<String, IComponent> getTypesMatchingMultipleComponents() {
		return typesMatchingMultipleComponents;
	}
}

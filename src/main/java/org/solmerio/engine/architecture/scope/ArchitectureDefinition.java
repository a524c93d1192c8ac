package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;

/**
 * An architecture: the root of its component tree, with its policies,
 * constraints and settings (file or type based, scope of the assessed types,
 * finding creation). After an assessment it also holds the orphans (types of
 * the scope matched to no component) and the overlaps (types matched by several
 * components).
 */
public class ArchitectureDefinition extends ComponentNode {

	/** Whether files instead of types are mapped to components. */
	private final boolean fileBased;

	/** Which findings are created from the assessment. */
	private final EFindingCreationType findingCreation;

	/** Regular expression for the types in scope, or empty for all. */
	private final String scopeIncludePattern;

	/** Regular expression for the types out of scope, or empty for none. */
	private final String scopeExcludePattern;

	/** The constraints. */
	private final Set<Constraint> constraints = new LinkedHashSet<>();

	/** The types of the scope matched to no component (set by the assessment). */
	private final Set<String> orphans = new TreeSet<>();

	/** Warnings on types matched by several components, by component (set by the assessment). */
	private final Map<ComponentNode, List<String>> overlapWarnings = new HashMap<>();

	/** Constructor; the name is the path of the architecture file. */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern) {
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.scopeIncludePattern = scopeIncludePattern == null ? "" : scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern == null ? "" : scopeExcludePattern;
	}

	/** Returns the id of the architecture (its name). */
	public String getId() {
		return getName();
	}

	/** Returns whether files instead of types are mapped to components. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings are created from the assessment. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the regular expression for the types in scope. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the regular expression for the types out of scope. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns whether the type is in the scope of the assessment. */
	public boolean isInScope(String type) {
		return (scopeIncludePattern.isEmpty() || Pattern.matches(scopeIncludePattern, type))
				&& (scopeExcludePattern.isEmpty() || !Pattern.matches(scopeExcludePattern, type));
	}

	/** Returns the component of the given name (searched in the whole tree), or null. */
	public ComponentNode getComponentByName(String name) {
		for (ComponentNode component : getAllComponents()) {
			if (component.getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	/** Returns all components below the root, parents before children. */
	public List<ComponentNode> getAllComponents() {
		List<ComponentNode> result = new ArrayList<>();
		List<ComponentNode> toVisit = new ArrayList<>(getChildren());
		while (!toVisit.isEmpty()) {
			ComponentNode component = toVisit.remove(0);
			result.add(component);
			toVisit.addAll(component.getChildren());
		}
		return result;
	}

	/** Returns all registered policies. */
	public List<DependencyPolicy> getAllPolicies() {
		List<DependencyPolicy> result = new ArrayList<>(getOutgoingPolicies());
		for (ComponentNode component : getAllComponents()) {
			result.addAll(component.getOutgoingPolicies());
		}
		return result;
	}

	/** Returns all registered policies sorted by source and target name. */
	public List<DependencyPolicy> getSortedPolicies() {
		List<DependencyPolicy> result = getAllPolicies();
		result.sort(Comparator.comparing((DependencyPolicy policy) -> policy.getSource().getName())
				.thenComparing(policy -> policy.getTarget().getName()));
		return result;
	}

	/** Adds constraints. */
	public void addConstraints(Set<Constraint> newConstraints) {
		constraints.addAll(newConstraints);
	}

	/** Returns the constraints. */
	public Set<Constraint> getConstraints() {
		return constraints;
	}

	/** Returns the types of the scope matched to no component. */
	public Set<String> getOrphans() {
		return orphans;
	}

	/** Adds a warning on a type that the given component shares with others. */
	public void addOverlapComponentsWarning(ComponentNode component, String warning) {
		overlapWarnings.computeIfAbsent(component, key -> new ArrayList<>()).add(warning);
	}

	/** Returns the warnings on types that the given component shares with others. */
	public List<String> getOverlapComponentsWarnings(ComponentNode component) {
		return overlapWarnings.getOrDefault(component, new ArrayList<>());
	}
}

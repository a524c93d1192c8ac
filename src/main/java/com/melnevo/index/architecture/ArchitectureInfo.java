package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;

/**
 * This class represents an architecture definition.
 */
public class ArchitectureInfo {

	/** whether or not this architecture was defined in respect to files. */
	private boolean isFileBased;

	/**
	 * Specifies whether violations, orphan components, or both should be
	 * flagged.
	 */
	private EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS_ORPHANS;

	/** The root components of the architecture definition. */
	private final List<ArchitectureComponentInfo> root = new ArrayList<>();

	/** The name of the architecture. */
	private String name;

	/** The include pattern for the scope of the architecture. */
	private String scopeIncludePattern;

	/** The exclude pattern for the scope of the architecture. */
	private String scopeExcludePattern;

	/** The policies of this architecture. */
	private final List<ArchitecturePolicyInfo> policies = new ArrayList<>();

	/** The third-party constraints for this architecture. */
	private final Set<Constraint> constraints = new HashSet<>();

	/** Retrieves the root components of the architecture definition. */
	public List<ArchitectureComponentInfo> getComponents() {
		// Callers fill the root components through this live list, because the class has no setter
		// and hands out no copy.
		return root;
	}

	/** Get the architecture's policies. */
	public List<ArchitecturePolicyInfo> getPolicies() {
		return policies;
	}

	/**
	 * Gets the set of {@link Constraint}s defined for this architecture that
	 * describe third-party policies.
	 */
	public Set<Constraint> getConstraints() {
		// A HashSet, so constraints equal to one already added collapse into a single entry.
		return constraints;
	}

	/** Get the architecture name. */
	public String getName() {
		return name;
	}

	/** Gets whether or not this architecture is based on file associations. */
	public boolean isFileBased() {
		return isFileBased;
	}

	/** Get the finding creation for the architecture. */
	public EFindingCreationType getFindingCreation() {
		// VIOLATIONS_ORPHANS unless changed, meaning both violations and orphan components are
		// flagged.
		return findingCreation;
	}

	/** Get the scope include pattern. */
	public String getScopeIncludePattern() {
		// Null until assigned, since this class never sets it.
		return scopeIncludePattern;
	}

	/** Get the scope exclude pattern. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}
}

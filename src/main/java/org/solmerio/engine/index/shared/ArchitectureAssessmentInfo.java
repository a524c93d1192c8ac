package org.solmerio.engine.index.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Bean for holding summary information about an architecture assessment. */
public class ArchitectureAssessmentInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Root component. */
	private final ArchitectureComponentInfo root;

	/** List of components (as paths) that are orphans. */
	private final ArrayList<String> orphans;

	/** List of policies. */
	private final ArrayList<DependencyPolicyInfo> policies = new ArrayList<>();

	/**
	 * Whether the assessed architecture is based on files; fixed at construction.
	 */
	private final boolean fileBased;

	private EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS_ORPHANS;

	private String scopeIncludePattern = "";

	private String scopeExcludePattern = "";

	/**
	 * Hash set of constraints; ArchitectureConstraintInfo keeps Object equality, so only the same
	 * instance added twice is dropped.
	 */
	private Set<ArchitectureConstraintInfo> constraints = new HashSet<>();

	/**
	 * Filled from the constructor argument, so later changes to the caller's collection do not
	 * show here.
	 */
	private Set<String> unsupportedLanguages = new HashSet<>();

	/** Creates a new assessment info. */
	public ArchitectureAssessmentInfo(ArchitectureComponentInfo root, Collection<String> orphans,
			boolean fileBased, EFindingCreationType findingCreation, Collection<String> unsupportedLanguages) {
		this.root = root;
		// Orphans are copied. The root component is kept as passed, so later changes to its
		// subtree remain visible here.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;

		this.unsupportedLanguages.addAll(unsupportedLanguages);
	}

	/** Adds a policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	/** Adds a constraint. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		constraints.add(constraint);
	}

	/** Returns the number of orphan files. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Returns the number of dependencies in policies assessed as invalid. */
	public int violationCount() {
		int violations = 0;
		for (DependencyPolicyInfo policy : policies) {
			if (policy.getAssessmentType() == EAssessmentType.INVALID) {
				// Counts dependencies, not policies: two INVALID policies with 3 and 2
				// dependencies give 5. Tolerated dependencies are kept in a separate list and are
				// never counted.
				violations += policy.dependencies.size();
			}
		}
		return violations;
	}

	/** Getter. */
	public List<DependencyPolicyInfo> getPolicies() {
		// Read-only view; policies are added only through addPolicy.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/** Getter. */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Sets scope include pattern. */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/** Sets scope exclude pattern. */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/** Indicates whether the underlying architecture element is based on files. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Getter. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Bean for architecture components. */
	public static class ArchitectureComponentInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** Name. */
		private final String name;

		/** Position. */
		private final Point position;

		/** Dimension. */
		private final Dimension dimension;

		/** List of types matched by this component. */
		private final TreeMap<String, String> matchedTypes = new TreeMap<>();

		/** Code mappings. */
		private List<String[]> codeMappings;

		/** Comment. */
		private String comment;

		/** The components stereotype. */
		private final EStereotype stereotype;

		/** List of sub components. */
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/** List of warnings about overlapping components. */
		private final List<String> overlapWarnings;

		/** Creates a new component info. */
		public ArchitectureComponentInfo(String name, Point position, Dimension dimension,
				Map<String, String> matchedTypes, EStereotype stereotype, List<String> overlapWarnings) {
			this.name = name;
			this.position = position;
			this.dimension = dimension;
			// Entries are copied into a TreeMap, so iteration follows key order whatever map is
			// passed in.
			this.matchedTypes.putAll(matchedTypes);
			this.stereotype = stereotype;
			// The warnings list is kept as passed, not copied.
			this.overlapWarnings = overlapWarnings;
		}

		/** Adds a subcomponent. */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			this.subComponents.add(subComponent);
		}

		/** Sets the code mappings. */
		public void setCodeMappings(List<String[]> codeMappings) {
			this.codeMappings = codeMappings;
		}

		/** Sets comments. */
		public void setComment(String comment) {
			this.comment = comment;
		}

		/** Getter. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			// Returns the live list; changes made through it change this component.
			return subComponents;
		}

		/** Getter. */
		public String getName() {
			return name;
		}

		/** Getter. */
		public Map<String, String> getMatchedTypes() {
			// Live sorted map; changes made through it alter this component.
			return matchedTypes;
		}

	}

	/** Bean for a policy. */
	public static class DependencyPolicyInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** Name. */
		private final String from;

		/** Name. */
		private final String to;

		/** Points. */
		private final List<Point> points;

		/** Type. */
		private final EPolicyType policyType;

		/** Type. */
		private final EAssessmentType assessmentType;

		/** List of dependencies. */
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** List of tolerated dependencies. */
		private final Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Creates a new dependency info. */
		public DependencyPolicyInfo(String from, String to, EPolicyType policyType,
				EAssessmentType assessmentType, List<Point> points) {
			this.from = from;
			this.to = to;
			this.policyType = policyType;
			this.assessmentType = assessmentType;
			this.points = points;
		}

		/** Adds a dependency. */
		public void addDependency(TypeDependencyInfo dependency) {
			dependencies.add(dependency);
		}

		/** Getter. */
		public EAssessmentType getAssessmentType() {
			return assessmentType;
		}

		/** Getter. */
		public EPolicyType getPolicyType() {
			return policyType;
		}

		/** Getter. */
		public String getFrom() {
			return from;
		}

		/** Getter. */
		public String getTo() {
			return to;
		}

		/** Adds a tolerated dependency. */
		public void addToleratedDependency(TypeDependencyInfo toleratedDependency) {
			toleratedDependencies.add(toleratedDependency);
		}

		/** Returns the dependencies. */
		public List<TypeDependencyInfo> getDependencies() {
			return CollectionUtils.asUnmodifiable(dependencies);
		}

		/** Add a finding id to a dependency replacing the old object in the list of dependencies. */
		public void addFindingIdToDependency(TypeDependencyInfo dependency, String findingId) {
			// indexOf relies on equals, which TypeDependencyInfo does not override, so only the
			// identical instance is found. Unknown dependencies are ignored.
			int index = dependencies.indexOf(dependency);
			if (index == -1) {
				return;
			}

			// Replaces at the same index, so the order of dependencies stays unchanged. Afterwards
			// the original instance is gone from the list, and a second call with it does nothing.
			// A call with the replacement wraps it again, and only the new finding id is kept.
			dependencies.set(index, new TypeDependencyInfoWithFindings(dependency, findingId));
		}
	}

	/** Bean for a type dependency. */
	public static class TypeDependencyInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** Name. */
		private final String from;

		/** Name. */
		private final String to;

		/** Path. */
		private final String fromPath;

		/** Path. */
		private final String toPath;

		/** Creates a new dependency info. */
		public TypeDependencyInfo(String from, String to, String fromPath, String toPath) {
			this.from = from;
			this.to = to;
			// Missing paths fall back to the names: from "A" with fromPath null gives fromPath
			// "A".
			this.fromPath = fromPath != null ? fromPath : from;
			this.toPath = toPath != null ? toPath : to;
		}

		/** Returns the id of the to element. */
		public String getTo() {
			return to;
		}

		/** Returns the id of the from element. */
		public String getFrom() {
			return from;
		}
	}

	/** Extension of TypeDependencyInfo that keeps track of the finding id of the dependency. */
	public static class TypeDependencyInfoWithFindings extends TypeDependencyInfo {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		private String findingId;

		/** Creates a new dependency info. */
		public TypeDependencyInfoWithFindings(TypeDependencyInfo parent, String findingId) {
			// Only the four name and path fields are copied, so a finding id held by the parent is
			// not carried over.
			super(parent.from, parent.to, parent.fromPath, parent.toPath);

			this.findingId = findingId;
		}

	}

	/**
	 * Bean for a custom architecture constraint of the form "<source class pattern> must not access <target class
	 * pattern>".
	 */
	public static class ArchitectureConstraintInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** Pattern for the accessor components. */
		private final String sourcePattern;

		/** Pattern for the accessed components. */
		private final String targetPattern;

		public ArchitectureConstraintInfo(String sourcePattern, String targetPattern) {
			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;

		}

	}
}

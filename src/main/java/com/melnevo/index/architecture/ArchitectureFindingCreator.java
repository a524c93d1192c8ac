package com.melnevo.index.architecture;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Creates findings for the violations of policies and constraints of an assessed architecture.
 */
public class ArchitectureFindingCreator {

	/** Key for finding property to store the violation target. */
	public static final String DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY = "architecture-dependency-violation-target";

	/** Key for finding property to store the violation source. */
	public static final String DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY = "architecture-dependency-violation-source";

	/** Key for finding property to store the architecture ID which the finding belongs to. */
	public static final String ARCHITECTURE_PROPERTY_KEY = "architecture";

	/** Name of findings category. */
	public static final String FINDING_CATEGORY_NAME = "Architecture Conformance";

	/** Name of the finding group. */
	public static final String FINDING_GROUP_NAME = "Architecture violation";

	/** Architecture which was assessed. */
	private final ArchitectureDefinition assessedArchitecture;

	/** Lookup from type names to uniform paths. */
	private final ITypeToFileLookup typeToFileLookup;

	/** Map type dependencies with location information. */
	private final Map<String, ListMap<String, TextRegionLocation>> dependencies;

	/**
	 * Creates a new instance of the {@link ArchitectureFindingCreator}.
	 *
	 * @param assessedArchitecture
	 *            the assessed architecture.
	 * @param typeToFileLookup
	 *            lookup to get uniform paths per type name, because checked types are represented by full type names.
	 * @param dependencies
	 *            dependencies per type including location information.
	 */
	public ArchitectureFindingCreator(ArchitectureDefinition assessedArchitecture, ITypeToFileLookup typeToFileLookup,
			Map<String, ListMap<String, TextRegionLocation>> dependencies) {
		this.assessedArchitecture = assessedArchitecture;
		this.typeToFileLookup = typeToFileLookup;
		this.dependencies = dependencies;
	}

	/** Creates the findings for the whole architecture. */
	public SetMap<String, IndexFinding> createFindings() {
		// Keys are the uniform paths the findings belong to.
		SetMap<String, IndexFinding> findings = new SetMap<String, IndexFinding>();

		// With NONE, no findings are created at all, not even for constraints.
		if (assessedArchitecture.getFindingCreation() == EFindingCreationType.NONE) {
			return findings;
		}

		// Only policies assessed as INVALID produce findings. Constraint violations are added
		// independently of policy assessments.
		for (DependencyPolicy policy : assessedArchitecture.getSortedPolicies()) {
			if (policy.getAssessment() == EAssessmentType.INVALID) {
				createFindings(policy, findings);
			}
		}

		createFindingsForConstraints(findings);

		return findings;
	}

	/** Create finding for each {@link Constraint}. */
	private void createFindingsForConstraints(SetMap<String, IndexFinding> findings) {
		for (Constraint constraint : assessedArchitecture.getConstraints()) {
			for (TypeDependency violation : constraint.getViolatingDependencies()) {
				createConstraintViolationFinding(violation, constraint, findings);
			}
		}
	}

	/** Create finding for a constraint violation. */
	private void createConstraintViolationFinding(TypeDependency violation, Constraint constraint,
			SetMap<String, IndexFinding> findings) {

		String message = "Type depends on `" + violation.getTarget() + "`. This violates the architecture constraint `"
				+ constraint.toString() + "` in `" + assessedArchitecture.getName() + "`";

		createAndAddFinding(message, violation, findings);
	}

	/**
	 * Creates findings wherever policy explicitly evaluates as invalid (=Red in the architecture tree). This function
	 * is only called for red policies.
	 *
	 * @param policy
	 *            Policy for which to create findings.
	 * @param findings
	 *            Result object. Individual findings will be added here.
	 */
	private void createFindings(DependencyPolicy policy, SetMap<String, IndexFinding> findings) {

		// Each type dependency that is not tolerated yields its own finding.
		for (TypeDependency dependency : policy.getTypeDependencies()) {
			if (!isToleratedViolation(policy, dependency)) {
				String target = dependency.getTarget();
				String architecture = assessedArchitecture.getName();

				String message = "Type depends on `" + target + "`. This violates the architecture specification in `"
						+ architecture + "`";

				createAndAddFinding(message, dependency, findings);
			}
		}
	}

	/**
	 * Creates a finding containing the provided message and adds it to the received finding's object. Depending on
	 * whether the architecture is file based or not, one or multiple (could be none) findings are created.
	 */
	private void createAndAddFinding(String message, TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings) {
		// The location starts at the source type. For architectures that are not file based,
		// addFinding replaces it with a file path.
		ElementLocation location = new ElementLocation(violatingDependency.getSource(),
				violatingDependency.getSource());
		IndexFinding finding = new IndexFinding(FINDING_GROUP_NAME, FINDING_CATEGORY_NAME, message, location);
		setFindingProperties(finding, violatingDependency);
		adoptDependencyLocations(violatingDependency.getSource(), violatingDependency.getTarget(), finding);
		addFinding(findings, violatingDependency.getSource(), finding);
	}

	/** Adds additional information to the finding as key-value properties. */
	private void setFindingProperties(IndexFinding finding, TypeDependency violatingDependency) {
		finding.setProperty(DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY, violatingDependency.getTarget());
		finding.setProperty(DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY, violatingDependency.getSource());
		// Findings carry the architecture id, while messages use its name.
		finding.setProperty(ARCHITECTURE_PROPERTY_KEY, assessedArchitecture.getId());
	}

	/**
	 * In file-based mode the source already is a path. Otherwise it is a type name mapped to zero
	 * or more files, and with zero files no finding is added.
	 */
	private void addFinding(SetMap<String, IndexFinding> findings, String source, IndexFinding finding) {
		if (assessedArchitecture.isFileBased()) {
			findings.add(source, finding);
		} else {
			List<String> files = typeToFileLookup.getFilesForType(source);
			for (String file : files) {
				IndexFinding fileFinding = new IndexFinding(finding);
				fileFinding.setLocation(new ElementLocation(file, file));
				findings.add(file, fileFinding);
			}
		}
	}

	/** Returns true if the dependency is tolerated in a tolerated explicit policy. */
	private static boolean isToleratedViolation(DependencyPolicy policy, TypeDependency dependency) {
		// Only TOLERATE_EXPLICIT policies tolerate anything. The lookup uses a new TypeDependency,
		// so it depends on TypeDependency equality comparing source and target.
		return policy.getType() == EPolicyType.TOLERATE_EXPLICIT
				&& policy.getToleratedDependencies().contains(new TypeDependency(dependency.getSource(), dependency.getTarget()));
	}

	/** Adds location information for the violation to the finding. */
	private void adoptDependencyLocations(String source, String target, IndexFinding finding) {
		// Requires an entry in dependencies for every violating source. Each recorded use of the
		// target becomes a secondary location.
		for (TextRegionLocation dependencyLocation : dependencies.get(source).getCollection(target)) {
			finding.addSecondaryLocation(dependencyLocation);
		}
	}
}

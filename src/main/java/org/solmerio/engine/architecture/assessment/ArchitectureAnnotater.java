package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.shared.ArchitectureAssessor;
import org.solmerio.engine.architecture.assessment.shared.IComponent;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Assesses the dependencies of a scope against an architecture and annotates the
 * architecture with the result: the types matched to each component, the
 * orphans, the dependencies each policy governs with its assessment, and the
 * violations of the constraints.
 * <p>
 * A dependency within a component, or between a component and one that contains
 * it, is always allowed. Otherwise the policy between the source's and the
 * target's component decides; if there is none, the policy between their
 * closest enclosing components (source side first). Without any policy, the
 * dependency is denied: it is assigned to a new deny policy between the two
 * components. An allow policy makes its dependencies valid and is unnecessary
 * without any; a deny policy is invalid with dependencies; a tolerate policy is
 * invalid if one of its dependencies is not listed as tolerated.
 */
public class ArchitectureAnnotater {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** Maps the types to components. */
	private final ArchitectureAssessor assessor;

	/** Constructor; the scope maps each type (or file) to the types it depends on. */
	public ArchitectureAnnotater(ArchitectureDefinition architecture,
			Map<String, ? extends ListMap<String, ?>> scope) {
		this.architecture = architecture;
		this.assessor = new ArchitectureAssessor(architecture, scope);
	}

	/** Returns the assessor that maps the types to components. */
	public ArchitectureAssessor getAssessor() {
		return assessor;
	}

	/** Assesses the dependencies and annotates the architecture with the result. */
	public void annotateArchitectureWithResult() {
		for (Map.Entry<String, ComponentNode> entry : assessor.getComponentByType().entrySet()) {
			entry.getValue().getMatchedTypes().add(entry.getKey());
		}
		architecture.getOrphans().addAll(assessor.getOrphans());
		ListMap<String, IComponent> overlaps = assessor.getTypesMatchingMultipleComponents();
		for (String type : overlaps.getKeys()) {
			for (IComponent component : overlaps.getCollection(type)) {
				architecture.addOverlapComponentsWarning((ComponentNode) component, "Type " + type
						+ " is matched by " + overlaps.getCollection(type).size() + " components.");
			}
		}

		for (TypeDependency dependency : assessor.getDependencies()) {
			for (Constraint constraint : architecture.getConstraints()) {
				if (constraint.isViolatedBy(dependency)) {
					constraint.addViolatingDependency(dependency);
				}
			}
			ComponentNode source = assessor.getComponent(dependency.getSource());
			ComponentNode target = assessor.getComponent(dependency.getTarget());
			if (source == null || target == null || source.contains(target) || target.contains(source)) {
				continue;
			}
			findOrCreatePolicy(source, target).addTypeDependency(dependency);
		}

		for (DependencyPolicy policy : architecture.getAllPolicies()) {
			policy.setAssessment(assess(policy));
		}
	}

	/**
	 * Returns the policy deciding on dependencies from source to target, creating
	 * a deny policy between them if there is none.
	 */
	private static DependencyPolicy findOrCreatePolicy(ComponentNode source, ComponentNode target) {
		List<ComponentNode> targets = new ArrayList<>();
		for (ComponentNode node = target; node != null; node = node.getParent()) {
			targets.add(node);
		}
		for (ComponentNode sourceNode = source; sourceNode != null; sourceNode = sourceNode.getParent()) {
			for (ComponentNode targetNode : targets) {
				for (DependencyPolicy policy : sourceNode.getOutgoingPolicies()) {
					if (policy.getTarget() == targetNode) {
						return policy;
					}
				}
			}
		}
		DependencyPolicy policy = new DependencyPolicy(source, target, EPolicyType.DENY, null);
		policy.registerWithComponents();
		return policy;
	}

	/** Returns the assessment of a policy with its dependencies. */
	private static EAssessmentType assess(DependencyPolicy policy) {
		switch (policy.getType()) {
		case ALLOW:
			if (policy.getTypeDependencies().isEmpty()) {
				return EAssessmentType.UNNECESSARY;
			}
			return EAssessmentType.VALID;
		case TOLERATE_EXPLICIT:
			if (policy.getToleratedDependencies().containsAll(policy.getTypeDependencies())) {
				return EAssessmentType.VALID;
			}
			return EAssessmentType.INVALID;
		default:
			if (policy.getTypeDependencies().isEmpty()) {
				return EAssessmentType.VALID;
			}
			return EAssessmentType.INVALID;
		}
	}
}

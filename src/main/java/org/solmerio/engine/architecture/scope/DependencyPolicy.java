package org.solmerio.engine.architecture.scope;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;

/**
 * A policy on the dependencies from a source to a target component (allow,
 * deny, or tolerate listed dependencies). An assessment assigns it the type
 * dependencies it governs and an assessment result.
 */
public class DependencyPolicy implements IPolicy {

	/** The source component. */
	private final ComponentNode source;

	/** The target component. */
	private final ComponentNode target;

	/** The type of the policy. */
	private final EPolicyType type;

	/** The bend points of the arrow in the diagram. */
	private final List<Point> points;

	/** The explicitly tolerated dependencies. */
	private final Set<TypeDependency> toleratedDependencies = new TreeSet<>();

	/** The dependencies governed by the policy (set by the assessment). */
	private final Set<TypeDependency> typeDependencies = new TreeSet<>();

	/** The result of the assessment, or null before it. */
	private EAssessmentType assessment;

	/** Constructor. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type,
			List<Point> points) {
		this.source = source;
		this.target = target;
		this.type = type;
		this.points = points == null ? new ArrayList<>() : points;
	}

	/** Registers the policy with its source component, which makes it part of the architecture. */
	public void registerWithComponents() {
		source.addOutgoingPolicy(this);
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getSource() {
		return source;
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getTarget() {
		return target;
	}

	/** Returns the type of the policy. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the bend points of the arrow. */
	public List<Point> getPoints() {
		return points;
	}

	/** Adds an explicitly tolerated dependency. */
	public void addToleratedTypeDependency(TypeDependency dependency) {
		toleratedDependencies.add(dependency);
	}

	/** {@inheritDoc} */
	@Override
	public Set<TypeDependency> getToleratedDependencies() {
		return toleratedDependencies;
	}

	/** Adds a dependency governed by this policy. */
	public void addTypeDependency(TypeDependency dependency) {
		typeDependencies.add(dependency);
	}

	/** Returns the dependencies governed by this policy. */
	public Set<TypeDependency> getTypeDependencies() {
		return typeDependencies;
	}

	/** Returns the result of the assessment, or null before it. */
	public EAssessmentType getAssessment() {
		return assessment;
	}

	/** Sets the result of the assessment. */
	public void setAssessment(EAssessmentType assessment) {
		this.assessment = assessment;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + ": " + source + " -> " + target;
	}
}

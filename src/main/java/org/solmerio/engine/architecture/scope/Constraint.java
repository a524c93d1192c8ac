package org.solmerio.engine.architecture.scope;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;

/**
 * A constraint of an architecture, independent of its components: types matching
 * the source pattern must not depend on types matching the target pattern.
 */
public class Constraint {

	/** Regular expression for the source types. */
	private final String sourcePattern;

	/** Regular expression for the target types. */
	private final String targetPattern;

	/** The dependencies violating the constraint (set by the assessment). */
	private final Set<TypeDependency> violatingDependencies = new TreeSet<>();

	/** Constructor. */
	public Constraint(String sourcePattern, String targetPattern) {
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Returns the regular expression for the source types. */
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the regular expression for the target types. */
	public String getTargetPattern() {
		return targetPattern;
	}

	/** Returns whether the dependency violates the constraint. */
	public boolean isViolatedBy(TypeDependency dependency) {
		return Pattern.matches(sourcePattern, dependency.getSource())
				&& Pattern.matches(targetPattern, dependency.getTarget());
	}

	/** Adds a dependency violating the constraint. */
	public void addViolatingDependency(TypeDependency dependency) {
		violatingDependencies.add(dependency);
	}

	/** Returns the dependencies violating the constraint. */
	public Set<TypeDependency> getViolatingDependencies() {
		return violatingDependencies;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return sourcePattern + " must not depend on " + targetPattern;
	}
}

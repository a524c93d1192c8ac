package com.melnevo.index.architecture;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;

/**
 * A dependency policy of an architecture as the architecture editor sends it: source and target component, type, the
 * points of its edge and the type dependencies it tolerates.
 */
public class ArchitecturePolicyInfo {

	/** The name of the source component. */
	private String source;

	/** The name of the target component. */
	private String target;

	/** The type of the policy. */
	private EPolicyType policyType;

	/** The points of the policy's edge in the editor. */
	private List<Point> points = new ArrayList<>();

	/** The tolerated type dependencies. */
	private List<ArchitectureAssessmentInfo.TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

	/** Returns the name of the source component. */
	public String getSource() {
		return source;
	}

	/** Returns the name of the target component. */
	public String getTarget() {
		return target;
	}

	/** Returns the type of the policy. */
	public EPolicyType getPolicyType() {
		return policyType;
	}

	/** Returns the points of the policy's edge in the editor. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the tolerated type dependencies. */
	public List<ArchitectureAssessmentInfo.TypeDependencyInfo> getToleratedDependencies() {
		return toleratedDependencies;
	}
}

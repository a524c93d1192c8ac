package org.solmerio.engine.service.permissions;

import java.util.Objects;

import org.solmerio.engine.index.shared.ESubjectType;

/**
 * A {@link RoleAssignment} but with additional information about the
 * assignment being global (true) or instance (false)
 */
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/** Flag for the information if this assignment is global or instance based. */
	public final boolean isGlobal;

	/** Constructor */
	public RoleAssignmentWithGlobalInfo(ESubjectType subjectType,
			String subjectName, String roleName, boolean isGlobal) {
		super(subjectType, subjectName, roleName);
		this.isGlobal = isGlobal;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// isGlobal is part of identity. A global and an instance assignment of the same role to
		// the same subject are distinct.
		return Objects.hash(subjectId, subjectType, roleName, isGlobal);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes keeps this class unequal to a plain RoleAssignment with the same
		// fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RoleAssignmentWithGlobalInfo other = (RoleAssignmentWithGlobalInfo) obj;
		return Objects.equals(subjectId, other.subjectId)
				&& Objects.equals(subjectType, other.subjectType)
				&& Objects.equals(roleName, other.roleName)
				&& Objects.equals(isGlobal, other.isGlobal);
	}
}

package org.solmerio.engine.service.permissions;

import java.util.Objects;

import org.solmerio.engine.index.shared.ESubjectType;

/**
 * A role assignment wraps the subject identified by type and id and the name
 * of the assigned role.
 */
public class RoleAssignment {

	/** The type of the subject of this assignment. */
	public final ESubjectType subjectType;

	/**
	 * The id of the subject of this assignment; depending on the type this is
	 * a user name or a group name.
	 */
	public final String subjectId;

	/** The name of the role of this assignment. */
	public final String roleName;

	/** Constructor. */
	public RoleAssignment(ESubjectType subjectType, String subjectName,
			String roleName) {
		this.subjectType = subjectType;
		this.subjectId = subjectName;
		this.roleName = roleName;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hash and equality use all three fields, so one subject with two roles gives two distinct
		// set entries.
		return Objects.hash(subjectId, subjectType, roleName);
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
		// Comparing exact classes keeps this class unequal to RoleAssignmentWithGlobalInfo even
		// when the fields match, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RoleAssignment other = (RoleAssignment) obj;
		return Objects.equals(subjectId, other.subjectId)
				&& Objects.equals(subjectType, other.subjectType)
				&& Objects.equals(roleName, other.roleName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[ subjectType=" + subjectType + ", subjectId=" + subjectId
				+ ", roleName=" + roleName + " ]";
	}

}

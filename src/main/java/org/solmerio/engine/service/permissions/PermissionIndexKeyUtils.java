package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/**
 * Helper class for performing key lookups (prefix or exact) in a
 * {@link PermissionIndex}.
 */
public class PermissionIndexKeyUtils {
	/**
	 * Subject types and entry types are enum constants, so an id containing the delimiter cannot
	 * collide with another type.
	 */
	private static final String KEY_DELIMITER = "#";

	/**
	 * Specifies types of keys stored in the index to allow prefix fetches
	 * containing arbitrary additional data.
	 */
	private static enum EEntryType {
		/** An entry of type {@link RoleSchema}. */
		ROLE_SCHEMA,
		/** An entry of type {@link SubjectRoleAssignments}. */
		ROLE_ASSIGNMENTS;
	}

	/**
	 * Returns the key used to store the {@link SubjectRoleAssignments} of a given
	 * {@code subject}.
	 */
	public static String createRoleAssignmentKey(ISubject subject) {
		return createRoleAssignmentKey(subject.getSubjectType(), subject.getSubjectId());
	}

	/**
	 * Returns the key used to store the role assignments of a given subject
	 * defined by {@code subjectType} and {@code subjectId}.
	 */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// For a subject type whose toString() is T and id "alice", the key is
		// "ROLE_ASSIGNMENTS#T#alice".
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/** Returns the key prefix used to store all role assignments. */
	public static String createAllRoleAssignmentKeyPrefix() {
		// This is the bare entry-type name, so a prefix scan with it returns every stored role
		// assignment.
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	/** Returns the key of the single role schema entry. */
	public static String createRoleSchemaKey() {
		return EEntryType.ROLE_SCHEMA.toString();
	}

}

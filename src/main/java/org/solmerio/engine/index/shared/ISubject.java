package org.solmerio.engine.index.shared;

/** A subject that permissions are granted to: a user or a user group. */
public interface ISubject {

	/** Returns the id of the subject (user name or group name). */
	String getSubjectId();

	/** Returns the type of the subject. */
	ESubjectType getSubjectType();
}

package com.melnevo.service.issues;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * {@link MelnevoIssue} with resolved author and assignee.
 */
public class UserResolvedMelnevoIssue extends MelnevoIssue {
	private static final long serialVersionUID = 1L;

	/** The assignee, with user aliases already resolved. */
	private final User resolvedAssignee;

	/** The author, with user aliases already resolved. */
	private final User resolvedAuthor;

	/** Constructor. */
	public UserResolvedMelnevoIssue(MelnevoIssue issue,
			UserAliasLookup userAliasLookup) {
		// The base issue is copied first, so getAssignee and getAuthor below read the copied
		// issue's values.
		super(issue);

		resolvedAssignee = userAliasLookup
				.resolveUserAndSanitize(getAssignee());
		resolvedAuthor = userAliasLookup
				.resolveUserAndSanitize(getAuthor());
	}

	/** Adds resolved author and assignee to the provided issues. */
	public static List<MelnevoIssue> resolveUsers(
			List<? extends MelnevoIssue> issues,
			UserAliasLookup userAliasLookup) {
		// The order and size of the list are kept; a null entry stays null in the result.
		return issues.stream().map(issue -> createIssue(issue, userAliasLookup))
				.collect(Collectors.toList());
	}

	/** Helper method to avoid nullpointer if issue is null. */
	private static MelnevoIssue createIssue(MelnevoIssue issue,
			UserAliasLookup userAliasLookup) {
		// Null is passed through rather than built into a resolved issue, since the constructor
		// would dereference it.
		if (issue == null) {
			return null;
		}
		return new UserResolvedMelnevoIssue(issue, userAliasLookup);
	}
}

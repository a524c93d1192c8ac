package com.melnevo.service.findings;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** The blacklisting of a finding with the user who blacklisted it resolved (for display). */
public class UserResolvedFindingBlacklistInfo extends FindingBlacklistInfo {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user who blacklisted the finding; null if the name is unknown. */
	private final User resolvedUser;

	/** Constructor. */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		super(info.getFindingId(), info.getTimestamp(), info.getUser(), info.getRationale());
		resolvedUser = userAliasLookup.resolveUserAndSanitize(info.getUser());
	}

	/** Returns the user who blacklisted the finding; null if the name is unknown. */
	public User getResolvedUser() {
		return resolvedUser;
	}
}

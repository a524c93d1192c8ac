/*
 * Holds one user's findings notification rules as a serializable value, the form
 * FindingsNotificationRulesIndex stores per user name.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The findings notification rules of a user. */
public class FindingsNotificationRules implements INotificationRules<FindingsNotificationRule>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The rules. */
	private final List<FindingsNotificationRule> rules;

	/** Constructor. */
	public FindingsNotificationRules(List<FindingsNotificationRule> rules) {
		// Copies the given list, so later changes to the caller's list do not alter the stored
		// rules.
		this.rules = new ArrayList<>(rules);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<FindingsNotificationRule> getRules() {
		// Callers get an unmodifiable list, so the rules can only be set through the constructor.
		return CollectionUtils.asUnmodifiable(rules);
	}
}

/*
 * Reads the findings churn stored for the analysed commit, then, for each user in the global rules
 * index, gathers the findings selected by the triggers of that user's rules that match the
 * project. Each user with at least one such finding gets a single HTML mail listing them, sent
 * through NotifierBase.sendMail. Nothing is sent when the commit has no churn entry.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/** Mails each user whose findings notification rules fire for the findings churn of the analysed commit. */
public class FindingsNotifier extends NotifierBase {

	/** Constructor. */
	public FindingsNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		FindingChurnList churn = notificationContext.getProjectStorageSystem()
				.openIndex(FindingChurnListIndex.INDEX_NAME, FindingChurnListIndex.class, null)
				.getEntry(notificationContext.getCommit());
		// Without a churn entry for the commit there are no findings to report, so no user is
		// mailed.
		if (churn == null) {
			return;
		}
		PairList<String, FindingsNotificationRules> rulesOfUsers = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(FindingsNotificationRulesIndex.class, null).getAllEntries();
		for (int i = 0; i < rulesOfUsers.size(); i++) {
			// A fresh set per user merges findings that several rules or triggers select, so each
			// is listed once, in first-seen order; a finding that is both added and in changed
			// code appears once.
			Set<TrackedFinding> findings = new LinkedHashSet<>();
			for (FindingsNotificationRule rule : rulesOfUsers.getSecond(i).getRules()) {
				if (rule.matchesProject(notificationContext)) {
					rule.getTriggers().forEach(trigger -> findings.addAll(trigger.selectFindings(churn)));
				}
			}
			// A user whose matching rules select no findings, or who has no matching rules, gets
			// no mail.
			if (!findings.isEmpty()) {
				// The user name is the only recipient, with no groups; the subject counts the
				// merged findings.
				sendMail(Collections.singletonList(rulesOfUsers.getFirst(i)), Collections.emptyList(),
						"Melnevo: " + findings.size() + " findings in project " + notificationContext.getProjectName(),
						createContent(findings));
			}
		}
	}

	/** Creates the HTML list of the findings. */
	private String createContent(Set<TrackedFinding> findings) {
		StringBuilder content = new StringBuilder("<p>Findings of commit "
				+ notificationContext.getCommit().toServiceCallFormat() + " in project <b>"
				+ notificationContext.getProjectName() + "</b>:</p><ul>");
		for (TrackedFinding finding : findings) {
			content.append("<li>").append(escapeHtml(finding.getLocation().getUniformPath())).append(": ")
					.append(escapeHtml(finding.getMessage())).append("</li>");
		}
		return content.append("</ul>").toString();
	}

	/** Escapes the text of the given value for use in HTML content. */
	private static String escapeHtml(Object value) {
		// The ampersand is replaced first so the entities added for the angle brackets are not
		// escaped a second time.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

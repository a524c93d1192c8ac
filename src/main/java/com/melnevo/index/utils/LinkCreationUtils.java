package com.melnevo.index.utils;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Utils to create links to various Melnevo resources */
public class LinkCreationUtils {

	/**
	 * Creates a link to the Delta perspective with the given baseUrl.
	 */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit,
			CommitDescriptor lastCommit, String projectAlias) {
		// baseUrl is concatenated as is, so it must already end with a slash.
		return baseUrl + "delta.html" + "#findings/" + projectAlias + "/?from="
				+ firstCommit.toServiceCallFormat() + "&to=" + lastCommit.toServiceCallFormat();
	}

	/**
	 * Creates a link to the Delta perspective with the given baseUrl; for a merge request, the
	 * perspective shows the changes of the merge request.
	 */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit,
			CommitDescriptor lastCommit, String projectAlias, boolean isMergeRequest) {
		String link = createDeltaPerspectiveLink(baseUrl, firstCommit, lastCommit, projectAlias);
		if (isMergeRequest) {
			return link + "&merge-request-mode=true";
		}
		return link;
	}

	/**
	 * Creates a link to the finding details perspective with the given baseUrl, showing the finding
	 * at the given commit.
	 */
	public static String createFindingsDetailLink(String baseUrl, String projectAlias, String findingsId,
			CommitDescriptor commit) {
		return createFindingsDetailLink(baseUrl, projectAlias, findingsId) + "&t=" + commit.toServiceCallFormat();
	}

	/**
	 * Creates a link to the finding details perspective with the given baseUrl.
	 */
	public static String createFindingsDetailLink(String baseUrl, String projectAlias, String findingsId) {
		// Example: baseUrl "b/", alias "p" and id "42" give "b/findings.html#details/p/?id=42".
		return baseUrl + "findings.html" + "#details/" + projectAlias + "/?id=" + findingsId;
	}

}

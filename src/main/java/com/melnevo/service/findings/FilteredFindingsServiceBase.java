package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;

/** This implements commonly used logic for extracting (filtered) findings starting with an existing {@link TrackedFindingsIndex}. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered.", required = false),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regex filter. Filters findings by this regex. Considered Fields are Message and Location. Matches will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = "exclude-regex", description = "Whether regex excludes or includes findings."),
		@ASolmeRioServiceParameterDoc(name = FilteredFindingsServiceBase.CHANGED_CODE_FINDINGS_PARAMETER_NAME, description = "If this is true, findings in changed code as included as well. Only used if a baseline is provided as well.", required = false),
		@ASolmeRioServiceParameterDoc(name = FilteredFindingsServiceBase.BLACKLISTING_PARAMETER_NAME, description = "Whether blacklisted findings shall be excluded ('excluded'), included ('all') or only the blacklisted findings shall be retrieved ('only'). Defaults to excluded.")
})
@SuppressWarnings("javadoc")
public abstract class FilteredFindingsServiceBase extends ResourceServiceBase {

	/** Description of the baseline parameter. */
	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/** Whether changed code findings shall be included or not */
	public static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

	/** Whether blacklisted findings shall be included, excluded or displayed only */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";

	/** The property key for the blacklist timestamp in a finding. */
	public static final String BLACKLIST_DATE_PROPERTY_NAME = "Blacklist Date";

	protected TrackedFindingsIndex openFindingsIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
	}

	/**
	 * Filters tracked findings by the baseline in the query
	 */
	protected List<TrackedFinding> filterByBaseline(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException, ServiceException {

		// -1 means no baseline; any other value is compared against the timestamps of the
		// findings' birth commits.
		long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query, getProjectStorageSystem());

		// A copy is returned, as on the other path below, so callers can modify the result without
		// touching the input list.
		if (baselineTimestamp == -1) {
			// we found no baseline, we can simply return all findings
			return new ArrayList<>(findings);
		}

		List<TrackedFinding> baselineRejected = new ArrayList<>();
		List<TrackedFinding> baselinedFindings = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			// The boundary is inclusive. With a baseline of 1000, a finding born at 1000 already
			// existed and is rejected, while one born at 1001 is kept.
			if (finding.getBirthCommit().getTimestamp() <= baselineTimestamp) {
				baselineRejected.add(finding);
			} else {
				baselinedFindings.add(finding);
			}
		}

		// Only with this flag do rejected findings get a second chance. Those in code changed
		// after the baseline commit (whose own changes belong to the baseline) are appended after
		// the new findings, so new findings come first in the result.
		if (query.getBooleanParameter(CHANGED_CODE_FINDINGS_PARAMETER_NAME)) {
			CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, determineHistoryOption(query));
			baselinedFindings
					.addAll(codeChangeIndex.reduceToFindingsInChangedCode(baselineRejected,
							baselineTimestamp + 1,
							getLogger()));
		}
		return baselinedFindings;
	}

	/** Filter for the given findings on the given blacklisting value. Findings get removed based on whether they exist in the blacklist.
	 * <ul>
	 *   <li>{@link EBlacklistingOption#ALL} => return everything</li>
	 *   <li>{@link EBlacklistingOption#ONLYBLACKLISTED} only blacklisted findings get returned</li>
	 *   <li>{@link EBlacklistingOption#EXCLUDED} blacklisted findings are removed from findings</li>
	 * </ul>
	 */
	protected List<TrackedFinding> applyBlacklistFilter(HttpQuery query,
														List<TrackedFinding> findings) throws StorageException, BadRequestException {

		EBlacklistingOption blacklistingOption = getBlacklistingOptionFromQuery(query);
		if (blacklistingOption == EBlacklistingOption.ALL) {
			// ALL returns the input list itself, unfiltered, and sets the Blacklist Date property
			// on no finding.
			return findings;
		}

		PairList<String, FindingBlacklistInfo> blackListedEntries = getBlacklist(query);
		// Keyed by finding ID for lookup per finding. If an ID occurs twice in the blacklist, the
		// later entry wins.
		Map<String, FindingBlacklistInfo> blacklistInfos = new HashMap<>();
		for (int i = 0; i < blackListedEntries.size(); i++) {
			blacklistInfos.put(blackListedEntries.getFirst(i), blackListedEntries.getSecond(i));
		}

		List<TrackedFinding> result = new ArrayList<>();
		for (int i = 0; i < findings.size(); i++) {
			TrackedFinding finding = findings.get(i);
			boolean blacklisted = blacklistInfos.containsKey(finding.getId());
			if (blacklistingOption == EBlacklistingOption.ONLYBLACKLISTED && !blacklisted) {
				continue;
			}
			if (blacklistingOption == EBlacklistingOption.EXCLUDED && blacklisted) {
				continue;
			}
			// Kept blacklisted findings get their blacklist timestamp as a property. This mutates
			// the finding objects of the input list, not copies.
			if (blacklisted) {
				finding.setProperty(BLACKLIST_DATE_PROPERTY_NAME,
						blacklistInfos.get(finding.getId()).getTimestamp());
			}
			result.add(finding);
		}

		return result;
	}

	/** Get the blacklist according to the query properties */
	protected PairList<String, FindingBlacklistInfo> getBlacklist(HttpQuery query)
			throws StorageException, BadRequestException {
		FindingBlacklistIndex blacklistIndex = getProjectStorageSystem()
				.openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(query));
		PairList<String, FindingBlacklistInfo> allBlackListedEntries = blacklistIndex.getAllEntries();
		return allBlackListedEntries;
	}

	/** Get findings for a folder by normalized path */
	protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {

		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(
				getProjectStorageSystem(),
				historyAccessOption, uniformPath, getLogger());

		// Flattens the per-path lists in the order they are returned; paths with empty lists add
		// nothing.
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}
		return findings;
	}

	/** Represents the distinct options to interact with blacklisted findings. */
	public enum EBlacklistingOption {
		/** The normal option. Excludes findings that are blacklisted. */
		EXCLUDED,
		/** Includes all findings, regardless of blacklisting. */
		ALL,
		/** Includes only findings that are blacklisted. */
		ONLYBLACKLISTED
	}

	/** Parse a {@link EBlacklistingOption} from a {@link HttpQuery}. If the parameter is missing it defaults to {@link EBlacklistingOption#EXCLUDED}.*/
	protected EBlacklistingOption getBlacklistingOptionFromQuery(HttpQuery query) {
		EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;
		// A missing parameter keeps the default EXCLUDED. A given value is matched ignoring case,
		// so "all" selects ALL.
		if (query.getStringParameter(BLACKLISTING_PARAMETER_NAME) != null) {
			blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
					query.getStringParameter(BLACKLISTING_PARAMETER_NAME));
		}
		if ("only".equalsIgnoreCase(query.getStringParameter(BLACKLISTING_PARAMETER_NAME))) {
			blacklistingOption = EBlacklistingOption.ONLYBLACKLISTED;
		}
		return blacklistingOption;
	}

	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		// The blacklist's last change timestamp is mixed into the inherited hash, so the hash
		// changes whenever the blacklist changes, even if the query does not. -1 is used when the
		// index reports no change timestamp. As in the base, an invalid commit means no caching.
		FindingBlacklistIndex blacklistIndex;
		try {
			blacklistIndex = getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
					determineHistoryOption(query));
		} catch (BadRequestException e) {
			return null;
		}
		return Digester.createMD5Digest(
				super.generateContentHash(query) + blacklistIndex.getLastChangeTimestamp().orElse(-1L));
	}

}

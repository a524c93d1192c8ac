package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Implementation of the IDE service API for the Melnevo 2.0 server API.
 * 
 * For this version, if only a branch is given, just retrieve content from the
 * HEAD of that branch and interpret findings as belonging to the branch's head
 * and as tracked vs. default-baseline. Finding ranges to the branch's HEAD are
 * not supported.
 */
public class Melnevo20IdeServiceClient implements IIdeServiceClient {

	/** Fallback default branch name. */
	private static final String FALLBACK_DEFAULT_BRANCH = "main";

	/** {@inheritDoc} */
	@Override
	public BranchesInfo getBranches(String projectName, ServerDetails serverDetails) {
		// We don't care what the server reports as branches
		// as the Melnevo 2.0 API does not provide access to non-main
		// branches. Therefore we hard code main only.
		return new BranchesInfo(FALLBACK_DEFAULT_BRANCH, Collections.singletonList(FALLBACK_DEFAULT_BRANCH));
	}

	/**
	 * Creates add'l request options to get data for the given commit.
	 */
	static ListMap<String, String> createMelnevo20TimestampOption(CommitDescriptor commitDescriptor) {
		// Stays null when no commit descriptor is given, so callers then pass null as the request
		// options.
		ListMap<String, String> options = null;
		if (commitDescriptor != null) {
			// Note: For Melnevo 2.0 we do not support branches.
			// Note: We rely on the old "t" parameter, i.e. we have to
			// ignore potential revision info.
			long timestamp = commitDescriptor.getTimestamp();
			// Created before the HEAD check so that a Long.MAX_VALUE timestamp yields an empty map
			// rather than null.
			options = new ListMap<>();
			if (timestamp == Long.MAX_VALUE) {
				// Magic timestamp: no "t" option is sent, so the request
				// refers to the branch's HEAD.
				return options;
			}
			// Only the timestamp is sent. The branch and revision of the descriptor are left out.
			options.add("t", String.valueOf(timestamp));
		}
		return options;
	}

	/** {@inheritDoc} */
	@Override
	public String getContent(CommitDescriptor commitDescriptor, String uniformPath,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// A null descriptor gives null options, which are handed on unchanged.
		ListMap<String, String> options = createMelnevo20TimestampOption(commitDescriptor);
		TokenElementInfo tokenElementInfo = new ServiceClient().getTokenElementInfo(uniformPath, projectName,
				serverDetails, options);
		// A missing token element yields null content rather than an exception.
		if (tokenElementInfo != null) {
			return tokenElementInfo.getText();
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, CommitDescriptor commitDescriptor,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = createMelnevo20TimestampOption(commitDescriptor);
		return ServiceClientUtils.uniformPathGetCall("dir", ContainerInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = createMelnevo20TimestampOption(commitDescriptor);
		// Sent as "false" here, while getFindingsRecursive sends "true" for the same option.
		options.add("recursive", Boolean.FALSE.toString());
		// Without a baseline, neither the baseline nor the changed-code flag is sent, so
		// includeChangedCodeFindings then has no effect.
		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}
		String resultXml = ServiceClientUtils.uniformPathGetCall("findings", String.class, uniformPath, projectName,
				serverDetails, options);
		// The commit descriptor supplies the branch name written into migrated birth elements.
		return createFindingsFromMelnevo20XML(commitDescriptor, resultXml);
	}

	/**
	 * Deserializes the given findings XML after migrating the old birth format
	 * (see {@link #migrateOldFindingsXml(CommitDescriptor, String)}).
	 */
	static List<TrackedFinding> createFindingsFromMelnevo20XML(CommitDescriptor commitDescriptor,
			String findingsListXml) throws ServiceCallException {
		// Must run before deserialization, because old-format birth elements hold only a bare
		// number.
		findingsListXml = migrateOldFindingsXml(commitDescriptor, findingsListXml);
		try {
			return XmlSerializationUtils.deserializeFromXML(findingsListXml, List.class);
		} catch (IOException e) {
			// Only the message of the IOException is kept; the cause is not attached.
			throw new ServiceCallException(e.getMessage());
		}
	}

	/**
	 * Provides backward compatibility when deserializing findings in the old
	 * format. It ensures that birth is at least a timestamp with the branch name
	 * of the commit descriptor, as we do not have information available on which
	 * branch the findings are.
	 */
	static String migrateOldFindingsXml(CommitDescriptor commitDescriptor, String findingsListXml) {
		String branchName = commitDescriptor.getBranchName();
		// Example: "<birth>1400000000000</birth>" with branch main becomes
		// "<birth><timestamp>1400000000000</timestamp><branchName>main</branchName></birth>".
		// Births already in the nested form contain no bare digits and stay unchanged.
		return findingsListXml.replaceAll("<birth>(\\d+)<\\/birth>", "<birth><timestamp>$1</timestamp>"
				+ "<branchName>" + branchName + "</branchName></birth>");
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor, boolean fetchAll)
			throws ServiceCallException {
		ListMap<String, String> options = createMelnevo20TimestampOption(commitDescriptor);
		options.add("recursive", Boolean.TRUE.toString());
		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}
		// The "all" option is added only when fetchAll is set. Otherwise it is left out rather
		// than sent as false.
		if (fetchAll) {
			options.add("all", "true");
		}
		String resultXml = ServiceClientUtils.uniformPathGetCall("findings", String.class, uniformPath, projectName,
				serverDetails, options);
		return createFindingsFromMelnevo20XML(commitDescriptor, resultXml);
	}

	/** {@inheritDoc} */
	@Override
	public void addFindingBlacklistInfo(String projectName, FindingBlacklistInfo findingBlacklistInfo,
			String branchName, ServerDetails serverDetails) throws ServiceCallException {
		new ServiceClient().addFindingBlacklistInfo(projectName, findingBlacklistInfo, branchName, serverDetails);
	}

	/** {@inheritDoc} */
	@Override
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return new ServiceClient().getProjectList(serverDetails);
	}
}

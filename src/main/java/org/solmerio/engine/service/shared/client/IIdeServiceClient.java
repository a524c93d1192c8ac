package org.solmerio.engine.service.shared.client;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Client API to the IdeService
 * 
 */
public interface IIdeServiceClient {

	/**
	 * Return list of branches
	 */
	BranchesInfo getBranches(String projectName, ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Return the content of a file
	 */
	String getContent(CommitDescriptor commitDescriptor, String projectName,
			String uniformPath, ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Return info for a uniform path
	 */
	ContainerInfo getContainerInfo(String projectName, String uniformPath,
			CommitDescriptor commitDescriptor, ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Get Findings for findingGroup
	 */
	List<TrackedFinding> getFindings(String projectName, String uniformPath,
			String findingGroup, CommitDescriptor commit,
			boolean includeSubcontainers, ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Get recursive findings for findingGroup
	 */
	List<TrackedFinding> getFindingsRecursive(String projectName,
			String uniformPath, String findingGroup,
			boolean includeSubcontainers, ServerDetails serverDetails,
			CommitDescriptor timestampOption, boolean onlySelectedFindings)
			throws ServiceCallException;

	/** Adds a new findings list blacklist entry. */
	void addFindingBlacklistInfo(String projectName,
			FindingBlacklistInfo blacklistItem, String findingGroup,
			ServerDetails serverDetails) throws ServiceCallException;

	/**
	 * Returns list of accessible projects
	 */
	String[] getProjectList(ServerDetails serverDetails)
			throws ServiceCallException;
}

/*
 * Rebuilds the commit graph of one git connector of the project and returns it as pretty-printed
 * JSON together with the stored branch data. process finds the connector configuration whose
 * identifier equals the request target, loads it, opens a live connection and reads every commit
 * on or after the connection's start timestamp into a TestCommitGraphNode. A second pass links
 * each node to its in-range parents and attaches the branch name recorded in the repository's
 * commit tree index. The result also carries the branch names by commit from the git repository
 * info index, the branches with their head commits from the connection, and the connector's
 * default branch. repositoryId is written at the start of each request in process and read by the
 * helpers, which therefore must run after it is set.
 */
package com.melnevo.service.debug;

import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.jgit.revwalk.RevCommit;

/** Dumps all git repository information regarding one connector so easily debug labeling problems. */
@ASolmeRioService(id = "debug-dump-git-information", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps all git repository information regarding one connector so easily debug labeling problems.")
public class DebugGitInformationDumpService extends SolmeRioServiceBase {

	/**
	 * Per-request state, set in process and used to name the commit tree index and the git
	 * repository info index.
	 */
	private String repositoryId;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The administrative permission is checked before any configuration or repository is read.
		getPermissions().checkAccessAdministrativeServices();

		repositoryId = query.getTarget();
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		// Only connectors whose name is the readable git name are searched, and the target must
		// equal an identifier exactly.
		List<ConnectorConfiguration> connectors = projectConfiguration
				.getConnectorsByName(ERepositoryConnector.GIT.getReadableName());
		try {
			// The first connector with a matching identifier wins, and no match ends the request
			// with a bad request.
			ConnectorConfiguration connectorInfo = connectors.stream()
					.filter(connector -> repositoryId.equals(connector.getIdentifier()))
					.findFirst()
					.orElseThrow(() -> new BadRequestException("Could not find connector with name " + repositoryId));
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.of(getUser().getUsername()),
					getGlobalStorageSystem(),
					ConfigurationInitializationContext.EInitializationReason.OTHER);
			// loadConnector returns the base descriptor type, so the check below rejects anything
			// that did not load as a git descriptor.
			ConnectorDescriptorBase loadedConnector = ConnectorUtils
					.loadConnector(connectorInfo, context, info.getProjectName());
			if (!(loadedConnector instanceof GitRepositoryConnectorDescriptor)) {
				throw new BadRequestException("Connector with id " + repositoryId + " is not a git connector!");
			}
			GitRepositoryConnectorDescriptor gitConnector = (GitRepositoryConnectorDescriptor) loadedConnector;
			GitRepositoryConnector connector = new GitRepositoryConnector(gitConnector, openGitInfoIndex(),
					openGlobalIndex(ServerOptionIndex.class, null));
			// The credentials index is assigned on the connector before createConnection is called
			// on it.
			connector.externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
			GitRepositoryConnection connection = (GitRepositoryConnection) connector.createConnection(getLogger());
			GitMainRepository repository = connection.getMainRepository();
			Map<String, TestCommitGraphNode> idToCommitGraphNode = getCommitsFromRepository(connection, repository);

			// The nodes are ordered by TestCommitGraphNode's natural ordering so that the dump is
			// sorted.
			ArrayList<TestCommitGraphNode> sortedCommits = new ArrayList<>(idToCommitGraphNode.values());
			Collections.sort(sortedCommits);
			// The index's branch names by commit are copied into a PairList, and the connection
			// supplies the branches with their head commits.
			GitDebugInformation debugInformation = new GitDebugInformation(sortedCommits,
					new PairList<>(openGitInfoIndex().getBranchNamesByCommitName()),
					connection.extractBranchesWithHeadCommit(), connector.defaultBranchName);
			// The debug object is serialized to JSON, pretty-printed and returned as plain text.
			return createTextResult(JsonUtils.prettyPrintJSON(JsonUtils.serializeToJSON(debugInformation)));
		} catch (ProjectConfigurationException | RepositoryException | SolmeRioException e) {
			// Configuration, repository and general engine failures become a bad request that
			// names the repository and keeps the cause.
			throw new BadRequestException("Could not load connector " + repositoryId, e);
		}
	}

	private Map<String, TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection,
			GitMainRepository repository)
			throws RepositoryException, StorageException {
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();
		for (RevCommit revCommit : repository.getAllCommits()) {
			// getCommitTime is in seconds while the start timestamp is in milliseconds; for
			// 1,700,000,000 seconds the long multiplication gives 1,700,000,000,000, which int
			// arithmetic would overflow.
			if ((revCommit.getCommitTime() * 1000L) < connection.getStartTimestamp()) {
				// Commit outside time interval to read.
				continue;
			}

			TestCommitGraphNode testCommit = new TestCommitGraphNode(
					revCommit.getName(),
					revCommit.getFullMessage(),
					revCommit.getCommitTime());
			// Nodes are keyed by the commit name so that the second pass can find both commits and
			// parents.
			idToCommitGraphNode.put(testCommit.getName(), testCommit);

		}
		// Parents are linked only after every node exists, so a parent that the iteration reaches
		// later is still found.
		resolveParentsAndBranchNames(connection, repository, idToCommitGraphNode);
		return idToCommitGraphNode;
	}

	private void resolveParentsAndBranchNames(GitRepositoryConnection connection, GitMainRepository repository,
			Map<String, TestCommitGraphNode> idToCommitGraphNode) throws RepositoryException, StorageException {
		// The commit tree index name is derived from the repository identifier, and its nodes
		// supply the branch of each revision.
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);
		// Collectors.toMap throws if two nodes share a revision, so each revision is expected to
		// appear once in the tree.
		Map<String, String> commitNameToBranchMapping = commitTree.loadTree()
				.getAllNodes()
				.stream()
				.collect(Collectors
						.toMap(node -> node.getRevision().getRevision(), node -> node.getRevision().getBranchName()));
		for (RevCommit revCommit : repository.getAllCommits()) {
			// This is the same filter as in the first pass, so every commit that gets past it has
			// a node in the map.
			if ((revCommit.getCommitTime() * 1000L) < connection.getStartTimestamp()) {
				// Commit outside time interval to read.
				continue;
			}
			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());
			for (RevCommit parent : revCommit.getParents()) {
				// Parents older than the start timestamp have no node and are skipped, which cuts
				// the graph at that boundary.
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}
			// Commits that are missing from the commit tree get a null branch name.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		// The index name is the repository identifier followed by "-git-repository-infos", and the
		// index is opened again on each call.
		return openProjectIndex(GitRepositoryInfoIndex.class, repositoryId + "-" + "git-repository-infos",
				null);
	}

	/** Additional wrapper containing all debug information. */
	public static class GitDebugInformation {

		/** Sorted abstract commit graph. */
		public final List<TestCommitGraphNode> commitNodes;
		/** Map from commit names to branch names. */
		public final PairList<String, String> gitCommitInfos;
		/** Map from branch names to commit names. */
		public final PairList<String, String> gitBranchPointers;
		/** Name of the default branch of repository connector. */
		public final String defaultBranch;

		/** Constructor */
		public GitDebugInformation(List<TestCommitGraphNode> commitNodes, PairList<String, String> gitCommitInfos,
				PairList<String, String> gitBranchPointers, String defaultBranch) {
			// The public final fields are what the JSON serializer writes out.
			this.commitNodes = commitNodes;
			this.gitCommitInfos = gitCommitInfos;
			this.gitBranchPointers = gitBranchPointers;
			this.defaultBranch = defaultBranch;
		}

	}

}

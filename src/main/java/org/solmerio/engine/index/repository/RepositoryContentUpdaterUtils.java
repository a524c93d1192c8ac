package org.solmerio.engine.index.repository;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.EByteOrderMark;
import org.solmerio.lib.commons.string.StringUtils;

/** Shared utilities for the {@link RepositoryContentUpdater}. */
public class RepositoryContentUpdaterUtils {

	/**
	 * Determines the list of additional {@link ICommitTreeNode nodes} (ancestors of the current node) that are
	 * "required" -- that is, they must be scanned if they have not been. Since skipped commits are build lazily, these
	 * commits may be present although no data has been analyzed. Similarly, branching and merging commits might
	 * effectively not have any scannable changes, but still appear in the tree.
	 */
	public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor commitDescriptor, ICommitTreeNode nodeToVisit,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// Walks two first-parent chains side by side: the one from the descriptor index and the
		// one from the commit tree. Tree nodes without a counterpart in the descriptor chain are
		// collected.
		List<ICommitTreeNode> requiredNodes = new ArrayList<>();

		// for finding our way we use the branch renamed names (this helps us to define a unique spot in the tree!)
		CommitDescriptor parentCommitDescriptor = commitDescriptor.getFirstParentCommit();
		// Null when the visited node is a root, so the loop below is skipped.
		ICommitTreeNode parentNode = loadFirstParentNode(nodeToVisit, branchRenamingCommitTree);

		// Stops when either chain ends, or when both point at the same commit (same renamed branch
		// and same timestamp).
		while (parentCommitDescriptor != null && parentNode != null) {
			// Tree branch names are renamed before comparing, because the descriptor chain uses
			// the renamed names.
			String parentBranchName = branchRenamingCommitTree.renameBranch(parentNode.getRevision().getBranchName());

			if (parentCommitDescriptor.getBranchName().equals(parentBranchName)
					&& parentCommitDescriptor.getTimestamp() == parentNode.getAdjustedTimestamp().getAsLong()) {
				break;
			}

			// The newer side advances. Example: descriptor parents at 50, 30 and tree parents at
			// 40, 30. At 40 < 50 the descriptor moves to 30. Node 40 is not older than 30, so it
			// is added. Then 30 = 30 ends the walk with [40].
			if (parentNode.getAdjustedTimestamp().getAsLong() < parentCommitDescriptor.getTimestamp()) {
				parentCommitDescriptor = commitDescriptorIndex.getCommit(parentCommitDescriptor)
						.getFirstParentCommit();
			} else {
				requiredNodes.add(parentNode);
				parentNode = loadFirstParentNode(parentNode, branchRenamingCommitTree);
			}
		}

		// Also add all skipped ancestors of the first found not skipped parent node. We need to make
		// sure that all skipped commit nodes are properly built in the tree because they might have
		// content which is again different to previous skipped nodes (because several changes with
		// different changes set produced the same tree)
		while (parentNode != null && parentNode.getState() == ECommitTreeNodeState.SKIPPED) {
			// This includes the node the first loop stopped on, so a matching parent that is
			// SKIPPED is still added.
			requiredNodes.add(parentNode);
			parentNode = loadFirstParentNode(parentNode, branchRenamingCommitTree);
		}

		return requiredNodes;
	}

	/** Also handles the case where there is no first parent (root node) and returns null in that case */
	private static ICommitTreeNode loadFirstParentNode(ICommitTreeNode treeNode, ICommitTree commitTree)
			throws StorageException {
		if (treeNode.getParentRevisions().isEmpty()) {
			return null;
		}
		// Only the first parent is followed; other parents of a merge are not visited.
		return commitTree.getNodeByRevision(treeNode.getParentRevisions().get(0));
	}

	/** Determines the textual content of the content and returns it. */
	public static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
		String result;

		// A detected BOM overrides the given encoding, and its bytes are left out of the text. For
		// example, a UTF-8 BOM is 3 bytes, so a 10-byte array decodes bytes 3 to 9.
		EByteOrderMark bom = EByteOrderMark.determineBOM(content);
		if (bom != null) {
			try {
				int offset = bom.getBOMLength();
				result = new String(content, offset, content.length - offset, bom.getEncoding());
			} catch (UnsupportedEncodingException e) {
				// A missing BOM charset is treated as impossible, so it is reported as an
				// AssertionError rather than a checked exception.
				throw new AssertionError("UTF encoding not supported?", e);
			}
		} else {
			result = new String(content, encoding);
		}

		// All line break styles become "\n", so the result is independent of the line endings in
		// the stored bytes.
		return StringUtils.replaceLineBreaks(result, "\n");
	}

	/** Determines the {@link TokenElementDetailBase element details} for the given path. */
	public static List<TokenElementDetailBase> determineDetails(String uniformPath, boolean hiddenElementConnector) {
		// Returns an empty list when neither detail applies. When both apply, the hidden detail
		// comes first.
		List<TokenElementDetailBase> details = new ArrayList<>();

		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}

		if (DependencyAnalysisFactory.isProjectModule(uniformPath)) {
			details.add(new ProjectModuleTokenElementDetail());
		}

		return details;
	}

	/** Prefixes the commit message in case of hidden element connector commits */
	public static String getPrefixedCommitMessage(String commitMessage, boolean hiddenElementConnector) {
		if (hiddenElementConnector) {
			return "[Hidden Import] " + commitMessage;
		}
		return commitMessage;
	}

	/** Converts the given change entry to the corresponding commit tree revision. */
	public static CommitTreeRevision createCommitTreeRevision(RepositoryChangeEntry changeEntry) {
		return new CommitTreeRevision(changeEntry.getRevision(), changeEntry.getCommit().getBranchName());
	}

	/** Filters the given change entries to the supported ones (based on their path and type). */
	public static List<RepositoryChangeEntry> filterModifiedEntries(List<RepositoryChangeEntry> entries,
			IRepositoryConnection repositoryConnection) {
		// A null entry fails the assertion instead of being dropped. Deleted entries and paths not
		// included by the connection are filtered out.
		return CollectionUtils.filter(entries, entry -> {
			CCSMAssert.isNotNull(entry, "Change entry may not be null!");
			return repositoryConnection.isIncluded(entry.getPath())
					&& entry.getChangeType() != ERepositoryChangeType.DELETE;
		});
	}

}

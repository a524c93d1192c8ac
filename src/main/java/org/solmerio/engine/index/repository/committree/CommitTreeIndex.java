package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores a {@link CommitTree}: the tree itself (its bookkeeping), each of its nodes under its
 * branch and revision, and additional data of the users of the tree (e.g. a branch rename
 * mapping). There is one such index per repository of a project.
 */
@AIndex(name = CommitTreeIndex.NAME)
public class CommitTreeIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The default name of the index. */
	public static final String NAME = "commit-tree";

	/** The key of the tree. */
	private static final byte[] TREE_KEY = bytes("tree");

	/** The prefix of the keys of the nodes. */
	private static final String NODE_PREFIX = "node/";

	/** The prefix of the keys of the additional data. */
	private static final String ADDITIONAL_DATA_PREFIX = "data/";

	/** Separates branch and revision in the keys of the nodes. */
	private static final char SEPARATOR = 0;

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the commit tree index of the repository with the given identifier. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + NAME;
	}

	/** Returns the UTF-8 bytes of the given string. */
	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the key prefix of all nodes of the given branch. */
	private static byte[] branchPrefix(String branchName) {
		return bytes(NODE_PREFIX + branchName + SEPARATOR);
	}

	/** Returns the key of the node with the given revision. */
	private static byte[] nodeKey(CommitTreeRevision revision) {
		return bytes(NODE_PREFIX + revision.getBranchName() + SEPARATOR + revision.getRevision());
	}

	/** Loads the tree; an empty tree if none was stored yet. */
	public CommitTree loadTree() throws StorageException {
		byte[] value = store.get(TREE_KEY);
		if (value == null) {
			return new CommitTree(this);
		}
		CommitTree tree = (CommitTree) StorageUtils.deserialize(value);
		tree.initAfterDeserialization(this);
		return tree;
	}

	/** Stores the tree (without its nodes, see {@link #setNodes(Collection)}). */
	public void storeTree(CommitTree tree) throws StorageException {
		store.put(TREE_KEY, StorageUtils.serialize(tree));
	}

	/** Returns the node of the given revision (or <code>null</code>). */
	public CommitTreeNode getNode(CommitTreeRevision revision) throws StorageException {
		byte[] value = store.get(nodeKey(revision));
		if (value == null) {
			return null;
		}
		return (CommitTreeNode) StorageUtils.deserialize(value);
	}

	/** Returns the nodes of the given revisions (<code>null</code> where there is none). */
	public List<CommitTreeNode> getNodes(List<CommitTreeRevision> revisions) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (CommitTreeRevision revision : revisions) {
			keys.add(nodeKey(revision));
		}
		List<CommitTreeNode> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			if (value == null) {
				result.add(null);
			} else {
				result.add((CommitTreeNode) StorageUtils.deserialize(value));
			}
		}
		return result;
	}

	/** Stores the given nodes. */
	public void setNodes(Collection<CommitTreeNode> nodes) throws StorageException {
		for (CommitTreeNode node : nodes) {
			store.put(nodeKey(node.getRevision()), StorageUtils.serialize(node));
		}
	}

	/** Removes the nodes of the given revisions. */
	public void deleteNodes(Collection<CommitTreeRevision> revisions) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (CommitTreeRevision revision : revisions) {
			keys.add(nodeKey(revision));
		}
		store.remove(keys);
	}

	/** Returns all nodes. */
	public List<CommitTreeNode> getAllNodes() throws StorageException {
		ResultListCallback<CommitTreeNode> callback = new ResultListCallback<>();
		store.scan(bytes(NODE_PREFIX), callback);
		return callback.getResultOrThrowException();
	}

	/** Returns all nodes of the given branch. */
	public List<CommitTreeNode> getAllNodes(String branchName) throws StorageException {
		ResultListCallback<CommitTreeNode> callback = new ResultListCallback<>();
		store.scan(branchPrefix(branchName), callback);
		return callback.getResultOrThrowException();
	}

	/** Stores additional data under the given key. */
	public void storeAdditionalData(String key, Serializable data) throws StorageException {
		store.put(bytes(ADDITIONAL_DATA_PREFIX + key), StorageUtils.serialize(data));
	}

	/** Returns the additional data stored under the given key (or <code>null</code>). */
	public Object getAdditionalData(String key) throws StorageException {
		byte[] value = store.get(bytes(ADDITIONAL_DATA_PREFIX + key));
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Removes the nodes of the tree that are newer than the rollback timestamps of their branches. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		CommitTree tree = loadTree();
		tree.performRollback(timestampByBranch);
		tree.persist();
	}
}

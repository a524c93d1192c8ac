package com.melnevo.index.testgap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds information on a single method. The information is valid starting from the given creation timestamp. The
 * last changed timestamp indicates the last time the hash of the method has changed. If there was a predecessor
 * method, its key will be recorded. Last, the info can store cross annotation keys from other projects.
 */
public class MethodInfo implements Serializable {

	/**
	 * Applies to Java serialization only. The binary format written by serializeTo is independent
	 * of this value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the method if existing. Empty for ABAP BW objects.
	 */
	private final String methodName;

	/**
	 * The creation timestamp for the method.
	 */
	private final long creationTimestamp;

	/**
	 * The timestamp when the hash of this method info last changed.
	 */
	private final long lastChangedTimestamp;

	/**
	 * Hash identifying the content of the method.
	 */
	private final String hash;

	/**
	 * Key of the predecessor. Might be null if there is no predecessor.
	 */
	private final String predecessorKey;

	/**
	 * Keys from other projects for which the same method was annotated. Might be empty.
	 */
	private final List<String> crossAnnotationKeys;

	/**
	 * The commit which last updated the information in this method info.
	 */
	private final CommitDescriptor lastInfoUpdateCommit;

	/**
	 * Commit descriptor for the predecessor commit belonging to the predecessor key. Maybe {@code null} if there is no
	 * predecessor.
	 */
	private final CommitDescriptor predecessorCommit;

	/**
	 * Creates a new method info.
	 */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
					  String predecessorKey, CommitDescriptor lastInfoUpdateCommit,
					  CommitDescriptor predecessorCommit, List<String> crossAnnotationKeys) {

		// All values, including the key list, are stored as passed, without null checks.
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.hash = hash;
		this.predecessorKey = predecessorKey;
		this.predecessorCommit = predecessorCommit;
		this.crossAnnotationKeys = crossAnnotationKeys;
	}

	/**
	 * Creates a new method info with an empty hash.
	 */
	/* package */ MethodInfo(String methodName, CommitDescriptor creationCommit) {
		this(methodName, creationCommit, "");
	}

	public MethodInfo(String methodName, CommitDescriptor creationCommit, String hash) {
		// Creation and last change both take the commit timestamp, and the commit becomes the last
		// info update. With no predecessor key, hasHadARealChangeSinceItsPredecessor returns true.
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), hash,
				/* predecessorKey */ null, creationCommit, /* predecessorCommit */ null, CollectionUtils.emptyList());
	}

	public static MethodInfo createMethodInfoForAbapBwObjects(long createdAt, long lastChangedAt) {
		// Hash and lastInfoUpdateCommit are null here. serializeTo dereferences both, and
		// getPredecessor returns null because there is no predecessor key.
		return new MethodInfo(/* methodName */ "", createdAt, lastChangedAt, /* hash */
				null, /* predecessorKey */ null, /* lastInfoUpdateCommit */ null, /* predecessorCommit */ null,
				CollectionUtils.emptyList());

	}

	/**
	 * Return the hash of the corresponding method. It may be used to detect if a method is unchanged.
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * Returns the method name.
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Returns the creation timestamp of the method.
	 */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * Returns the timestamp of the last time the hash changed.
	 */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/**
	 * Returns the predecessor key.
	 */
	public String getPredecessorKey() {
		return predecessorKey;
	}

	/**
	 * Returns the commit information, e.g. branch/timestamp of the last update to this info.
	 */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/**
	 * Returns the commit corresponding to the predecessor key; may be null.
	 */
	public CommitDescriptor getPredecessorCommit() {
		return predecessorCommit;
	}

	/**
	 * Returns the list of keys matching this method from other projects due to cross project annotations, may be
	 * empty.
	 */
	public List<String> getCrossAnnotationKeys() {
		return crossAnnotationKeys;
	}

	@Override
	public String toString() {
		return "MethodInfo [methodName=" + methodName + ", creationTimestamp=" + creationTimestamp
				+ ", lastChangedTimestamp=" + lastChangedTimestamp + ", predecessorKey=" + predecessorKey + ", hash="
				+ hash + ", lastInfoUpdateCommit=" + lastInfoUpdateCommit + ", predecessorCommit=" + predecessorCommit
				+ ", crossAnnotationKeys=" + crossAnnotationKeys + "]";
	}

	@Override
	public int hashCode() {
		// Covers the same eight fields as equals. Keep the two in sync.
		return Objects.hash(methodName, creationTimestamp, lastChangedTimestamp, predecessorKey, hash,
				lastInfoUpdateCommit, predecessorCommit, crossAnnotationKeys);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// The exact class check means a MethodInfo never equals an AssociatedMethodInfo. Two
		// AssociatedMethodInfos with equal MethodInfo fields are equal even if their path or
		// region differs.
		if (getClass() != other.getClass()) {
			return false;
		}

		MethodInfo otherInfo = (MethodInfo) other;
		return Objects.equals(methodName, otherInfo.methodName) && Objects.equals(creationTimestamp,
				otherInfo.creationTimestamp) && Objects.equals(lastChangedTimestamp, otherInfo.lastChangedTimestamp)
				&& Objects.equals(predecessorKey, otherInfo.predecessorKey) && Objects.equals(hash, otherInfo.hash)
				&& Objects.equals(lastInfoUpdateCommit, otherInfo.lastInfoUpdateCommit) && Objects.equals(
				predecessorCommit, otherInfo.predecessorCommit) && Objects.equals(crossAnnotationKeys,
				otherInfo.crossAnnotationKeys);
	}

	/**
	 * Writes this method info to the provided output stream.
	 */
	/* package */ void serializeTo(DataOutputStream dataStream) throws IOException {
		// The write order defines the stored format. deserializeFrom reads in exactly this order,
		// and changing either side breaks existing data.
		dataStream.writeLong(creationTimestamp);
		dataStream.writeLong(lastChangedTimestamp);

		// A missing predecessor commit is written as an empty branch with timestamp -1. The reader
		// only checks for the empty branch, so a commit with an empty branch name reads back as
		// null.
		String predecessorCommitBranchName = "";
		long predecessorCommitTimestamp = -1;
		if (predecessorCommit != null) {
			predecessorCommitBranchName = predecessorCommit.getBranchName();
			predecessorCommitTimestamp = predecessorCommit.getTimestamp();
		}
		dataStream.writeUTF(predecessorCommitBranchName);
		dataStream.writeLong(predecessorCommitTimestamp);

		// Requires a non-null last info update commit, as do the hash and method name below.
		// writeUTF rejects strings longer than 65535 encoded bytes.
		dataStream.writeUTF(lastInfoUpdateCommit.getBranchName());
		dataStream.writeLong(lastInfoUpdateCommit.getTimestamp());

		dataStream.writeUTF(hash);
		dataStream.writeUTF(methodName);

		// A missing predecessor key is stored as empty string.
		dataStream.writeUTF(StringUtils.emptyIfNull(predecessorKey));

		// The count prefix tells the reader how many keys follow.
		dataStream.writeInt(crossAnnotationKeys.size());
		for (String crossAnnotationKey : crossAnnotationKeys) {
			dataStream.writeUTF(crossAnnotationKey);
		}
	}

	/**
	 * Reads a method info from the provided data stream.
	 */
	/* package */
	static MethodInfo deserializeFrom(DataInputStream dataStream) throws IOException {
		long creationTimestamp = dataStream.readLong();
		long lastChangedTimestamp = dataStream.readLong();

		String predecessorCommitBranchName = dataStream.readUTF();
		long predecessorCommitTimestamp = dataStream.readLong();
		CommitDescriptor predecessorCommit = null;
		if (!StringUtils.isEmpty(predecessorCommitBranchName)) {
			predecessorCommit = new CommitDescriptor(predecessorCommitBranchName, predecessorCommitTimestamp);
		}

		String lastInfoUpdateBranchName = dataStream.readUTF();
		long lastInfoUpdateTimestamp = dataStream.readLong();
		CommitDescriptor lastInfoUpdateCommit = new CommitDescriptor(lastInfoUpdateBranchName, lastInfoUpdateTimestamp);

		String hash = dataStream.readUTF();
		String methodName = dataStream.readUTF();
		// An empty key reads back as null, so an empty predecessor key does not round-trip.
		String predecessorKey = dataStream.readUTF();
		if (predecessorKey.isEmpty()) {
			predecessorKey = null;
		}

		int crossAnnotationKeysCount = dataStream.readInt();
		// Deserialized key lists are mutable ArrayLists. Lists from the convenience constructors
		// may not be.
		List<String> crossAnnotationKeys = new ArrayList<>();
		for (int i = 0; i < crossAnnotationKeysCount; ++i) {
			crossAnnotationKeys.add(dataStream.readUTF());
		}

		return new MethodInfo(methodName, creationTimestamp, lastChangedTimestamp, hash, predecessorKey,
				lastInfoUpdateCommit, predecessorCommit, crossAnnotationKeys);
	}

	/**
	 * Return the corresponding predecessor information based on predecessor commit and predecessor key.
	 *
	 * @return {@code null} iff the predecessorKey is {@code null}
	 */
	public AssociatedMethodInfo getPredecessor(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		if (predecessorKey == null) {
			return null;
		}
		// Reads the index as of the predecessor commit, so a set predecessor key requires a
		// non-null predecessor commit.
		MethodInfoIndex methodInfoIndex = projectStorageSystem.openIndex("tga-method-info",
				MethodInfoIndex.class, HistoryAccessOption.readTimestamp(predecessorCommit.getBranchName(),
						predecessorCommit.getTimestamp()));
		String uniformPath = MethodInfoIndex.getUniformPath(predecessorKey);
		OffsetBasedRegion region = MethodInfoIndex.getRegion(predecessorKey);
		MethodInfo methodInfo = methodInfoIndex.getMethodInfo(uniformPath, region);
		return new AssociatedMethodInfo(uniformPath, region, methodInfo);
	}

	/**
	 * Returns the predecessor commit and key if the predecessor lies on the given branch, else {@code null}.
	 */
	public Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		if (predecessorKey == null || predecessorCommit == null || !predecessorCommit.getBranchName().equals(branchName)) {
			return null;
		}
		return new Pair<>(predecessorCommit, predecessorKey);
	}

	/**
	 * Returns the predecessor commit with the predecessor's key (one pair), or an empty list if the
	 * method has no predecessor.
	 */
	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		PairList<CommitDescriptor, String> result = new PairList<>();
		if (predecessorCommit != null) {
			result.add(predecessorCommit, predecessorKey);
		}
		return result;
	}

	/** Returns the keys of the predecessors of this method: its predecessor key, if it has one. */
	public List<String> extractPredecessorKeys() {
		if (predecessorKey == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(predecessorKey);
	}

	/** Returns the predecessor commits of this method: its predecessor commit, if it has one. */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return getPredecessorCommitsWithKeys().extractFirstList();
	}

	/** Returns the first predecessor commit of this method, if it has one. */
	public Optional<CommitDescriptor> extractFirstPredecessorCommit() {
		return Optional.ofNullable(predecessorCommit);
	}

	/** Returns the predecessors of this method: its predecessor, if it has one. */
	public List<AssociatedMethodInfo> calculatePredecessors(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		AssociatedMethodInfo predecessor = getPredecessor(projectStorageSystem);
		if (predecessor == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(predecessor);
	}

	/**
	 * Returns whether the commit stands for no predecessor: a new method gets a predecessor commit at timestamp 0
	 * (CodeChangeIndexSynchronizer).
	 */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		return commit.getTimestamp() == 0;
	}

	/**
	 * Returns whether this method has had a real change since its predecessor.
	 */
	public boolean hasHadARealChangeSinceItsPredecessor() {
		// The hash changed in the last info update exactly when both timestamps match. For
		// example, an update at 200 with the last change at 200 gives true, while a last change at
		// 150 gives false.
		if (predecessorKey == null) {
			// no predecessor exists => this is a real change since its
			// predecessor does not exist
			return true;
		}
		// A real change happened if the hash changed with the last info update
		return this.lastChangedTimestamp == getLastInfoUpdateCommit().getTimestamp();

	}

}

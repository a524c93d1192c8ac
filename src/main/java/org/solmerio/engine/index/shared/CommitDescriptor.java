package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Describes a commit in a repository by the name of its branch and its timestamp. The timestamp
 * {@link Long#MAX_VALUE} denotes the head (latest) commit of a branch. A descriptor without a
 * branch (unbranched) refers to a point in time only.
 */
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The value used for the timestamp of head commits in the service call format. */
	public static final String HEAD_NAME = "HEAD";

	/** Separates branch name and timestamp in the string representation. */
	private static final char BRANCH_TIMESTAMP_SEPARATOR = ':';

	/**
	 * Compares commits by their timestamp, then by branch name (the natural order), so commits of
	 * two branches at the same time stay apart; <code>null</code> (no commit) comes first.
	 */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.nullsFirst(Comparator.naturalOrder());

	/** The name of the branch, <code>null</code> for unbranched descriptors. */
	private final String branchName;

	/** The timestamp of the commit. */
	private final long timestamp;

	/** Constructor. */
	public CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns a descriptor for the latest commit on the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, Long.MAX_VALUE);
	}

	/** Returns a descriptor without branch for the given timestamp. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(null, timestamp);
	}

	/** Returns the branch name (<code>null</code> for unbranched descriptors). */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this descriptor refers to the latest commit of its branch. */
	public boolean isHeadCommit() {
		return timestamp == Long.MAX_VALUE;
	}

	/** Returns a descriptor on the same branch with the timestamp increased by one. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp + 1);
	}

	/** Returns a descriptor on the same branch with the timestamp decreased by one. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/**
	 * Returns the format used for the commit parameter of services: <code>branch:timestamp</code>,
	 * <code>branch:HEAD</code> for head commits, and only the timestamp (or HEAD) without branch.
	 */
	public String toServiceCallFormat() {
		String time = timestampToString(timestamp);
		if (branchName == null) {
			return time;
		}
		return branchName + BRANCH_TIMESTAMP_SEPARATOR + time;
	}

	/** Returns the timestamp as string, HEAD for {@link Long#MAX_VALUE}. */
	private static String timestampToString(long timestamp) {
		if (timestamp == Long.MAX_VALUE) {
			return HEAD_NAME;
		}
		return Long.toString(timestamp);
	}

	/**
	 * Parses the representation returned by {@link #toString()} and
	 * {@link #toServiceCallFormat()}. The branch name may itself contain the separator, so the
	 * string is split at its last occurrence.
	 */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		int index = representation.lastIndexOf(BRANCH_TIMESTAMP_SEPARATOR);
		String branch = null;
		String time = representation;
		if (index >= 0) {
			branch = representation.substring(0, index);
			time = representation.substring(index + 1);
		}
		long timestamp;
		if (HEAD_NAME.equalsIgnoreCase(time)) {
			timestamp = Long.MAX_VALUE;
		} else {
			timestamp = Long.parseLong(time.trim());
		}
		return new CommitDescriptor(branch, timestamp);
	}

	/**
	 * Returns a key that sorts by branch first, then by timestamp: the branch name's bytes, a zero
	 * byte, and the timestamp as 8 bytes (big endian).
	 */
	public byte[] toBranchTimestampKey() {
		byte[] branch = branchBytes();
		return ByteBuffer.allocate(branch.length + 1 + Long.BYTES).put(branch).put((byte) 0).putLong(timestamp)
				.array();
	}

	/** Inverse of {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		int branchLength = key.length - Long.BYTES - 1;
		long timestamp = ByteBuffer.wrap(key, branchLength + 1, Long.BYTES).getLong();
		return new CommitDescriptor(branchFromBytes(Arrays.copyOfRange(key, 0, branchLength)), timestamp);
	}

	/**
	 * Returns a key that sorts by timestamp first: the timestamp as 8 bytes (big endian) followed by
	 * the branch name's bytes. Unbranched descriptors give the plain 8 timestamp bytes.
	 */
	public byte[] toTimestampBranchKey() {
		byte[] branch = branchBytes();
		return ByteBuffer.allocate(Long.BYTES + branch.length).putLong(timestamp).put(branch).array();
	}

	/** Inverse of {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		long timestamp = ByteBuffer.wrap(key, 0, Long.BYTES).getLong();
		return new CommitDescriptor(branchFromBytes(Arrays.copyOfRange(key, Long.BYTES, key.length)), timestamp);
	}

	/** Returns the UTF-8 bytes of the branch name (empty for unbranched descriptors). */
	private byte[] branchBytes() {
		if (branchName == null) {
			return new byte[0];
		}
		return branchName.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the branch name for the given bytes, <code>null</code> for no bytes. */
	private static String branchFromBytes(byte[] bytes) {
		if (bytes.length == 0) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns this descriptor as a JSON object with the fields branchName and timestamp. */
	public String toJson() {
		JsonObject object = new JsonObject();
		object.addProperty("branchName", branchName);
		object.addProperty("timestamp", timestamp);
		return object.toString();
	}

	/** Inverse of {@link #toJson()}. */
	public static CommitDescriptor fromJson(String json) {
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		String branch = null;
		if (object.has("branchName") && !object.get("branchName").isJsonNull()) {
			branch = object.get("branchName").getAsString();
		}
		return new CommitDescriptor(branch, object.get("timestamp").getAsLong());
	}

	/** Orders by timestamp, then by branch name (unbranched first). */
	@Override
	public int compareTo(CommitDescriptor other) {
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(branchName, other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitDescriptor)) {
			return false;
		}
		CommitDescriptor other = (CommitDescriptor) obj;
		return timestamp == other.timestamp && Objects.equals(branchName, other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the representation read by {@link #fromStringRepresentation(String)}. */
	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}

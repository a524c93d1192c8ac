package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index that maps Melnevo commits to sessions. */
@AIndex(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-analysis-session";

	/** Key under which the list of all session IDs is stored. */
	private static final String ALL_SESSIONS_KEY = "##all-sessions##";

	/**
	 * Creates the index in the given store.
	 */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the session ID for a given commit.
	 */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		return StringUtils.bytesToString(store.get(commitKey(commit)));
	}

	/**
	 * Creates a new session for a given commit. This sets most of the fields in
	 * the {@link ExternalAnalysisSessionInfo}.
	 */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String username,
			String message, String partition, boolean moveToLastCommit) throws StorageException {
		// The class-level lock covers every instance. The uniqueness check, ID generation and
		// writes must happen as one step, or two concurrent calls for the same commit could both
		// pass the check.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ensureSessionIsUnique(commit);

			String sessionId;
			// IDs are regenerated until nothing is stored under them, so an existing session's
			// info is never overwritten.
			do {
				sessionId = generateSessionId();
			} while (store.getWithString(sessionId) != null);

			ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(sessionId, commit, username,
					message, partition, moveToLastCommit);
			store.put(commitKey(commit), StringUtils.stringToBytes(sessionId));
			setSessionInfo(sessionId, sessionInfo);
			return sessionInfo;
		}
	}

	private static String generateSessionId() {
		// The result is "S" plus a 36-character UUID, 37 characters in total.
		return "S" + UUID.randomUUID().toString();
	}

	/**
	 * Returns the session info for a session ID.
	 */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return Optional.ofNullable((ExternalAnalysisSessionInfo) StorageUtils.deserialize(store.getWithString(sessionId)));
	}

	/**
	 * Stores the session info for a session. This results in a
	 * read-modify-write cycle.
	 */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Session info is stored under the bare ID, and import infos under "ID/path". The
			// prefix scan in deleteSession therefore finds both.
			store.putWithString(sessionId, StorageUtils.serialize(sessionInfo));
			// A set is used so that saving the same session repeatedly does not add its ID twice.
			Set<String> newSessionIds = new HashSet<>(getAllSessionIds());
			newSessionIds.add(sessionId);
			setSessionIds(newSessionIds);
		}
	}

	/**
	 * Deletes a session given its session ID. This results in a scan of all
	 * keys starting with the session ID.
	 */
	public void deleteSession(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);

			store.scanKeys(StringUtils.stringToBytes(sessionId), callback);
			// The commit key does not start with the session ID, so it is not removed here;
			// deleteCommit covers it.
			store.remove(keys);

			Set<String> newSessionIds = new HashSet<>(getAllSessionIds());
			newSessionIds.remove(sessionId);
			setSessionIds(newSessionIds);
		}
	}

	private void setSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// The whole ID list is rewritten on every change, as a list that deserializeStringList
			// can read back.
			store.putWithString(ALL_SESSIONS_KEY, StorageUtils.serialize(new ArrayList<>(sessionIds)));
		}
	}

	/**
	 * Deletes a commit. This must only be called when the entire session of the
	 * commit is removed as well.
	 */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.remove(commitKey(commit));
		}
	}

	/**
	 * Inserts a collection of incoming data points for a given session. Stores
	 * the infos grouped by uniform path.
	 */
	public void insertImportInfos(String sessionId, ExternalAnalysisImportInfos infos) throws StorageException {
		// Each uniform path gets exactly one key. A later insert for the same path in this session
		// replaces that key's value instead of appending to it.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.getInfos().stream()
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath.entrySet()) {
			// Example: session "S1" and path "src/A.java" give the key "S1/src/A.java".
			keysValues.add(makeInfoKey(sessionId, entry.getKey()),
					StorageUtils.serialize(new ExternalAnalysisImportInfos(entry.getValue())));
		}

		// Serialization happens outside the lock; only the store write is synchronized.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithStrings(keysValues);
		}
	}

	private static String makeInfoKey(String sessionId, String uniformPath) {
		return sessionId + "/" + uniformPath;
	}

	/**
	 * Returns the uniform paths for which a session contains some data.
	 */
	public List<String> getUniformPathsInSession(String sessionId) throws StorageException {
		// The trailing slash keeps the session info key, the bare ID, out of the results.
		String prefix = sessionId + "/";
		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		}

		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : keys) {
			// Example: "S1/src/A.java" becomes "src/A.java".
			uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}
		return uniformPaths;
	}

	/**
	 * Returns the import infos for a given session and list of uniform paths.
	 * This results in a separate roundtrip to the storage for each uniform
	 * path.
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(String sessionId, List<String> uniformPaths)
			throws StorageException {
		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (String uniformPath : uniformPaths) {
				// Every requested path gets an entry in the map, including paths with no stored
				// data.
				infosByPath.put(uniformPath, (ExternalAnalysisImportInfos) StorageUtils
						.deserialize(store.getWithString(makeInfoKey(sessionId, uniformPath))));
			}
		}
		return infosByPath;
	}

	/**
	 * Returns a list of all commits. This results in a scan of all keys of the
	 * index.
	 */
	public List<CommitDescriptor> getAllCommits() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Only the commit keys start with a zero byte; session, import info and session list keys are text.
			List<byte[]> allCommitKeys = new ArrayList<>();
			store.scanKeys(new byte[] { COMMIT_KEY_PREFIX }, new KeyCollectingCallback(allCommitKeys));
			return CollectionUtils.map(allCommitKeys, SessionBasedIndexBase::commitFromKey);
		}
	}

	/**
	 * Returns a list of all session IDs without scanning all keys like
	 * {@link #getAllCommits()} does.
	 */
	public List<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// An index that has no stored ID list yields an empty list rather than null.
			return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_SESSIONS_KEY)));
		}
	}
}

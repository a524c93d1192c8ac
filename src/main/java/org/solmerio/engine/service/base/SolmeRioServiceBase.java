package org.solmerio.engine.service.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of services. Gives access to the request context (user,
 * permissions, storage) and (de)serializes objects exchanged with the client:
 * XML if the client asks for it (the Java service clients), JSON else.
 */
public abstract class SolmeRioServiceBase implements ISolmeRioService {

	/** Result of a service call that succeeded without further data. */
	public static final HttpResult SUCCESS = new HttpResult(EMimeType.PLAIN, "success");

	/** Result of a service call that failed without further data. */
	public static final HttpResult FAILURE = new HttpResult(EMimeType.PLAIN, "failure");

	/** The separator between branch and timestamp in a commit parameter. */
	private static final String COMMIT_SEPARATOR = ":";

	/** The timestamp string denoting the latest commit on a branch. */
	private static final String HEAD_TIMESTAMP = "HEAD";

	/** The name of the commit parameter read by {@link #determineHistoryOption(HttpQuery)}. */
	private static final String COMMIT_PARAMETER = "t";

	/** The context of the current request. */
	protected ISolmeRioServiceInfo info;

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		info = serviceInfo;
	}

	/** Returns the context of the current request. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		return info;
	}

	/** Returns the permissions of the current user. */
	protected ServicePermissions getPermissions() {
		return info.getPermissions();
	}

	/** Returns the logger of the current request. */
	protected ILogger getLogger() {
		return info.getLogger();
	}

	/** Returns the current user. */
	protected User getUser() {
		return info.getUser();
	}

	/** Returns the global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return info.getGlobalStorageSystem();
	}

	/** Returns the storage system of the current project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem() {
		return info.getProjectStorageSystem();
	}

	/** Returns the storage system of the given project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(info.getRootStorageSystemProvider(), project);
	}

	/** Opens a global index. */
	protected <T extends IStorageIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass, historyAccessOption);
	}

	/** Opens a global index under the given name. */
	protected <T extends IStorageIndex> T openIndexGlobal(String indexName, Class<T> indexClass,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getGlobalStorageSystem().openIndex(indexName, indexClass, historyAccessOption);
	}

	/** Opens an index of the current project. */
	protected <T extends IStorageIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens an index of the current project under the given name. */
	protected <T extends IStorageIndex> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Opens an index of the current project under the given name. */
	protected <T extends IStorageIndex> T openIndexInProject(String indexName, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openIndex(indexName, indexClass, historyAccessOption);
	}

	/** Opens the raw store of an index of the current project. */
	protected IStore openStoreInProject(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		return getProjectStorageSystem().openStoreChecked(storeName, indexClass, getProjectStorageSystem(), true,
				null);
	}

	/** Opens the raw store of a global index. */
	protected IStore openStoreGlobal(String storeName, Class<? extends IStorageIndex> indexClass) throws StorageException {
		return getGlobalStorageSystem().openStoreChecked(storeName, indexClass, getGlobalStorageSystem(), true,
				null);
	}

	/** Returns whether the current project has an index of the given name. */
	protected boolean projectIndexExists(String indexName) {
		return getProjectStorageSystem().hasIndex(indexName);
	}

	/** Opens the commit descriptor index of the current project. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the ids of the projects the current user may view. */
	protected List<String> getVisibleProjectIds() throws StorageException {
		return getPermissions().getVisibleProjectsIds();
	}

	/** Returns the default branch of the current project. */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/** Returns the default branch of the project of the given storage system. */
	public static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openIndex(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Reads the history access option from the commit parameter {@value #COMMIT_PARAMETER}
	 * (head of the default branch if absent).
	 */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query) throws StorageException,
			BadRequestException {
		return IndexUtils.createReadHistoryAccessOption(parseCommit(query.getStringParameter(COMMIT_PARAMETER)));
	}

	/**
	 * Parses a commit given as {@code branch:timestamp}, {@code timestamp} or
	 * with {@code HEAD} as timestamp; a missing branch is the project's default
	 * branch, a missing commit the head of the default branch.
	 */
	protected CommitDescriptor parseCommit(String commitString) throws StorageException, BadRequestException {
		return parseCommit(commitString, this::openCommitDescriptorIndex);
	}

	/** Parses the given commits, see {@link #parseCommit(String)}. */
	protected List<CommitDescriptor> parseCommits(List<String> commitStrings)
			throws StorageException, BadRequestException {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (String commitString : commitStrings) {
			commits.add(parseCommit(commitString));
		}
		return commits;
	}

	/**
	 * Parses a commit, see {@link #parseCommit(String)}; the default branch is
	 * read from the index that the given factory opens.
	 */
	public static CommitDescriptor parseCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory)
			throws StorageException, BadRequestException {
		if (StringUtils.isEmpty(commitString) || !commitString.contains(COMMIT_SEPARATOR)) {
			String branch = commitIndexFactory.create().getDefaultBranchName();
			if (StringUtils.isEmpty(commitString)) {
				return CommitDescriptor.latestOnBranch(branch);
			}
			return parseCommit(commitString, branch, System.currentTimeMillis());
		}
		return parseCommit(commitString, null, System.currentTimeMillis());
	}

	/**
	 * Parses a commit, see {@link #parseCommit(String, String, long)}; only
	 * where neither the commit string nor the default names a branch, the
	 * default branch is read from the index that the given factory opens.
	 */
	public static CommitDescriptor parseCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory, String defaultBranch,
			long defaultTimestamp) throws StorageException, BadRequestException {
		if (defaultBranch == null && (StringUtils.isEmpty(commitString) || !commitString.contains(COMMIT_SEPARATOR))) {
			defaultBranch = commitIndexFactory.create().getDefaultBranchName();
		}
		return parseCommit(commitString, defaultBranch, defaultTimestamp);
	}

	/**
	 * Parses a commit, see {@link #parseCommit(String)}, using the given branch
	 * and timestamp where the commit string has none.
	 */
	public static CommitDescriptor parseCommit(String commitString, String defaultBranch, long defaultTimestamp)
			throws BadRequestException {
		if (StringUtils.isEmpty(commitString)) {
			return new CommitDescriptor(defaultBranch, defaultTimestamp);
		}
		String branch = defaultBranch;
		String timestamp = commitString;
		int separatorIndex = commitString.lastIndexOf(COMMIT_SEPARATOR);
		if (separatorIndex >= 0) {
			branch = commitString.substring(0, separatorIndex);
			timestamp = commitString.substring(separatorIndex + 1);
		}
		if (HEAD_TIMESTAMP.equals(timestamp)) {
			return CommitDescriptor.latestOnBranch(branch);
		}
		try {
			return new CommitDescriptor(branch, Long.parseLong(timestamp));
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid commit: " + commitString, e);
		}
	}

	/** Parses the request content as an object of the given class (XML or JSON). */
	protected <T> T parseObjectFromHttp(HttpQuery query, Class<T> objectClass) throws BadRequestException {
		String content = query.getContent();
		if (StringUtils.isEmpty(content)) {
			return null;
		}
		try {
			if (query.getContentType() == EMimeType.XML) {
				return XmlSerializationUtils.deserializeFromXML(content, objectClass);
			}
			return JsonUtils.deserializeFromJson(content, objectClass);
		} catch (SolmeRioException | IOException | RuntimeException e) {
			throw new BadRequestException("Could not parse the request content as " + objectClass.getSimpleName()
					+ ": " + e.getMessage(), e);
		}
	}

	/** Like {@link #parseObjectFromHttp(HttpQuery, Class)}, but fails if there is no object. */
	protected <T> T parseObjectFromHttpWithNullCheck(HttpQuery query, Class<T> objectClass)
			throws BadRequestException {
		T object = parseObjectFromHttp(query, objectClass);
		if (object == null) {
			throw new BadRequestException("Missing request content of type " + objectClass.getSimpleName());
		}
		return object;
	}

	/**
	 * Serializes the object to XML if the client accepts XML but not JSON,
	 * else to JSON. A result that is already an {@link HttpResult} is answered as it is.
	 */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		if (object instanceof HttpResult) {
			return (HttpResult) object;
		}
		List<EMimeType> acceptedTypes = query.getAcceptedTypes();
		if (acceptedTypes.contains(EMimeType.XML) && !acceptedTypes.contains(EMimeType.JSON)) {
			return new HttpResult(EMimeType.XML, XmlSerializationUtils.serializeToXML(object));
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
	}

	/** Creates a plain text result. */
	protected HttpResult createTextResult(String text) {
		return new HttpResult(EMimeType.PLAIN, text);
	}

	/**
	 * Redirects to the given location if the request comes from a browser
	 * (it accepts HTML), else answers {@link #SUCCESS}.
	 */
	protected HttpResult redirectIfInteractive(HttpQuery query, String relativeLocation) {
		if (query.getAcceptedTypes().contains(EMimeType.HTML)) {
			return HttpResult.createRedirect(relativeLocation, info);
		}
		return SUCCESS;
	}
}

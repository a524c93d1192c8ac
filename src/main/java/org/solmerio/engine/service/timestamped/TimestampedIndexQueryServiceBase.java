package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.base.ITimestampFilter;
import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.base.TimestampedIndexUtils;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Internal base class for a service implementation. This service needs a timestamped index to retrieve its entries from.<br>
 * <br>
 * The result of get queries is sorted by the timestamps of the entries. We explicitly use {@link List} so the results can be
 * traversed in order.
 * 
 * @param <T> Is the entry class for the result list of get queries.
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of entries between two given timestamps, or before or after a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted by timestamp", description = "After the slash two or three parameters are given, separated by slashes. "
		+ "The first is the number of entries to return. The returned entries might be fewer, if not enough entries are available. "
		+ "The second parameter is the query type, which is one of 'between', 'newer', 'older', 'newest', 'oldest', 'list'. "
		+ "The third parameter is a timestamp, which is only required for 'newer' and 'older' queries.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = TimestampedIndexQueryServiceBase.START_PARAMETER, description = "Timestamp for the first entry in the result list. Default is the newest entry.", required = false),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = TimestampedIndexQueryServiceBase.END_PARAMETER, description = "Timestamp for the last entry in the result list. Default is the oldest entry.", required = false),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = TimestampedIndexQueryServiceBase.TIMESTAMP_LIST_PARAMETER, description = "List of requested timestamps.", required = false) })
public abstract class TimestampedIndexQueryServiceBase<T extends TimestampedObjectBase>
		extends SolmeRioServiceBase {

	/**
	 * Parameter of the timestamp to start from when the query expects two
	 * timestamps: {@value}.
	 * 
	 * So all entries between this point in time and the parameter of
	 * {@link #END_PARAMETER} are included in the request.
	 */
	public static final String START_PARAMETER = "from";

	/**
	 * Parameter of the timestamp to end at when the query expects two
	 * timestamps: {@value}.
	 * 
	 * So all entries between this point in time and the parameter of
	 * {@link #START_PARAMETER} are included in the request.
	 */
	public static final String END_PARAMETER = "to";

	/**
	 * Parameter key for list of timestamps whose entries are to be retrieved: {@value}.
	 */
	public static final String TIMESTAMP_LIST_PARAMETER = "list";

	/**
	 * {@inheritDoc} query.getTarget() must be followed by two parameters: A
	 * number and one of the specified query keys, exactly in that order. In
	 * case of an invalid number or query key, {@link ServiceNotFoundException}
	 * is returned.
	 * <p>
	 * Depending on the query type one of the parameters passed via
	 * {@link #START_PARAMETER} or {@link #END_PARAMETER} is used to determine
	 * the query endpoints.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		if (query.getMethod() == EHttpMethod.GET) {
			checkPreconditionsAndPermissions(query);

			List<? extends T> entries = processGetQuery(query);
			return serializeObjectToHttp(entries, query);
		}

		throw new ServiceNotFoundException("Service does not support method " + query.getMethod());
	}

	/** Utility method to split the requested query */
	private static String[] splitQueryTargetBySlash(String queryTarget)
			throws ServiceNotFoundException {
		String targetWithoutPrefix = StringUtils.stripPrefix(queryTarget, "/");
		String[] parts =  targetWithoutPrefix.split("/");

		if (parts.length < 2) {
			throw new ServiceNotFoundException("Invalid query: " + queryTarget);
		}
		return parts;
	}

	/**
	 * Provides query type enum constants for given query target strings,
	 * possibly throwing a {@link ServiceNotFoundException} if the target string
	 * does not represent a {@link EQueryType}.
	 */
	protected static EQueryType getQueryTypeEnum(String queryType,
			String queryTarget) throws ServiceNotFoundException {
		EQueryType type = EnumUtils.valueOfIgnoreCase(EQueryType.class,
				queryType);
		if (type == null){
			throw new ServiceNotFoundException("Invalid query type: " + queryTarget);
		}
		return type;
	}

	/**
	 * Process a GET request by performing the corresponding query and
	 * transforming the result into a list of entries.
	 */
	protected List<? extends T> processGetQuery(HttpQuery query)
			throws ServiceException, StorageException {

		String queryTarget = query.getTarget();
		String[] parts = splitQueryTargetBySlash(queryTarget);

		int numResults = Integer.parseInt(parts[0]);
		EQueryType queryType = getQueryTypeEnum(parts[1], queryTarget);
		ITimestampedIndex<? extends T> index = getIndex();

		try {
			return performQuery(queryType, query, index, numResults, parts);
		} catch (BadRequestException e) {
			throw new ServiceNotFoundException("Invalid number format in query: " + queryTarget, e);
		}
	}

	/** Perform the actual query. */
	private List<? extends T> performQuery(EQueryType queryType,
			HttpQuery query, ITimestampedIndex<? extends T> index,
			int numResults, String[] parts) throws ServiceException,
			StorageException {

		long newest = index.getNewestTimestamp() + 1;
		long oldest = index.getOldestTimestamp() - 1;

		switch (queryType) {
		case NEWER:
			return performTimeRangeQuery(index, numResults,
					getTimestampFromTarget(parts), newest);
		case OLDER:
			return CollectionUtils
					.reverse(performTimeRangeQuery(index, numResults,
							getTimestampFromTarget(parts), oldest));

		case OLDEST:
			return performTimeRangeQuery(index, numResults, oldest, newest);
		case NEWEST:
			return CollectionUtils.reverse(performTimeRangeQuery(index,
					numResults, newest, oldest));
		
		case BETWEEN:
			return performTimeRangeQuery(index, numResults, query
					.getLongParameter(START_PARAMETER, newest), query
					.getLongParameter(END_PARAMETER, oldest));
		case LIST:
			return performListQuery(query, index);
		default:
			throw new AssertionError("Unexpected query type: " + queryType);
		}

	}

	/** Utility to get the timestamp from the query */
	@SuppressWarnings("boxing")
	private static Long getTimestampFromTarget(String[] parts)
			throws ServiceException {
		if (parts.length < 3) {
			throw new ServiceNotFoundException("Missing timestamp in query");
		}
		try {
			return Long.valueOf(parts[2]);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value: ", e);
		}
	}

	/**
	 * Perform list query on available index, by collecting all requested
	 * timestamps from the respective query parameter. If the list is empty,
	 * or numbers are incorrectly formatted, an exception is thrown.
	 */
	@SuppressWarnings("boxing")
	private List<? extends T> performListQuery(HttpQuery query,
			ITimestampedIndex<? extends T> index)
			throws ServiceNotFoundException, StorageException,
			BadRequestException {
		List<Long> timestamps = new ArrayList<>();
		List<String> timestampsSeperated = query.getStringListParameter("list");
		if (timestampsSeperated != null) {
			try {
				timestamps = timestampsSeperated.stream()
						.map(Long::valueOf).collect(Collectors.toList());
			} catch (NumberFormatException e) {
				throw new BadRequestException("Invalid long parameter value: ",
						e);
			}
		}
		if (timestamps.isEmpty()) {
			throw new ServiceNotFoundException("Missing timestamps in query");
		}
		return index.getEntries(timestamps);
	}

	/**
	 * Utility method to use {@link TimestampedIndexUtils} to perform queries
	 * with 2 timestamps.
	 */
	private List<? extends T> performTimeRangeQuery(
			ITimestampedIndex<? extends T> index, int numResults,
			long startTimestamp, long endTimestamp) throws StorageException {

		return TimestampedIndexUtils.obtainEntriesBetween(numResults,
				startTimestamp, endTimestamp, index, createFilter());
	}

	/**
	 * Called for service requests to check for permissions or other
	 * preconditions to be met.
	 * <p>
	 * The implementation of this method must either throw a SolmeRioException or
	 * return normally in which case method processing is continued.
	 * 
	 * @throws ServiceException
	 *             In case of any problem (e.g. missing permissions).
	 * @throws StorageException
	 *             In case the service preconditions could not be checked
	 *             because of a problem with the storage system.
	 */
	protected abstract void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Get the index used by this service.
	 * 
	 * @throws StorageException
	 *             In case of any problems with the storage system.
	 */
	protected abstract ITimestampedIndex<? extends T> getIndex()
			throws StorageException;

	/**
	 * Possible requests variants. All of these take a numeric query target
	 * which is the number of results to query at maximum. Some take additional
	 * timestamp parameters. Parameters are seperated by slashes. Instead of
	 * enumeration constants, strings "lowercase-name" are expected in queries.
	 */
	public enum EQueryType {
		/** newer than given timestamp */
		NEWER,
		/** older than timestamp */
		OLDER,
		/** newest entries */
		NEWEST,
		/** oldest entries */
		OLDEST,
		/** between timestamps given as HTTP parameters */
		BETWEEN,
		/** list of timestamps given as HTTP parameters */
		LIST
	}
	
	/**
	 * Creates a filter for the query. Default implementation returns a filter that
	 * does nothing (but a cast). Used in {@link #performTimeRangeQuery}.
	 */
	@SuppressWarnings("unchecked")
	protected ITimestampFilter<T> createFilter() throws StorageException {
		return new ITimestampFilter<T>() {
			@Override
			public List<? extends T> filter(List<? extends T> entries) {
				return new ArrayList<>(entries);
			}
		};
	}
}

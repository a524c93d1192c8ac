package org.solmerio.engine.service.base;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class of project services whose results depend only on the query and
 * the analysis state: the content hash covers the service, the query and the
 * analysis state of the queried branch, so a client may reuse a result until
 * the analysis progresses. It must ask again each time (answered "not
 * modified" while the hash holds) for the head, and for any commit until the
 * branch is in live analysis.
 */
public abstract class AnalysisAwareQueryBasedCachingService extends SolmeRioServiceBase implements ICacheableService {

	/** The analysis state of the queried branch, read by {@link #generateContentHash(HttpQuery)}. */
	private AnalysisState analysisState;

	/** The commit the query asks for, read by {@link #generateContentHash(HttpQuery)}. */
	private CommitDescriptor endCommit;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns null (no caching) if the queried commits can't be determined.
	 */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		CommitDescriptor baselineCommit;
		try {
			endCommit = getEndCommit(query);
			baselineCommit = getBaselineCommit(query);
		} catch (ServiceException e) {
			return null;
		}
		if (endCommit != null) {
			analysisState = openProjectIndex(BranchAnalysisStateIndex.class, null)
					.getAnalysisState(endCommit.getBranchName());
		}

		Map<String, String> parameters = new TreeMap<>();
		query.getParameters().forEach((name, values) -> parameters.put(name, Arrays.toString(values)));
		return Digester.createMD5Digest(getClass().getName() + "\n" + info.getProjectName() + "\n"
				+ query.getMethod() + " " + query.getTarget() + "\n" + parameters + "\n" + baselineCommit + "\n"
				+ endCommit + "\n" + (analysisState == null ? null
						: analysisState.getState() + " " + analysisState.getTimestamp()));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Zero (ask again each time) for the head, whose results change with the
	 * next analysed commit, and until the queried branch is in live analysis.
	 */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		if (analysisState == null || analysisState.getState() != EAnalysisState.LIVE_ANALYSIS
				|| endCommit.isHeadCommit()) {
			return 0;
		}
		return CACHE_DURATION_SECONDS;
	}

	/** Returns the commit the query asks for (parameter {@code t}, else the head of the default branch). */
	protected CommitDescriptor getEndCommit(HttpQuery query) throws StorageException, ServiceException {
		return parseCommit(query.getStringParameter("t"));
	}

	/** Returns the baseline commit of the query; null as this service has none. */
	protected CommitDescriptor getBaselineCommit(HttpQuery query) throws StorageException, ServiceException {
		return null;
	}

	/** Returns the option reading the head of the project's default branch. */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		return HistoryAccessOption.readHead(getDefaultBranchName());
	}
}

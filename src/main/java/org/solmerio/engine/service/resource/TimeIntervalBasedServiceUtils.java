package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Reads the time interval of services that compare two points in time: the
 * {@value #BASELINE_PARAMETER} and {@value #END_PARAMETER} commits, each given
 * as {@code [branch:]timestamp}.
 */
public class TimeIntervalBasedServiceUtils {

	/** The parameter of the start of the interval. */
	private static final String BASELINE_PARAMETER = "baseline";

	/** The parameter of the end of the interval. */
	private static final String END_PARAMETER = "end";

	/** Returns the baseline commit of the query, which must be given. */
	public static CommitDescriptor getBaselineCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory)
			throws BadRequestException, StorageException {
		query.requireParameter(BASELINE_PARAMETER);
		return SolmeRioServiceBase.parseCommit(query.getStringParameter(BASELINE_PARAMETER), commitIndexFactory);
	}

	/** Returns the end commit of the query; the head of the default branch if not given. */
	public static CommitDescriptor getEndCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitIndexFactory)
			throws BadRequestException, StorageException {
		return SolmeRioServiceBase.parseCommit(query.getStringParameter(END_PARAMETER), commitIndexFactory);
	}
}

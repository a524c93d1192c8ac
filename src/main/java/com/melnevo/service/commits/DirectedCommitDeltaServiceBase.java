/*
 * Reads a source and a target commit from query parameters and parses each into a commit
 * descriptor. It then hands both, with the query, to processCommitDelta, which subclasses
 * implement to build the response.
 */
package com.melnevo.service.commits;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for services that show deltas between commits
 */
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(
		name = "source",
		description = "The source commit descriptor (can be <branch>:HEAD)",
		methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(
				name = "target",
				description = "The target commit descriptor (can be <branch>:HEAD)",
				methods = EHttpMethod.GET) })
public abstract class DirectedCommitDeltaServiceBase extends SolmeRioServiceBase {

	// The parameter docs on the class spell these names as literals, so renaming a constant also
	// requires changing the annotation.
	public static final String PARAMETER_SOURCE = "source";
	public static final String PARAMETER_TARGET = "target";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		// The source is parsed before the target. Per the parameter docs, either string may name a
		// branch head as <branch>:HEAD instead of a concrete commit.
		CommitDescriptor sourceCommit = parseCommit(query
				.getStringParameter(PARAMETER_SOURCE));
		CommitDescriptor targetCommit = parseCommit(query
				.getStringParameter(PARAMETER_TARGET));

		return processCommitDelta(query, sourceCommit, targetCommit);
	}

	/** Returns results for the delta between the given source and target commits. */
	protected abstract HttpResult processCommitDelta(HttpQuery query,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException, ServiceException;
}

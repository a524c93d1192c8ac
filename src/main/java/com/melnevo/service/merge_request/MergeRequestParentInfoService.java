package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeBaseResolver.MergeParentInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that gathers information about the commits related to a merge request.
 */
@ASolmeRioService(id = "merge-request-parent-info", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which returns information on the parent commits for a merge request (merge-base, source-only ancestors).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MergeRequestParentInfoTransport", description = "Returns a MergeRequestParentInfoTransport object containing the merge information or error messages.")
@ASolmeRioServiceParameterDoc(name = MergeRequestParentInfoService.ONLY_MERGE_BASE, description = "Whether only the "
		+ "merge-base field in the MergeRequestParentInfoTransport should be filled.", methods = { EHttpMethod.GET })
public class MergeRequestParentInfoService extends DirectedCommitDeltaServiceBase {

	/**
	 * This parameter denotes whether only the merge-base should be returned
	 * instead of the full merge-parent information.
	 */
	static final String ONLY_MERGE_BASE = "onlyMergeBase";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		// Resolution errors are turned into a transport carrying the message, so every path
		// returns the same transport shape instead of an error status.
		try {
			Optional<MergeParentInfo> mergeParentInfo =
					MergeBaseResolver.computeMergeParentInfo(sourceCommit, targetCommit, openCommitDescriptorIndex());
			// The flag only matters when resolution succeeded. Without parent info, the error
			// transport below is returned whatever the flag says.
			if (query.getBooleanParameter(ONLY_MERGE_BASE) && mergeParentInfo.isPresent()) {
				return serializeObjectToHttp(new MergeRequestParentInfoTransport(mergeParentInfo.get().mergeBase, null, null), query);
			}
			if (mergeParentInfo.isPresent()) {
				// The merge base is set both at top level and inside the full info, so clients
				// that only read mergeBase behave the same in both modes.
				return serializeObjectToHttp(new MergeRequestParentInfoTransport(mergeParentInfo.get().mergeBase, mergeParentInfo.get(), null), query);
			} else {
				// An empty result carries no exception text, so a fixed message is used.
				return serializeObjectToHttp(new MergeRequestParentInfoTransport(null, null, "Could not compute merge-request parent information."),
						query);
			}
		} catch (BadRequestException e) {
			return serializeObjectToHttp(new MergeRequestParentInfoTransport(null, null, e.getMessage()), query);
		}
	}

	/**
	 * Serial object class for transmitting the result of
	 * {@link MergeBaseResolver#computeMergeParentInfo}.
	 */
	public static class MergeRequestParentInfoTransport {

		/**
		 * See {@link MergeParentInfo#mergeBase}. Null if {@link #errorMessage} is present.
		 */
		public CommitDescriptor mergeBase;

		/**
		 * The full merge-parent-info. See {@link MergeParentInfo}. May be null if {@link #ONLY_MERGE_BASE}
		 * is enabled.
		 */
		public MergeParentInfo fullMergeParentInfo;

		/** An error message in case a merge-base could not be found. "null" if a merge-base could be found. */
		public String errorMessage;

		/** Constructor. */
		public MergeRequestParentInfoTransport(CommitDescriptor mergeBase, MergeParentInfo fullMergeParentInfo,
				String errorMessage) {
			// On every path of processCommitDelta, either errorMessage is null or both commit
			// fields are null; they are never all set together.
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.errorMessage = errorMessage;
		}
	}
}

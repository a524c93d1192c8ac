/*
 * Returns the names of test coverage partitions. If the request has a branch parameter, the names
 * are read from the method test index at that branch's head and returned sorted. Otherwise they
 * come from the external analysis partition index, across all branches, in the order that index
 * returns them.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns a list of native coverage partitions uploaded to a given branch or across all branches.
 */
@ASolmeRioService(id = "test-partitions", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns a list with available test partitions to use.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns a list with available test partitions to use.")
@ASolmeRioServiceParameterDoc(name = "branch", description = "The branch name for the partitions. "
		+ "If not set, returns partitions across all branches.")
public class TgaPartitionsService extends AnalysisAwareQueryBasedCachingService {

	/** The identifier of this service. */
	public static final String SERVICE_NAME = "test-partitions";

	/** The name of the branch parameter. */
	public static final String BRANCH_PARAMETER = "branch";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The choice depends only on whether the parameter key is present, not on the value it
		// carries.
		if (query.getParameters().containsKey(BRANCH_PARAMETER)) {
			String branchName = query.getStringParameter(BRANCH_PARAMETER);
			return serializeObjectToHttp(getAllPartitions(branchName), query);
		} else {
			// This path does not sort the list, unlike the branch path.
			ExternalAnalysisPartitionIndex partitionIndex = openProjectIndex(ExternalAnalysisPartitionIndex.class,
					null);
			return serializeObjectToHttp(partitionIndex.getPartitions(), query);
		}
	}

	/**
	 * Returns a sorted list with all partitions for test coverage stored in the method coverage index, available from
	 * the given branch.
	 */
	private List<String> getAllPartitions(String branchName) throws StorageException {
		// readHead reads the branch's latest state, so the result includes the partitions known at
		// the branch head.
		MethodLastTestedIndex index = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readHead(branchName));

		// The names are sorted before they are returned.
		return CollectionUtils.sort(index.getPartitions());
	}

}

/*
 * Gathers the coverage sources of a project for a baseline-to-end commit window and a path prefix,
 * and serializes them as one list. Native partitions of this project come first, each read from
 * the project's own "test-delta" index in a single statistics call keyed by partition. Then each
 * project named in the "project" parameters is added as one cross-annotation source, after alias
 * resolution and a read-permission check for that project. Every entry carries the minimum and
 * maximum of its long statistics, with -1 for both when the statistics are empty, and a flag that
 * tells cross-annotation entries (true) from native ones (false).
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Service returning an overview of a project's TGA status.
 */
@ASolmeRioService(id = TestGapOverviewService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns general information about the TGA status of a project, i.e." +
		" information about coverage sources (aka partitions).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(List<CoverageSourceInfo>|String)", description = "Returns a list of " +
		"coverage sources (aka partition) and for each coverage source the type, the date of the first " +
		"trace and the date of the last trace. Returns an error message in case of permission problems.")
public class TestGapOverviewService extends TestGapServiceBase {

	/** Name of the service */
	public static final String SERVICE_NAME = "tga-overview";

	@Override
	protected HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		CommitDescriptor baselineCommit = getBaselineCommit(query);
		CommitDescriptor endCommit = getEndCommit(query);
		String pathPrefix = getPathPrefix(query);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// The order of these two calls fixes the output order: native partitions first, then
		// referenced projects in parameter order, all sharing the same commits and prefix.
		resultList.addAll(handleNativeCoverageSources(query, baselineCommit, endCommit, pathPrefix));
		resultList.addAll(handleCrossAnnotationProjects(query, baselineCommit, endCommit, pathPrefix));

		return serializeObjectToHttp(resultList, query);
	}

	/**
	 * @return A list of all native coverage sources.
	 */
	private List<CoverageSourceInfo> handleNativeCoverageSources(HttpQuery query, CommitDescriptor baselineCommit,
								CommitDescriptor endCommit, String pathPrefix) throws StorageException {
		List<String> partitions = getPartitions(query);
		TestCoverageDeltaIndex index = openIndexInProject("test-delta",
				TestCoverageDeltaIndex.class, null);
		// One call returns statistics for all partitions at once, keyed by partition name; the
		// loop below looks each one up, so output follows the order returned by getPartitions.
		Map<String, LongSummaryStatistics> statisticsMap =
				index.getTestSummaryStatistics(baselineCommit.getTimestamp(),
						endCommit.getTimestamp(), partitions, pathPrefix);

		List<CoverageSourceInfo> resultList = new ArrayList<>();

		for (String currentPartition : partitions) {
			LongSummaryStatistics currentSummaryStatistics = statisticsMap.get(currentPartition);
			Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(currentSummaryStatistics);
			// The false flag marks a native source; cross-annotation entries pass true.
			resultList.add(new CoverageSourceInfo(currentPartition, minMaxValues.getFirst(), minMaxValues.getSecond(),
					false));
		}
		return resultList;
	}

	/**
	 * @return A list of all cross-annotation coverage sources from all projects specified in the query.
	 */
	protected List<CoverageSourceInfo> handleCrossAnnotationProjects(HttpQuery query, CommitDescriptor baselineCommit,
						CommitDescriptor endCommit, String pathPrefix)
			throws StorageException, ServiceException {
		String[] projects = query.getParameters().get("project");
		// A missing or empty project parameter returns early, before the global project index is
		// opened.
		if (projects == null || projects.length == 0) {
			return CollectionUtils.emptyList();
		}
		
		ProjectIndex projectIndex = openIndexGlobal("projects", ProjectIndex.class, null);

		List<CoverageSourceInfo> resultList = new ArrayList<>();

		// the read permission is checked separately for each referenced project
		for (String projectName : projects) {
			// Resolving the alias first means the permission check, the storage lookup and the
			// reported name all use the resolved project name rather than the one sent in the
			// query.
			projectName = projectIndex.resolveAlias(projectName);
			getPermissions().checkReadInProject(projectName);

			// The referenced project's storage is opened from the root storage system, so the
			// test-delta index below is that project's, not this one's.
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(getServiceInfo().getRootStorageSystem(), projectName);
			TestCoverageDeltaIndex index = projectStorageSystem.openIndex("test-delta",
					TestCoverageDeltaIndex.class, null);
			// This overload takes no partitions and returns one combined statistics object, so
			// each referenced project yields exactly one entry.
			LongSummaryStatistics summaryStatistics =
					index.getTestSummaryStatistics(baselineCommit.getTimestamp(),
							endCommit.getTimestamp(), pathPrefix);
			Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(summaryStatistics);
			resultList.add(new CoverageSourceInfo(projectName, minMaxValues.getFirst(), minMaxValues.getSecond(),
					true));
		}

		return resultList;
	}

	/**
	 * LongSummaryStatistics reports Long.MAX_VALUE and Long.MIN_VALUE as min and max when it holds
	 * no values, so the count is checked first; values 100, 250 and 180 give (100, 250), while no
	 * values give (-1, -1).
	 */
	private static Pair<Long, Long> getMinAndMaxValuesFromStatistics(LongSummaryStatistics statistics) {
		if (statistics.getCount() == 0) {
			return new Pair<>(-1L, -1L);
		} else {
			return new Pair<>(statistics.getMin(), statistics.getMax());
		}
	}
}

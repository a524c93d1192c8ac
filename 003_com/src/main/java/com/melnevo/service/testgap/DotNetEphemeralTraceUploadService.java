/*
 * Imports method-level coverage from uploaded .NET ephemeral profiler reports into the
 * external-analysis import pipeline of the base class. The base class first asks
 * getArtificialCommit for a commit, which maps the required version parameter to a timestamp
 * through the program-version index. parseReports then resolves that commit to a real branch,
 * opens the method-mapping index at that point in history and runs each extracted report through
 * parseReport. parseReport drops methods from system assemblies, maps the remaining profiler ids
 * to source regions and groups them by file. It then builds one coverage info per file, marking
 * every line of each hit method as partially covered.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for importing coverage information from the .NET ephemeral profiler (only method-level).
 */
@ASolmeRioService(id = DotNetEphemeralTraceUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the .NET ephemeral profiler (profiles only on the method level).")
@ASolmeRioServiceParameterDoc(name = DotNetEphemeralTraceUploadService.VERSION_PARAMETER_NAME, required = true, methods = {
		EHttpMethod.POST }, description = "Contains the program version for which the coverage was recorded.")
public class DotNetEphemeralTraceUploadService extends ExternalReportUploadServiceBase {

	/** Name of the System assembly. */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";

	/** Name prefix for system assemblies. */
	private static final String SYSTEM_ASSEMBLY_PREFIX = SYSTEM_ASSEMBLY_NAME + ".";

	/** Name of mscorlib assembly which is a special case. */
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/** The recommended object identifier part for this service. */
	public final static String SERVICE_NAME = "dotnet-ephemeral-trace-upload";

	/** Name of the version parameter name. */
	public static final String VERSION_PARAMETER_NAME = "version";

	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		// The mapping index is read at the resolved branch and timestamp, so profiler ids are
		// mapped against the method layout of the uploaded program version.
		CommitDescriptor resolvedCommit = resolveArtificialToNormalBranchName(commit);

		DotNetMethodMappingIndex mappingIndex = openIndexInProject("dot-net-method-mappings",
				DotNetMethodMappingIndex.class,
				HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(), resolvedCommit.getTimestamp()));

		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();

		// Results of all reports are concatenated without merging, so a file covered in two
		// reports yields two import infos.
		for (String report : extractReports(query)) {
			infos.addAll(parseReport(report, mappingIndex, resolvedCommit.getTimestamp()));
		}

		return new ExternalAnalysisImportInfos(infos);
	}

	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		DotNetVersionIndex versionIndex = openIndexInProject("dot-net-program-versions", DotNetVersionIndex.class, null);
		query.requireParameter(VERSION_PARAMETER_NAME);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		// A version not present in the index yields null here and ends in a bad-request error
		// rather than an import.
		Long timestamp = versionIndex.getValue(version);
		if (timestamp == null) {
			throw new BadRequestException("The given progam version is not known to Teamcsale: " + version);
		}
		// The timestamp of the known version goes on an artificial branch name, which parseReports
		// later hands to resolveArtificialToNormalBranchName.
		return new CommitDescriptor("##ext-main-branch##", timestamp);
	}

	@Override
	protected boolean getShouldAjust(HttpQuery query) {
		// Returns true for every query, whatever parameters it carries.
		return true;
	}

	private List<ExternalAnalysisImportInfo> parseReport(String report, DotNetMethodMappingIndex mappingIndex,
														 long timestamp) throws InternalServiceException {
		try {
			List<ProfilerIdFeature> features = DotNetTraceUtils.readExecutedMethods(report, "uploaded report",
					getLogger());
			// Filtering happens before mapping, so system methods are neither looked up nor
			// reported as unmappable.
			features = CollectionUtils.filter(features, DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
			List<SourceLocation> locations = mappingIndex.getSourceLocations(features);

			// The loop assumes the mapping index returns one location per feature in the same
			// order, with null where no mapping exists; unmapped features are only logged.
			for (int i = 0; i < features.size(); i++) {
				if (locations.get(i) == null) {
					getLogger().warn("Could not map feature " + features.get(i));
				}
			}

			// Null locations are dropped before grouping, so files appear in the result only if at
			// least one method was mapped to them.
			Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(l -> l != null)
					.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

			return CollectionUtils.map(groupedLocations.entrySet(), entry -> createImportInfo(
					timestamp, entry.getKey(), entry.getValue()));

		} catch (SolmeRioException e) {
			throw new InternalServiceException("Could not parse uploaded report", e);
		}
	}

	// Comparison is exact and case-sensitive: "mscorlib", "System" and "System.Xml" are skipped,
	// while "SystemTools" (no dot) and "system" are kept.
	private static boolean shouldAnalyzeAssembly(ProfilerIdFeature feature) {
		return !feature.getAssemblyName().equals(MSCORLIB_ASSEMBLY_NAME) && !feature.getAssemblyName()
				.equals(SYSTEM_ASSEMBLY_NAME) && !feature.getAssemblyName().startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	/** Creates the import info object for the given locations. */
	private static ExternalAnalysisImportInfo createImportInfo(long timestamp, String uniformPath,
															   List<SourceLocation> locations) {
		LineCoverageInfo coverageInfo = new LineCoverageInfo(timestamp);
		// Coverage is flagged as method-accurate, since the profiler records only which methods
		// ran, not which lines.
		coverageInfo.setMethodAccurate(true);

		for (SourceLocation location : locations) {
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); ++i) {
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}

		return ExternalAnalysisImportInfo.createInfoForCoverage(uniformPath, coverageInfo);
	}
}

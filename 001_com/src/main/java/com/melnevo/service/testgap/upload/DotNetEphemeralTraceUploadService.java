/*
 * Imports method-level coverage from the .NET ephemeral profiler through three overridden hooks.
 * getArtificialCommit turns the required version parameter into the commit registered for it in
 * DotNetVersionIndex. parseContent reads the executed methods from a trace and skips mscorlib and
 * System assemblies. doMappingAndCreateImportInfos looks up a source location for each method in
 * DotNetMethodMappingIndex and builds one import info per uniform path. Methods without a location
 * are counted per assembly and reported in a single warning.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Upload service for the Coverage Profiler for .NET.
 */
@ASolmeRioService(id = DotNetEphemeralTraceUploadService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the .NET ephemeral profiler (profiles only on the method level).")
@ASolmeRioServiceParameterDoc(name = DotNetEphemeralTraceUploadService.VERSION_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Contains the program version for which the coverage was recorded.")
public class DotNetEphemeralTraceUploadService extends SourceLocationBasedUploadServiceBase<ProfilerIdFeature> {

	/** System assembly name. */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";

	/** Prefix for system assemblies like 'System.Xml' etc. */
	private static final String SYSTEM_ASSEMBLY_PREFIX = "System.";

	/** mscorlib assembly name. */
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/** Service identifier. */
	public static final String SERVICE_NAME = "dotnet-ephemeral-trace-upload";

	/** Parameter name for the program version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<ProfilerIdFeature> features) throws StorageException {
		// The mapping index is read at the history point the caller passes in, so methods are
		// resolved against the mappings stored for that point.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);
		// The set is copied into a list because createImportInfos pairs each feature with a
		// location by list position. The set's iteration order fixes that pairing.
		return createImportInfos(new ArrayList<>(features), mappingIndex, historyAccessOption.getTimestamp());
	}

	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);

		query.requireParameter(VERSION_PARAMETER_NAME);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);

		// Only versions that already have a commit in the version index can receive coverage. The
		// debug info upload service writes these entries.
		CommitDescriptor commit = versionIndex.getValue(version);
		if (commit == null) {
			// An unknown version rejects the whole upload as a bad request before any trace is
			// mapped.
			throw new BadRequestException("The given progam version is not known to Melnevo: " + version);
		}
		return commit;
	}

	/**
	 * Given a list of {@link ProfilerIdFeature}s, finds the matching source
	 * locations, groups them by uniform path and creates import infos for them.
	 * Assemblies of features without a source location are logged.
	 */
	private ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
			DotNetMethodMappingIndex mappingIndex, long timestamp) throws StorageException {
		// The result runs parallel to the feature list: entry i belongs to feature i, and null
		// means no mapping was found. The loop below depends on that alignment.
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);

		// Counts misses per assembly. For example, three unmapped methods from "A" and one from
		// "B" give A=3 and B=1.
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}

		// The warning is written only when at least one feature is unmapped.
		if (!unmappedFeatures.getKeys().isEmpty()) {
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			getLogger().warn("Could not find methods in the following assemblies (ordered by number of misses):\n"
					+ writer.toString());
		}

		// Null locations are dropped here, so unmapped features add no coverage. groupingBy builds
		// one list of locations for each uniform path.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));
		// Each path yields one import info. The cast makes every element an
		// ExternalAnalysisImportInfo, which is the type the container takes.
		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				e -> (ExternalAnalysisImportInfo) createImportInfo(timestamp, e.getKey(), e.getValue())));
	}

	/**
	 * Assembly filter for the trace reader. It returns false for "mscorlib", for exactly "System"
	 * and for any name that starts with "System.". For example, "System.Xml" is skipped while
	 * "SystemTools" is kept.
	 */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		return !assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) && !assemblyName.equals(SYSTEM_ASSEMBLY_NAME)
				&& !assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	@Override
	protected Set<ProfilerIdFeature> parseContent(String traceContent, String fileName) {
		// Hands the filter to the reader, so executed methods from excluded assemblies never
		// become features.
		return DotNetTraceUtils.readExecutedMethods(traceContent, fileName, getLogger(),
				DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// The raw result store for this service is the method mapping store, opened with
		// DotNetMethodMappingIndex as its index class.
		return openStoreInProject("dot-net-method-mappings",
				DotNetMethodMappingIndex.class);
	}

}

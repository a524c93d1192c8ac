/*
 * Imports method-level coverage traces from a .NET profiler by overriding hooks of a
 * source-location based upload base class. Parsing reads the executed methods from a trace and
 * skips the system assemblies. The required "version" parameter is resolved to a commit through
 * the version index, and an unknown version fails as a bad request. Mapping looks each method up
 * in the method mapping index, logs how many methods per assembly could not be mapped, drops
 * those, and builds one import info per source file. Adjustment is always switched on.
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
 * Service for importing coverage information from the .NET ephemeral profiler (profiles only on the method level).
 */
@ASolmeRioService(id = DotNetEphemeralTraceUploadService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing coverage information from the .NET ephemeral profiler " + "(profiles only on the method level).")
@ASolmeRioServiceParameterDoc(name = DotNetEphemeralTraceUploadService.VERSION_PARAMETER_NAME, required = true, methods = {
        EHttpMethod.POST }, description = "Contains the program version for which the coverage was recorded.")
public class DotNetEphemeralTraceUploadService extends SourceLocationBasedUploadServiceBase<ProfilerIdFeature> {

	// We don't want to analyze .NET system libraries.
	private static final String SYSTEM_ASSEMBLY_NAME = "System";
	// A name is skipped if it equals "System" or "mscorlib" exactly, or if it starts with this
	// prefix.
	private static final String SYSTEM_ASSEMBLY_PREFIX = "System.";
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/** The service name. */
	public static final String SERVICE_NAME = "dotnet-ephemeral-trace-upload";

	/** The version parameter name */
	public static final String VERSION_PARAMETER_NAME = "version";

	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<ProfilerIdFeature> features) throws StorageException {
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);
		// The features are copied into a list because the loop in createImportInfos reads features
		// and locations by the same index, so this list's order fixes the pairing.
		return createImportInfos(new ArrayList<>(features), mappingIndex, historyAccessOption.getTimestamp());
	}

	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		query.requireParameter(VERSION_PARAMETER_NAME);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor commit = versionIndex.getValue(version);
		// A version with no entry in the version index is rejected, and the message quotes the
		// version that was sent.
		if (commit == null) {
			throw new BadRequestException("The given progam version is not known to Melnevo: " + version);
		}
		return commit;
	}

	// The query is ignored, so no request can turn adjustment off.
	@Override
	protected boolean getShouldAdjust(HttpQuery query) {
		// .NET traces are always adjusted.
		return true;
	}

	/**
	 * Maps the given method ids to their {@link SourceLocation} and groups them by
	 * {@link SourceLocation#getUniformPath()} to create one {@link ExternalAnalysisImportInfo} group per file. It also
	 * drops all methods that are not found, i.e. could not be mapped.
	 */
	private ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
			DotNetMethodMappingIndex mappingIndex, long timestamp) throws StorageException {
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);

		// We count the misses and report them later
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		for (int i = 0; i < features.size(); i++) {
			// A null location marks a method the index could not map. Misses are counted per
			// assembly, so three misses in assembly A and one in B give A:3 and B:1.
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}

		// The warning appears only when at least one miss occurred. Either way, unmapped methods
		// are dropped below without any error.
		if (!unmappedFeatures.getKeys().isEmpty()) {
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			getLogger().warn(
					"Could not find methods in the following assemblies (ordered by number of misses):\n" + writer);
		}

		// Locations are grouped by uniform path, so two methods in the same file end up in one
		// group.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));
		// Each file group becomes one import info, and all of them share the timestamp of the
		// history option.
		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}

	/** We don't want to analyze .NET system libraries. */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		// For example, "System.Core" and "mscorlib" are excluded, while "SystemX" and
		// "MyApp.System" are kept, because only the exact names and the dotted prefix are checked.
		return !assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) && !assemblyName.equals(SYSTEM_ASSEMBLY_NAME) &&
				!assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	@Override
	protected Set<ProfilerIdFeature> parseContent(String traceContent, String fileName) {
		// The assembly filter goes to the trace reader as a predicate, so excluded methods never
		// reach the mapping step.
		return DotNetTraceUtils.readExecutedMethods(traceContent, fileName, getLogger(),
				DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// The raw results are kept in the project store named "dot-net-method-mappings", which is
		// tied to the mapping index class.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

}

package eu.galriro.solmerio.engine.testgap.scope.traces.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for performing tasks related to dot net scope.
 */
public class DotNetTraceUtils {

	/** Key separator */
	public static final char KEY_SEPARATOR = ':';

	/** String for Jitted function labels */
	public static final String LABEL_JITTED = "Jitted";

	/** String for Inlined function labels */
	public static final String LABEL_INLINED = "Inlined";

	/** String to mark assembly labels */
	public static final String LABEL_ASSEMBLY = "Assembly";

	/** Regex matching the key separator. */
	private static final Pattern SEPARATOR_REGEX = Pattern.compile(String.valueOf(KEY_SEPARATOR));

	/** Regex matching the key value separator. */
	private static final Pattern EQUALS_REGEX = Pattern.compile("=");

	/**
	 * Regex matching the assembly entries, where group 1 captures the assembly name
	 * and group 2 the index.
	 */
	private static final Pattern ASSEMBLY_REGEX = Pattern.compile("^([^:]+):(\\d+)");

	/**
	 * Reads out the executed methods from the given trace report, indicated by
	 * "Jitted" and "Inlined" tags. It returns a string set where each method
	 * executed is identified by the assembly file name and method metadata token.
	 * 
	 * @param traceContent   Trace report content.
	 * @param errorLocation  Location of trace report.
	 * @param logger         Error logger.
	 * @param assemblyFilter A test included only assemblies that pass the
	 *                       assemblyFilter
	 * @return String set where each executed method is marked by a unique string in
	 *         the format `<assembly file name>:<method metadata token>`.
	 */
	public static Set<ProfilerIdFeature> readExecutedMethods(String traceContent, String errorLocation, ILogger logger,
			Predicate<String> assemblyFilter) {
		// Keys may repeat; each line with the same key adds another value under it.
		ListMap<String, String> traceMap = keyValuesMapFor(traceContent, logger, errorLocation);

		// retrieve assembly name, assembly index mapping
		Map<String, String> assemblies = new HashMap<>();
		List<String> assemblyLines = traceMap.getCollection(LABEL_ASSEMBLY);
		if (assemblyLines != null) {
			for (String assemblyEntry : assemblyLines) {
				// For "MyLib.dll:3", group 1 is "MyLib.dll" and group 2 is "3". Anything after the
				// digits is ignored.
				Matcher matcher = ASSEMBLY_REGEX.matcher(assemblyEntry);
				if (!matcher.find()) {
					logger.warn("Unknown assembly entry format '" + assemblyEntry + "' in trace " + errorLocation);
					continue;
				}
				if (assemblyFilter.test(matcher.group(1))) {
					// Keyed by index, the form that method entries use. A later entry with the
					// same index replaces the earlier one. Assemblies rejected by the filter are
					// left out, so their methods are dropped later.
					assemblies.put(matcher.group(2), matcher.group(1));
				}
			}
		}

		Set<ProfilerIdFeature> executedMethods = new HashSet<>();
		// Inlined and Jitted entries go into one HashSet, so equal ids from both lists appear
		// once.
		executedMethods.addAll(constructMethodIds(assemblies, traceMap.getCollection(LABEL_INLINED), logger,
				errorLocation));
		executedMethods.addAll(constructMethodIds(assemblies, traceMap.getCollection(LABEL_JITTED), logger,
				errorLocation));

		return executedMethods;
	}

	/** Returns a map of key->values parsed from the given coverage report. */
	public static ListMap<String, String> keyValuesMapFor(String coverageReport, ILogger logger, String location) {
		ListMap<String, String> entries = new ListMap<>();

		for (String line : StringUtils.splitLines(coverageReport)) {
			// Blank lines and lines starting with "//" are treated as comments.
			if (StringUtils.isEmpty(line) || line.startsWith("//")) {
				continue;
			}
			// Every '=' splits, and trailing empty parts are dropped. So "Key=" and "a=b=c" both
			// fail the two-part test and are only logged.
			String[] parts = EQUALS_REGEX.split(line);
			if (parts.length != 2) {
				logger.warn("Unknown format: \"" + line + "\" in " + location);
			} else {
				entries.add(parts[0], parts[1]);
			}
		}
		return entries;
	}

	/**
	 * Creates method ids for a function Invocation list, where each can have a
	 * format like <assembly index>:<type metadata token>:<method metadata token> or
	 * <assembly index>:<method metadata token>
	 */
	private static List<ProfilerIdFeature> constructMethodIds(Map<String, String> assemblies,
			List<String> methodInvocations, ILogger logger, String location) {

		List<ProfilerIdFeature> methodIds = new ArrayList<>();

		// A label absent from the trace gives an empty list.
		if (methodInvocations == null) {
			return methodIds;
		}

		for (String methodInvocation : methodInvocations) {
			// For "2:7:15" the assembly index is "2" and the method token is "15". The type token
			// is ignored.
			String[] parts = SEPARATOR_REGEX.split(methodInvocation);

			String assemblyToken;
			String methodToken;

			if (parts.length == 2) {
				assemblyToken = parts[0];
				methodToken = parts[1];
			} else if (parts.length == 3) {
				assemblyToken = parts[0];
				methodToken = parts[2];
			} else {
				logger.warn("Expecting format like assembly:typetoken:methodtoken or assembly:methodtoken, but was: \""
						+ methodInvocation + "\" in " + location);
				continue;
			}

			String containingAssembly = assemblies.get(assemblyToken);
			// Indices of unknown or filtered-out assemblies are skipped without a warning.
			if (containingAssembly != null) {
				methodIds.add(new ProfilerIdFeature(containingAssembly, methodToken));
			}
		}
		return methodIds;
	}

	/** Creates an method key. */
	public static String createMethodKey(String assemblyName, String methodMetadataToken) {
		// E.g. "MyLib.dll" and "15" give "MyLib.dll:15".
		return assemblyName + KEY_SEPARATOR + methodMetadataToken;
	}

}

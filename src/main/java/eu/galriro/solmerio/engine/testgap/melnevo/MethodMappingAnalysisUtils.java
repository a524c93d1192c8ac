package eu.galriro.solmerio.engine.testgap.melnevo;

import eu.galriro.solmerio.engine.testgap.BundleContext;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/** Functionality to run the .NET Method Mapping Analyzer known as "Bummer". */
public class MethodMappingAnalysisUtils {

	/** Name of the Bummer/Bummer.exe analyzer, relative to the bundle base directory */
	private static final String METHOD_MAPPING_ANALYZER_NAME = "Bummer/Bummer.exe";

	/** The Bummer/Bummer.exe timeout, in seconds. */
	private static final int ANALYZER_TIMEOUT = 120;

	/** Runs the Bummer/Bummer.exe analyzer on the given PDB file. */
	public static MethodMappingContainer analyzeSymbolFile(String debugInfoPath, String assemblyName)
			throws SolmeRioException {
		// The analyzer is resolved relative to this bundle's base directory, so the bundle context
		// must already exist.
		String exe = BundleContext.getInstance().getResourceManager()
				.getAbsoluteResourcePath(METHOD_MAPPING_ANALYZER_NAME);
		ProcessBuilder processBuilder = ProcessUtils.createDotNetProcessBuilder(exe, "-f:" + debugInfoPath,
				"-a:" + assemblyName);
		// Failures are raised through SolmeRioException::new, and the run is limited to 120 seconds.
		ProcessUtils.ExecutionResult executionResult = ProcessUtils.executeOrThrow(processBuilder, null,
				ANALYZER_TIMEOUT, SolmeRioException::new);

		String output = executionResult.getStdout();
		// Stdout must hold a JSON array of containers, even though only one is expected.
		MethodMappingContainer[] methodMappingContainers = JsonUtils.DOT_NET_GSON_PARSER.fromJson(output,
				MethodMappingContainer[].class);
		// One symbol file for one assembly yields exactly one container. The raw output is put in
		// the message for diagnosis.
		CCSMAssert.isTrue(methodMappingContainers.length == 1,
				"Expected to get exactly one mapping but was: " + output);
		return methodMappingContainers[0];
	}

	/** Container class for the JSON object model. */
	public static class MethodMappingContainer {

		/** List of mappings for all methods. */
		private final List<MethodMapping> methodMappings = null;
		/** Name of the assembly. */
		private final String assemblyName = null;

		/** Returns the mapping from method tokens to method regions. */
		public List<MethodMapping> getMethodMappings() {
			return methodMappings;
		}

		/** Returns the assembly name. */
		public String getAssemblyName() {
			return assemblyName;
		}

	}

	/** Container class for the JSON object model. */
	public static class MethodMapping {

		/** Indicates that a method is a compiler generated hidden method. */
		public static final int COMPILER_HIDDEN_LINE = 0xFEEFEE;

		/** The method token. */
		private final Integer methodToken = null;
		/** The source code file. */
		private final String sourceFile = null;
		/** First line of function. */
		private final Integer startLine = null;
		/** Last line of function. */
		private final Integer endLine = null;

		/** Returns the token of the method. */
		public String getMethodToken() {
			// The token must be present in the JSON. A missing value fails with a
			// NullPointerException when it is unboxed.
			return Integer.toString(methodToken);
		}

		/** Returns the source code file or empty if unknown. */
		public Optional<String> getSourceFile() {
			return Optional.ofNullable(sourceFile);
		}

		/**
		 * Returns the line-based region of the method. If the method is a compiler-hidden method, the start line and the
		 * end line will be set to the value of {@link #COMPILER_HIDDEN_LINE}.
		 */
		public LineBasedRegion getRegion() {
			// Both lines must be present. Compiler-hidden methods arrive with 0xFEEFEE from the
			// analyzer and are passed through unchanged.
			return new LineBasedRegion(startLine, endLine);
		}

	}

}

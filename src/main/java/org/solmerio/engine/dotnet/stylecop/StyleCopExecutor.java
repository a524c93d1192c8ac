package org.solmerio.engine.dotnet.stylecop;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.base.FileToDiskWriter;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Runs the StyleCop command line tool on the C# files of a resource and returns its XML report of
 * violations. The tool is the executable named by the system property {@value #EXECUTABLE_PROPERTY}
 * (default: the runner {@value #DEFAULT_EXECUTABLE} that the build puts beside this class), run with mono outside
 * Windows.
 */
public class StyleCopExecutor {

	/** The system property naming the StyleCop command line executable. */
	public static final String EXECUTABLE_PROPERTY = "stylecop.executable";

	/** The executable used if the property is not set, found beside this class where the build put it. */
	private static final String DEFAULT_EXECUTABLE = "StyleCopCLI.exe";

	/** The placeholder for the processor's temporary directory in the output directory. */
	private static final String TEMP_DIR_PLACEHOLDER = "<tmp-dir>";

	/** Writes the elements to disk, where StyleCop reads them. */
	public FileToDiskWriter extractor;

	/** The resource holding the files to check. */
	public ITokenResource input;

	/** The StyleCop.settings file; {@code null} for the defaults. */
	public String settingsFile;

	/** The processor info. */
	private ISolmeRioProcessorInfo processorInfo;

	/** The name of the report file. */
	private String outputFileName;

	/** The directory of the report file ({@value #TEMP_DIR_PLACEHOLDER} for the temp directory). */
	private String outputDirectory;

	/** Initializes the executor for the processor. */
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Sets the name and directory of the report file. */
	public void addOutputParameters(String fileName, String directory) {
		outputFileName = fileName;
		outputDirectory = directory;
	}

	/** Returns the runner beside this class where the build put it, else {@value #DEFAULT_EXECUTABLE}. */
	private static String getDefaultExecutable() {
		URL runner = StyleCopExecutor.class.getResource(DEFAULT_EXECUTABLE);
		if (runner == null || !"file".equals(runner.getProtocol())) {
			return DEFAULT_EXECUTABLE;
		}
		return new File(URI.create(runner.toString())).getAbsolutePath();
	}

	/** Writes the files, runs StyleCop on them and returns the content of the report. */
	public String process() throws SolmeRioException {
		File directory;
		if (TEMP_DIR_PLACEHOLDER.equals(outputDirectory)) {
			directory = processorInfo.getTempFile("stylecop", "");
		} else {
			directory = new File(outputDirectory);
		}
		File report = new File(directory, outputFileName);

		List<String> arguments = new ArrayList<>();
		arguments.add("-cs");
		for (ITextElement element : ResourceTraversalUtils.listTextElements(input)) {
			arguments.add(extractor.write(element).getAbsolutePath());
		}
		if (settingsFile != null) {
			arguments.add("-set");
			arguments.add(settingsFile);
		}
		arguments.add("-out");
		arguments.add(report.getAbsolutePath());

		try {
			Files.createDirectories(directory.toPath());
			ProcessUtils.executeOrThrow(
					ProcessUtils.createDotNetProcessBuilder(
							System.getProperty(EXECUTABLE_PROPERTY, getDefaultExecutable()),
							arguments.toArray(new String[0])),
					null, -1, SolmeRioException::new);
			return new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SolmeRioException("Could not read StyleCop report " + report + ": " + e.getMessage());
		}
	}
}

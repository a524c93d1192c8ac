package com.melnevo.index.findings.tslint;

import com.melnevo.index.BundleContext;
import com.melnevo.index.findings.FindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Processor which calls TSLint in order to analyze TypeScript files.
 */
@ASolmeRioProcessor(description = "Runs TSLint and synchronizes the findings.")
public class TSLintFindingsSynchronizer
		extends FindingsSynchronizerBase {

	/**
	 * Partition under which these findings are synchronized; distinct from the ESLint value.
	 */
	private static final String FINDING_PARTITION = "tslint-internal";

	/** Default ruleset. **/
	private static final String DEFAULT_RULESET = "tslint/ruleset.json";

	/** Supported file extensions. **/
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/**
	 * The path to the settings file to be use by tslint. If not set the one that
	 * is provided in the resources directory is used.
	 */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The TSLint config file to" +
			" be used.", optional = true)
	public String settingsFile = null;

	/**
	 * Path to TSLint executable.
	 */
	@ASolmeRioFieldParameter(parameter = "ts-lint-path", attribute = "file", description = "The TSLint executable to be" +
			" used.", optional =
			true)
	public String tslintExecutablePath = null;

	/**
     * Compiles the command line for executing TSLint.
     */
    private List<String> getCommand() {
        // The relative "--project tslintconfig.json" argument only resolves because execute sets
        // the temp directory as the working directory. --force keeps TSLint's exit code zero when
        // lint errors are found.
        List<String> command = new ArrayList<>();
        command.add(getExecutablePath(tslintExecutablePath, "tslint", getLogger()));

        command.add("--project");
        command.add("tslintconfig.json");
        command.add("--force");
        command.add("--format");
        command.add("checkstyle");
        command.add("--config");

        String config = null;
        // Unlike ESLint, a config is always passed: either the user's readable settings file or
        // the bundled default ruleset, resolved to an absolute path.
        if (checkSettingsFile(settingsFile, getLogger())) {
        	config = settingsFile;
        } else {
            config =  BundleContext.getInstance()
        			.getResourceManager()
        			.getResourceAsFile(DEFAULT_RULESET)
        			.getAbsolutePath();
        }
        
        command.add(config);
        return command;
    }


    /** Checks whether the settings file can be used and logs an error if not. */
	public static boolean checkSettingsFile(String settingsFile, ISolmeRioLogger logger) {
		// Null means unset and returns false silently; only a set but unreadable path is logged.
		if (settingsFile == null) {
			return false;
		}

		if (!FileSystemUtils.isReadableFile(new File(settingsFile))) {
			logger.error("Cannot read settings file: " + settingsFile);
			return false;
		}
		return true;
	}

	/**
	 * Returns the user supplied executable path if it exists, otherwise the plain
	 * executable name (logging a warning if a non-existing path was supplied).
	 */
	public static String getExecutablePath(String userSuppliedPath, String executableName, ISolmeRioLogger logger) {
		// The bare name is the default, so ProcessBuilder resolves it through the system PATH; a
		// null or empty user path counts as unset.
		String path = executableName;
		if (!StringUtils.isEmpty(userSuppliedPath)) {
			if (new File(userSuppliedPath).exists()) {
				path = userSuppliedPath;
			} else {
				logger.warn("The user supplied " + executableName + " path " + userSuppliedPath + " does not exist." +
						" " +
						"Trying " + executableName + " without any path prefix instead");
			}
		}
		return path;
	}

	private String execute(File tempDirectory) throws SolmeRioException {
        ProcessBuilder builder = new ProcessBuilder(getCommand());
		// Required so the relative project file and the temporary source files are found.
		builder.directory(tempDirectory);
		// Failures surface as SolmeRioException through the constructor reference.
		return ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout();
	}

	@Override
	public Object process() throws SolmeRioException {
        List<String> keysToAnalyze = CollectionUtils
                .filter(contentDelta.getAddedOrChangedKeysAsStrings(),
                        uniformPath -> SUPPORTED_FILE_EXTENSIONS.contains(
                                UniformPathUtils.getExtension(uniformPath)));

		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (!keysToAnalyze.isEmpty()) {
			List<TokenElementInfo> values = contentIndex.getValues(keysToAnalyze);

			// All files go to a single TSLint process, unlike the per-file ESLint runs.
			Optional<String> report = executeTSLint(values);
			if (report.isPresent()) {
				// Replaces the empty map; if no report comes back, the empty map is synchronized.
				findings = readReport(report.get());
			}
		}
		synchronizeFindings(findings, FINDING_PARTITION);
		return null;
	}

	private ListMap<String, IndexFinding> readReport(String report) throws StorageException, SolmeRioException {
		TSLintReportReader reportReader = new TSLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(report);
	}

	private Optional<String> executeTSLint(List<TokenElementInfo> tokenElementInfos) throws SolmeRioException {
		// The temp file name is used as a directory, created by the next line.
		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("tslintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElementInfos);
			// Empty only when no elements were given; files are written even when their text is
			// empty.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			String xml = execute(tempDirectory);

			// Backslashes become forward slashes before matching: "C:\tmp\x" becomes "C:/tmp/x",
			// so "C:/tmp/x/src/a.ts" in the report is reduced to "src/a.ts".
			String tempDirectoryPath = tempDirectory.getCanonicalPath().replaceAll("\\\\", "/");

			xml = xml.replace(tempDirectoryPath + "/", "");
			return Optional.of(xml);
		} catch (SolmeRioException e) {
			// The original exception is rethrown unless the version check throws its own.
			checkTSLintVersion();
			throw e;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			// Runs on every path, including the early empty return and failures.
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	private void checkTSLintVersion() throws SolmeRioException {
		// Element 0 of the command is the resolved executable; building the command re-runs the
		// settings-file check.
		ProcessBuilder builder = new ProcessBuilder(getCommand().get(0), "-v");
		String version = ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout().trim();
		// Only the first character is read: "3.15.1" gives 3, which is below 4 and throws.
		if (Character.getNumericValue(version.charAt(0)) < 4) {
			throw new SolmeRioException("Outdated TSLint version (" + version + ")! " + "Please update to a version" +
					" >=" +
					" tslint@4.0.0.");
		}
	}

	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws IOException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();

		// Must stay at the directory root under the same name that getCommand passes to --project.
		File configFile = new File(tempDirectory, "tslintconfig.json");
		JSONObject config = new JSONObject();

		JSONArray list = new JSONArray();

		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// The uniform path becomes a path under the temp directory, and missing subdirectories
			// are created.
			File file = new File(tempDirectory, tokenElementInfo.getUniformPath());
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());

			// The relativized path uses platform separators, so the project file lists paths
			// relative to the project root.
			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
			list.put(relativePath);
		}

		config.put("files", list);
		FileSystemUtils.mkdirs(configFile.getParentFile());
		FileSystemUtils.writeFileUTF8(configFile, config.toString());

		return relativeFilePaths;
	}

}

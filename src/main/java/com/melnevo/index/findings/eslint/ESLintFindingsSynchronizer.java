package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.FindingsSynchronizerBase;
import com.melnevo.index.findings.tslint.TSLintFindingsSynchronizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processor which calls ESLint in order to analyze JavaScript files
 */
@ASolmeRioProcessor(description = "Runs ESLint and synchronizes the findings.")
public class ESLintFindingsSynchronizer
		extends FindingsSynchronizerBase {

	/**
	 * Partition under which these findings are synchronized; the TSLint processor uses a different
	 * value.
	 */
	private static final String FINDING_PARTITION = "eslint-internal";

	/** Supported file extensions. **/
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("js", "jsx");

	/**
	 * The path to the settings file to be used by ESLint. If not set, no config
	 * file is passed to ESLint.
	 */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The ESLint config file to be used.", optional = true)
	public String settingsFile = null;

	/**
	 * Path to ESLint executable.
	 */
	@ASolmeRioFieldParameter(parameter = "es-lint-path", attribute = "file", description =
			"The ESLint executable" +
					" to be used.", optional =
			true)
	public String eslintExecutablePath = null;

	@Override
	public Object process() throws SolmeRioException {
		// Only the extension is compared, so "web/app.jsx" is kept and "web/app.ts" is dropped.
		List<String> keysToAnalyze = CollectionUtils
				.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
						uniformPath -> SUPPORTED_FILE_EXTENSIONS.contains(
								UniformPathUtils.getExtension(uniformPath)));

		ListMap<String, IndexFinding> allFindings = new ListMap<>();
		if (!keysToAnalyze.isEmpty()) {
			List<TokenElementInfo> values = contentIndex.getValues(keysToAnalyze);

			for (TokenElementInfo value : values) {
				// Each file gets its own ESLint run, because executeESLint only analyzes the first
				// non-empty element of the list it receives.
				Optional<String> report = executeESLint(Collections.singletonList(value));
				if (report.isPresent()) {
					// Findings from each file's report are appended to the shared map.
					allFindings.addAll(readReport(report.get()));
				}
			}
		}

		// Still called when no file matched, then with an empty map.
		synchronizeFindings(allFindings, FINDING_PARTITION);
		return null;
	}

	private ListMap<String, IndexFinding> readReport(String reportContent) throws StorageException, SolmeRioException {
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(reportContent);
	}

	private List<String> getESLintCommand(String fileName) {
		List<String> command = new ArrayList<>();
		command.add(TSLintFindingsSynchronizer.getExecutablePath(eslintExecutablePath, "eslint", getLogger()));

		command.add("--stdin");
		command.add("--stdin-filename");
		command.add(fileName);
		command.add("--format");
		command.add("checkstyle");
		// An unreadable settings file is logged and left out rather than failing the run.
		if ( TSLintFindingsSynchronizer.checkSettingsFile(settingsFile, getLogger())) {
			command.add("--config");
			command.add(settingsFile);
		}
		return command;
	}

	/**
	 * Runs ESLint on the first element with non-empty content and returns its
	 * report, or an empty optional if all elements are empty.
	 */
	private Optional<String> executeESLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		for (int i = 0; i < tokenElements.size(); i++) {
			TokenElementInfo tokenElementInfo = tokenElements.get(i);
			String fileContent = tokenElementInfo.getText();
			// Empty text is skipped, so an empty file produces no process and no findings.
			if (!StringUtils.isEmpty(fileContent)) {
				try {
					ProcessBuilder builder = new ProcessBuilder(getESLintCommand(tokenElementInfo.getUniformPath()));
					String output = ProcessUtils.execute(builder, fileContent).getStdout();
					// Blank standard output counts as a failed run, not as a clean file.
					if(output == null || output.trim().length() == 0) {
						throw new SolmeRioException("Failed to execute ESLint for " + tokenElementInfo.getUniformPath() + " (no output received). Please check the configuration path for ESLint.");
					}
					return Optional.of(output);
				} catch (IOException e) {
					throw new SolmeRioException("Failed to execute ESLint for " + tokenElementInfo.getUniformPath(), e);
				}
			}
		}

		// Reached only when every element has empty text.
		return Optional.empty();
	}

}

package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses FxCop reports into uniform path findings. */
public class FxCopReportParser extends FindingCollectingReportParserBase {

	private List<FxCopFinding> fxCopFindings;
	/**
	 * Holds the stripped types of all findings, including those with file locations, so one type
	 * index query in collectFindings covers every finding.
	 */
	private Set<String> allEncounteredTypes;

	@Override
	protected void resetState() {
		fxCopFindings = new ArrayList<>();
		allEncounteredTypes = new HashSet<>();
	}

	/** {@inheritDoc}. */
	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		ITextElement reportElement = TextElementUtils.createInMemoryTextElement(Digester.createMD5Digest(report) + ".xml",
				report);
		try {
			// Reads the report and collects each of its findings
			new FxCopReportReader(this::createFxCopFinding).loadReport(reportElement);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfile, projectName);

		// FxCop uploads also need an analysis group named "Architecture Conformance" in some
		// quality indicator. Without one, the upload is refused.
		boolean architectureEnabled = isArchitectureAnalysisEnabled(analysisProfile);
		if (!architectureEnabled) {
			throw new PreconditionFailedException(
					"Upload failed. Architecture analysis is not enabled in the analysis configuration for project: "
							+ projectName + ". In order for FxCop uploads to work, architecture analysis needs to be enabled.");
		}
	}

	private static boolean isArchitectureAnalysisEnabled(AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				// Matches on the exact, case-sensitive group name.
				if ("Architecture Conformance".equals(analysisGroup.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Defines the action to perform on each finding found during the analysis of the FxCop report.
	 */
	private void createFxCopFinding(String message, String path, String file, String ruleId, String type, int lineNumber,
			String checkId, String checkName) {
		fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type, lineNumber, checkId, checkName));
		// Stored without the nested-type suffix so that it matches the key createTypeFinding looks
		// up.
		allEncounteredTypes.add(stripTypeSuffix(type));
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * At first, a uniform path mapping for all encountered .NET types is retrieved from the type
	 * index. Then the collected findings are iterated. Findings that specify both a path and a file
	 * are resolved via that file location. All other findings are resolved via their .NET type.
	 * Findings whose uniform path cannot be resolved are ignored; all others are created and added
	 * for upload.
	 */
	@Override
	protected void collectFindings() throws StorageException {
		Map<String, String> typePathMap = getTypeUniformPathMap();

		for (FxCopFinding fxCopFinding : fxCopFindings) {
			// A file location needs both path and file. If either is empty, the finding is located
			// through its .NET type instead.
			if (StringUtils.isEmpty(fxCopFinding.getPath()) || StringUtils.isEmpty(fxCopFinding.getFile())) {
				createTypeFinding(fxCopFinding, typePathMap);
			} else {
				createFileLocationFinding(fxCopFinding);
			}
		}
	}

	private void createTypeFinding(FxCopFinding fxCopFinding, Map<String, String> typePathMap)
			throws StorageException {
		String type = stripTypeSuffix(fxCopFinding.getType());
		String targetUniformPath = typePathMap.get(type);
		// Types missing from the index are logged and the finding is dropped.
		if (targetUniformPath == null) {
			getLogger().warn(
					"No uniform path was matched to the C# type: " + type + ". FxCop finding could not be created.");
			return;
		}
		Optional<String> resolvedTargetUniformPath = resolvePath(targetUniformPath);
		// An unresolved target path drops the finding without a log entry, unlike the
		// file-location case.
		if (resolvedTargetUniformPath.isPresent()) {
			createFinding(fxCopFinding, resolvedTargetUniformPath.get());
		}
	}

	private void createFileLocationFinding(FxCopFinding fxCopFinding) throws StorageException {
		// Joined with a backslash, e.g. path "src\App" and file "Main.cs" give "src\App\Main.cs".
		String fxCopFindingPath = fxCopFinding.getPath().concat("\\").concat(fxCopFinding.getFile());
		Optional<String> uniformPath = resolvePath(fxCopFindingPath);
		if (!uniformPath.isPresent()) {
			getLogger().warn("The path: " + fxCopFindingPath
					+ " from the FxCop report could not be resolved to a uniform path in Melnevo. FxCop finding could not be created.");
			return;
		}
		createFinding(fxCopFinding, uniformPath.get());
	}

	private void createFinding(FxCopFinding fxCopFinding, String uniformPath) {
		DetachedFinding finding = createLineFinding(fxCopFinding.getLineNumber(), uniformPath, fxCopFinding.getRuleId(),
				"FxCop", fxCopFinding.getMessage());
		// The FxCop check ID and name are kept as finding properties next to the rule ID used as
		// the group.
		finding.setProperty("Rule ID", fxCopFinding.getCheckId());
		finding.setProperty("Rule name", fxCopFinding.getCheckName());
		addFindingForPath(uniformPath, finding);
	}

	private static String stripTypeSuffix(String type) {
		// For example, "Outer+Inner" becomes "Outer", so nested types map to the file of their
		// outer type. Types without '+' are unchanged.
		int cutAfter = type.indexOf("+");
		if (cutAfter != -1) {
			type = type.substring(0, cutAfter);
		}
		return type;
	}

	private Map<String, String> getTypeUniformPathMap() throws StorageException {
		// The result lists are paired with types by position. This relies on one list per type, in
		// the set's iteration order, with the set unchanged between the two iterations.
		List<List<String>> uniformPathsForTypes = getTypeIndex().getFilesForTypes(allEncounteredTypes);
		Map<String, String> typePathMap = new HashMap<>();
		int i = 0;
		for (String type : allEncounteredTypes) {
			List<String> paths = uniformPathsForTypes.get(i);
			if (!paths.isEmpty()) {
				// When a type is found in several files, only the first path is used. Types with
				// no file get no entry.
				typePathMap.put(type, paths.get(0));
			}
			i++;
		}
		return typePathMap;
	}

	/** Wrapper class to collect FxCop findings. */
	private class FxCopFinding {

		private final String message;
		private final String path;
		private final String file;
		private final String ruleId;
		private final String type;
		private final int lineNumber;
		private final String checkId;
		private final String checkName;

		public FxCopFinding(String message, String path, String file, String ruleId, String type,
				int lineNumber, String checkId, String checkName) {
			this.message = message;
			this.path = path;
			this.file = file;
			this.ruleId = ruleId;
			this.type = type;
			this.lineNumber = lineNumber;
			this.checkId = checkId;
			this.checkName = checkName;
		}

		/**
		 * Returns the .NET type of the finding, which is used to find a uniform path if no file
		 * location is given.
		 */
		public String getType() {
			return type;
		}

		/** Returns the ID of the rule. */
		public String getRuleId() {
			return ruleId;
		}

		/** Returns the message of the finding. */
		public String getMessage() {
			return message;
		}

		/** Returns the line number of the finding. */
		public int getLineNumber() {
			return lineNumber;
		}

		/** Returns the directory where the file is located. */
		public String getPath() {
			return path;
		}

		/** Returns the file which contains the finding. */
		public String getFile() {
			return file;
		}

		/** Returns the FxCop check ID. */
		public String getCheckId() {
			return checkId;
		}

		/** Returns the rule name. */
		public String getCheckName() {
			return checkName;
		}

	}

}

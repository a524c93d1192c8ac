/*
 * Runs StyleCop over the files added or changed in the content delta and turns its report into
 * findings stored under the stylecop partition. process creates one FileToDiskWriter and passes it
 * to executeStyleCop. It then uses that same writer's temp directory when loading the report, so
 * the paths StyleCop reports can be matched to index paths. executeStyleCop is public and static,
 * so other code can run StyleCop with its own writer.
 */
package com.melnevo.index.findings;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.dotnet.stylecop.StyleCopExecutor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.base.FileToDiskWriter;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs StyleCop and synchronizes the findings.
 */
@ASolmeRioProcessor(description = "Runs StyleCop and synchronizes the findings.")
public class StyleCopFindingsSychronizer extends FindingsSynchronizerBase {

	/** The partition for StyleCop findings */
	private static final String FINDING_PARTITION = "stylecop";

	/**
	 * The StyleCop.settings file to be used
	 */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// This single writer instance must serve both the StyleCop run and the report loading
		// below; a second instance would have a different temp directory.
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter();
		fileToDiskWriter.init(getProcessorInfo());
		String report = executeStyleCop(contentIndex, contentDelta, settingsFile, getProcessorInfo(), fileToDiskWriter);
		StyleCopReportAnalyzer reportAnalyzer = new StyleCopReportAnalyzer(pathLookupIndex, getLogger());

		// The canonical temp-directory path comes from the same writer that extracted the files,
		// giving the analyzer the base of the paths found in the report.
		ListMap<String, IndexFinding> findings = reportAnalyzer.loadReport(report, fileToDiskWriter.getTempDirectory()
				.getCanonicalPath());
		synchronizeFindings(findings, FINDING_PARTITION);

		return null;
	}

	/**
	 * Executes StyleCop. The processorInfo and fileToDiskWriter parameters need to
	 * refer to the same instances for the StyleCop report paths to be mapped
	 * correctly.
	 */
	public static String executeStyleCop(TokenElementIndex contentIndex, KeyDelta contentDelta, String settingsFile,
			ISolmeRioProcessorInfo processorInfo, FileToDiskWriter fileToDiskWriter) throws StorageException,
			SolmeRioException, AssertionError {
		StyleCopExecutor styleCopExecutor = new StyleCopExecutor();
		styleCopExecutor.init(processorInfo);
		// Assigning the caller's writer as extractor is why process can later read its temp
		// directory.
		styleCopExecutor.extractor = fileToDiskWriter;
		styleCopExecutor.addOutputParameters("stylecop-results.xml", "<tmp-dir>");

		// Only added or changed keys go into the scope, so unchanged files are never passed to
		// StyleCop.
		ITokenResource resource = TokenElementIndexDeltaScope.createScope(contentIndex,
				contentDelta.getAddedOrChangedKeysAsStrings(), false);
		styleCopExecutor.input = resource;
		// When the optional parameter is unset, null is passed through unchanged.
		styleCopExecutor.settingsFile = settingsFile;
		return styleCopExecutor.process();
	}

}

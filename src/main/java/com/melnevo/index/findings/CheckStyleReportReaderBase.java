package com.melnevo.index.findings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.ConQATXMLReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/** Base class for reading the findings of a Checkstyle report. */
public abstract class CheckStyleReportReaderBase extends FindingReportAnalyzerBase {

	/**
	 * The logger is handed to the path lookup when each error's file is resolved.
	 */
	private final ILogger logger;

	/** Constructor */
	protected CheckStyleReportReaderBase(PathLookupIndex pathLookupIndex, ILogger logger) {
		// The base class keeps the lookup index, which ErrorInstanceProcessor uses to turn report
		// file names into uniform paths.
		super(pathLookupIndex);
		this.logger = logger;
	}

	/** Parses a Checkstyle report and returns the findings. The passed {@code content} is the raw XML. */
	public ListMap<String, IndexFinding> parseReport(String content) throws SolmeRioException {
		// A new reader is created for each call, so findings from separate reports never share one
		// map.
		return new CheckstyleReportReader(content).load();
	}

	/** Get the group to use for a finding from the message name. */
	protected abstract String getGroup(String messageName);

	/** Get category for the finding. */
	protected abstract String getCategory();

	/** Get the message for a finding. */
	protected abstract String getMessageForFinding(String originalMessage);

	/**
	 * The reader is a non-static inner class, so its processors can call the enclosing instance's
	 * abstract hooks and use its logger.
	 */
	private final class CheckstyleReportReader extends
			ConQATXMLReader<ECheckstyleReportElements, ECheckstyleReportAttributes, SolmeRioException> {

		/**
		 * Every error processor of one parse adds to this map, and load returns it.
		 */
		private final ListMap<String, IndexFinding> findings = new ListMap<>();

		/** Constructor. */
		public CheckstyleReportReader(String content) {
			super(content, ECheckstyleReportAttributes.class);
		}

		/** Load the report */
		public ListMap<String, IndexFinding> load() throws SolmeRioException {
			// The content is parsed first, because processChildElements walks the parsed document.
			parseAndWrapExceptions();

			// Only file elements are handled at this level, and each one handles its own error
			// children.
			processChildElements(new FileInstanceProcessor());

			return findings;
		}

		/** Handles the file elements of the report. */
		private final class FileInstanceProcessor
				implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.file;
			}

			@Override
			public void process() throws SolmeRioException {
				// Error elements are read inside their file element, so the file's name is handed
				// to each error processor.
				String fileName = getStringAttribute(ECheckstyleReportAttributes.name);
				processChildElements(new ErrorInstanceProcessor(fileName));
			}
		}

		/** Handles individual findings from Checkstyle's error element. */
		private final class ErrorInstanceProcessor
				implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			private final String fileName;

			/** Constructor */
			public ErrorInstanceProcessor(String fileName) {
				this.fileName = fileName;
			}

			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.error;
			}

			@Override
			public void process() throws StorageException {
				String message = getStringAttribute(ECheckstyleReportAttributes.message);
				// The report's line number becomes both the start and end line of the finding.
				int line = getIntAttribute(ECheckstyleReportAttributes.line);

				// An absolute path under the workspace is made relative to it. For example,
				// workspace /ws and name /ws/src/A.cs give src/A.cs. Other names are looked up as
				// written.
				Path workingDir = FileSystemUtils.getWorkspaceDir().toPath();
				Path reportPath = Paths.get(fileName);
				if (reportPath.startsWith(workingDir)) {
					reportPath = workingDir.relativize(reportPath);
				}

				Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(reportPath.toString(), logger);
				if (!uniformPath.isPresent()) {
					// A finding whose file has no match in the lookup index is skipped silently.
					return;
				}

				// Group and message come from the subclass hooks applied to the report message.
				// The location passes -1 for both offsets and the reported line for both line
				// arguments.
				IndexFinding finding = new IndexFinding(getGroup(message), getCategory(),
						getMessageForFinding(message),
						new TextRegionLocation(uniformPath.get(), uniformPath.get(), -1, -1, line, line));

				// Findings are grouped by the resolved uniform path, not by the report's file
				// name.
				findings.add(uniformPath.get(), finding);
			}
		}

		@Override
		protected String getLocation() {
			return "report";
		}
	}
}

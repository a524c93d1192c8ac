package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains the import of method includes code inspector results. Note that for
 * this to work properly, the method includes must be imported before the corresponding Code Inspector results.
 */
public class CodeInspectorGitImporter {

	/**
	 * Patterns for filenames of imported XML Exports for SAP Code Inspector.
	 */
	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");
	/**
	 * matches() tests the whole entry name, so only names starting with the prefix match, e.g.
	 * "method_includes_2.xml" but not "dir/method_includes.xml".
	 */
	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	/**
	 * Zip file with the data from the SAP system.
	 */
	private ZipFile zipFile;

	/** Logger. */
	static final Logger LOGGER = Logger.getLogger(CodeInspectorGitImporter.class);

	/**
	 * Collection of all SAP Code Inspector results imported from the SAP system
	 * that belong to an ABAP element.
	 */
	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();

	/**
	 * Collection of offsets from startline for all method includes found in the
	 * method includes import, keyed by include name.
	 */
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();

	/**
	 * The zip Importer to which we forwards the added files and the work tree
	 * from which we load existing files.
	 **/
	private final ZipToGitImporter zipImporter;

	/**
	 * Indicates whether the current zip file from the SAP system actually
	 * contains any SAP Code Inspector results file.
	 */
	private boolean zipFileContainsSciResultFiles = false;

	/**
	 * Creates a new CodeInspectorGitImporter.
	 *
	 * @param zipImporter
	 *            The zip Importer to which we forwards the added files and the
	 *            work tree from which we load existing files.
	 * @param zipFile
	 *            Zip file with the data from the SAP system.
	 */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;
		// Order matters: result records look up their include offset while they are read, so the
		// method include offsets must already be in methodIncludeOffsetMap.
		readMethodIncludeFilesAndFillMap();
		readCodeInspectorResultFilesAndFillMap();
	}

	private void readMethodIncludeFilesAndFillMap() {
		readXmlFilesFromZipFile(METHODS_INCLUDE_FILE_PATTERN, new MethodIncludesProcessor(), "method includes");
	}

	private void readCodeInspectorResultFilesAndFillMap() {
		int sciFilesCount = readXmlFilesFromZipFile(SCI_RESULTS_FILE_PATTERN, new CodeInspectorResultsProcessor(),
				"SAP Code Inspector results");
		if (sciFilesCount > 0) {
			zipFileContainsSciResultFiles = true;
		}
	}

	private int readXmlFilesFromZipFile(Pattern filePattern, XmlTableProcessor processor,
			String kindOfFileForMessage) {
		Set<String> xmlFileEntries = zipFile.stream().map(ZipEntry::getName)
				.filter(entry -> filePattern.matcher(entry).matches()).collect(Collectors.toSet());
		// An I/O or parse error in one entry is logged, and the remaining entries are still
		// processed.
		for (String entryName : xmlFileEntries) {
			try {
				String content = new String(ZipFileUtils.readZipEntryContent(zipFile, entryName),
						AbapCoreUtils.ABAP_ENCODING);
				processor.processXmlAndFillMap(content);
			} catch (IOException e) {
				LOGGER.error(
						"I/O error when accessing " + kindOfFileForMessage + " file " + entryName + " within " + zipFile.getName(),
						e);
			} catch (GitBridgeException e) {
				LOGGER.error("XML parsing error for " + kindOfFileForMessage + " file " + entryName + " within " + zipFile
						.getName(), e);
			}
		}
		// Counts matching entries, not successfully parsed ones. A zip whose result files all fail
		// to parse still enables the update.
		return xmlFileEntries.size();
	}

	/**
	 * Updates the Code Inspector result file for all given ABAP elements and
	 * forwards the changes to the zip importer.
	 *
	 * @param abapElementPaths
	 *            Paths of the elements with code changes.
	 */
	public void updateCodeInspectorResultsFiles(List<String> abapElementPaths) throws GitBridgeException {

		// Without any result file in this zip, existing result files are left unchanged.
		if (!zipFileContainsSciResultFiles) {
			return;
		}
		List<String> sciFileNames = new ArrayList<>();

		for (String abapElementPath : abapElementPaths) {
			String sciFileName = updateCodeInspectorResultsFile(abapElementPath);
			if (sciFileName != null) {
				sciFileNames.add(sciFileName);
			}
		}

		// Names are added even when writing failed; only a failed deletion leaves an element out.
		zipImporter.add(sciFileNames);
	}

	/**
	 * Updates the Code Inspector result file for an ABAP element. Some care is
	 * taken to retain results from extended checks that are not re-imported.
	 *
	 * @param abapElementPath
	 *            Path of the element with code changes.
	 */
	private String updateCodeInspectorResultsFile(String abapElementPath) {
		// Must run before the file is deleted below, because retained extended-check issues are
		// read from that existing file.
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);
		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);

		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);
		try {
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}
		try {
			FileSystemUtils.writeFileUTF8(sciFile, JsonUtils.serializeToJSON(issues));
		} catch (IOException e) {
			LOGGER.error("Writting Code Inspector results file " + sciFile + " failed.", e);
		}

		return sciFileName;
	}

	/**
	 * List of all issues for the given ABAP element that should be stored in
	 * the Code Inspector results file. This includes previous issues from
	 * extended Code Inspector checks in some cases.
	 */
	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapCoreUtils.createElementNameFromPath(abapElementPath);
		// An element with no current results gets an empty set, so an empty list is written for
		// it.
		Set<CodeInspectorData> issues = Optional.ofNullable(elementIssuesMap.getCollection(abapElement))
				.orElse(new HashSet<>());
		// Earlier extended-check issues are merged only when a current result reports a failed
		// extended-check execution.
		if (containsFailedExecutionOfExtendedCheck(issues)) {
			issues.addAll(readExistingExtendedCheckIssues(abapElementPath));
		}
		// The fixed order of start line, rule id and message keeps the written JSON independent of
		// set iteration order.
		return CollectionUtils.sort(issues,
				Comparator.comparing((CodeInspectorData d) -> d.getStartLine()).thenComparing(d -> d.getFindingTypeId())
						.thenComparing(d -> d.getMessage()));
	}

	private static boolean containsFailedExecutionOfExtendedCheck(Set<CodeInspectorData> issues) {
		return issues.stream().anyMatch(issue -> issue.isFaildExecutionOfExtendedCheck());
	}

	/**
	 * If SAP Code Inspector was not able to execute one of the extended checks,
	 * the issues from previous runs of that check must be retained. We copy
	 * them from the current SCI results file.
	 *
	 * @param abapElementPath
	 *            The element to import extended Code Inspector issues for.
	 */
	private Set<CodeInspectorData> readExistingExtendedCheckIssues(String abapElementPath) {
		File existingSciFile = new File(zipImporter.getWorkTree(),
				CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath));
		// Without an earlier file there is nothing to retain.
		if (!existingSciFile.isFile()) {
			return Collections.emptySet();
		}
		try {
			String json = FileSystemUtils.readFileUTF8(existingSciFile);
			Set<CodeInspectorData> issues = new HashSet<>(
					Arrays.asList(JsonUtils.deserializeFromJson(json, CodeInspectorData[].class)));
			// Only extended-check entries are taken over. Results of other checks always come from
			// the current import.
			return issues.stream().filter(issue -> issue.getTestType().isExtendedCheck()).collect(Collectors.toSet());
		} catch (IOException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
		}
		// Read and parse errors are logged, and nothing is retained.
		return Collections.emptySet();
	}

	/**
	 * Strategy interface for processing different kinds of XML records from SAP.
	 */
	private interface XmlTableProcessor {
		/**
		 * @param  content
		 *                              The XML content.
		 * @throws GitBridgeException
		 *                              if parsing the XML fails.
		 */
		void processXmlAndFillMap(String content) throws GitBridgeException;
	}

	/**
	 * {@link XmlTableProcessor} for SAP Code Inspector Result tables.
	 *
	 * See {@link CodeInspectorResultsReader}.
	 */
	private class CodeInspectorResultsProcessor implements XmlTableProcessor {

		@Override
		public void processXmlAndFillMap(String content) throws GitBridgeException {
			// Reading happens entirely in the reader's constructor, and its records fill the
			// importer's maps.
			new CodeInspectorResultsReader(content);
		}
	}

	/**
	 * {@link XmlTableProcessor} for ABAP tables containing data about method includes of ABAP classes.
	 *
	 * See {@link MethodIncludesReader}.
	 */
	private class MethodIncludesProcessor implements XmlTableProcessor {

		@Override
		public void processXmlAndFillMap(String content) throws GitBridgeException {
			new MethodIncludesReader(content);
		}
	}

	/**
	 * Reads SAP Code Inspector results for all element types and fills the {@link #elementIssuesMap}.
	 */
	private class CodeInspectorResultsReader extends AbapExportXmlTableReaderBase<ECodeInspectorResultFields> {

		public CodeInspectorResultsReader(String content) throws GitBridgeException {
			super(content, ECodeInspectorResultFields.class);
			readRecords();
		}

		@Override
		protected ECodeInspectorResultFields getRecordElement() {
			return ECodeInspectorResultFields.item;
		}

		@Override
		protected void processRecord() {
			String sobjName = getChildText(ECodeInspectorResultFields.SOBJNAME);
			String objType = getChildText(ECodeInspectorResultFields.OBJTYPE);
			String objName = getChildText(ECodeInspectorResultFields.OBJNAME);
			String sobjType = getChildText(ECodeInspectorResultFields.SOBJTYPE);
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));

			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS),
					getChildText(ECodeInspectorResultFields.CIUSER), objType, objName,
					getChildText(ECodeInspectorResultFields.TEST), errcnt, conseccnt, sobjName, sobjType, line, col,
					getChildText(ECodeInspectorResultFields.KIND), getChildText(ECodeInspectorResultFields.CODE),
					getChildText(ECodeInspectorResultFields.PARAM1), getChildText(ECodeInspectorResultFields.PARAM2),
					getChildText(ECodeInspectorResultFields.PARAM3), getChildText(ECodeInspectorResultFields.PARAM4),
					getChildText(ECodeInspectorResultFields.TEXT));

			UniqueAbapElementName abapElement = CodeInspectorUtils.buildAbapElementNameForCodeInspectorResult(objType,
					objName, sobjType, sobjName);
			// Results that cannot be mapped to an ABAP element are dropped.
			if (abapElement == null) {
				return;
			}

			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				// Offsets are keyed by include name, which for class results is SOBJNAME.
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				// Only positive offsets shift the line. A missing include, or a stored value of 0
				// or less (OFFSET 0 with START_LINE 1 gives 0), keeps the raw LINE.
				if (offset != null && offset > 0) {
					data.addElementOffset(offset);
				}
			}

			elementIssuesMap.add(abapElement, data);
		}

	}

	/**
	 * Reads the method includes for all classes and fills the {@link #methodIncludeOffsetMap}.
	 */
	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		public MethodIncludesReader(String content) throws GitBridgeException {
			super(content, EMethodIncludeFields.class);
			readRecords();
		}

		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.item;
		}

		@Override
		protected void processRecord() {
			String includeName = getChildText(EMethodIncludeFields.INCNAME);
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);
			int startLine = 0;
			if (!StringUtils.isEmpty(startLineText)) {
				startLine = Integer.parseInt(startLineText);
			}
			// A result's line inside the include plus this value gives its line in the class.
			// Example: OFFSET 100 and START_LINE 5 store 104, so line 3 becomes 107. An empty
			// START_LINE counts as 0 and stores 99. A later record with the same include name
			// replaces the earlier one.
			methodIncludeOffsetMap.put(includeName, offset + startLine - 1);
		}
	}
}

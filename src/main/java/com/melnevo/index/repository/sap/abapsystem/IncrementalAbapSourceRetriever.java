package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/** Invokes an RFC function module to retrieve an incremental or full ABAP source code export. */
public class IncrementalAbapSourceRetriever extends AbapRfcFunctionExecuterBase {

	private static final String IMPORT_PARAMETER_EXPORT_CONFIG_ID = "I_EXPORT_CONFIG_ID";

	private static final String IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE = "I_INCLUDE_YZ_NAMESPACE";

	private static final String IMPORT_PARAMETER_CUSTOM_NAMESPACES = "I_CUSTOM_NAMESPACES";

	/** Name of SAP Code Inspector Variant. */
	private static final String IMPORT_PARAMETER_SCI_VARIANT = "I_SCI_VARIANT";

	/** Owner of the variant, if not global. */
	private static final String IMPORT_PARAMETER_SCI_USER = "I_SCI_USER";

	/** Ant-style pattern list of objects to be included in analysis. */
	private static final String IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS = "I_SCI_INCLUDE_PATTERNS";

	/** Ant-style pattern list of objects to be excluded from analysis. */
	private static final String IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS = "I_SCI_EXCLUDE_PATTERNS";

	/** Whether a new full export should be requested or if a new delta is sufficient. */
	private static final String IMPORT_PARAMETER_IS_FULL_EXPORT = "I_IS_FULL_EXPORT";

	/** Whether ehhancements should be included. */
	private static final String IMPORT_PARAMETER_INCLUDE_ENHANCMENTS = "I_INCLUDE_ENHANCMENTS";

	/** Whether to include objects generated from BW objects. */
	private static final String IMPORT_PARAMETER_INCLUDE_BW_OBJECTS = "I_INCLUDE_BW_OBJECTS";

	/** Whether to include test coverage data in an incremental export. */
	private static final String IMPORT_PARAMETER_ADD_TEST_COVERAGE = "I_ADD_TEST_COVERAGE";

	/** Whether to clear COVRES in an incremental export after export. */
	private static final String IMPORT_PARAMETER_CLEAR_TEST_COVERAGE = "I_CLEAR_TEST_COVERAGE";

	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	/** ID of this export retrieval in the repository that stores the ABAP source export. */
	private final String exportHistoryId;

	/** Whether a full export or an incremental update is requested. */
	private final boolean doFullExport;

	/**
	 * Create a retriever for incremental/full ABAP source code exports.
	 *
	 * @param configurationId       Repository ID.
	 * @param abapSystemDescription SAP system connection details.
	 * @param globalSapOption       Global options of Melnevo server.
	 * @param exportHistoryId       ID of this export in the repository.
	 * @param doFullExport          Whether to request a new full export.
	 */
	public IncrementalAbapSourceRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId, boolean doFullExport) {
		// This is the same function module whose presence is checked in AbapSystemDescription
		// during validation.
		super(configurationId, "/CQSE/GET_MELNEVO_EXPORT", abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.doFullExport = doFullExport;
	}

	/**
	 * Executes the Function Module /CQSE/GET_MELNEVO_EXPORT for the export with id exportHistoryId.
	 *
	 * @return Byte array from the export parameter E_ZIP_CONTENT
	 */
	public byte[] getZipContent() throws RepositoryException {
		// The function must be executed before the export parameter can be read. The result is the
		// ZIP archive of the export as raw bytes.
		executeRfcFunction();
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE, abapSystemDescription.includeDefaultCustomNamespace);
		// Namespaces are sent in uppercase. For example, "/abc/" becomes "/ABC/".
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES,
				abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, doFullExport);

		setImportParameter(IMPORT_PARAMETER_SCI_VARIANT, abapSystemDescription.codeInspectorVariantName);
		setImportParameter(IMPORT_PARAMETER_SCI_USER, abapSystemDescription.codeInspectorVariantUser);
		// These parameters are set only when the function module declares them, so modules without
		// them still accept the call. The exclude list is set under the same condition as the
		// include list.
		if (hasImportParameter(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS)) {
			setImportParameter(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
			setImportParameter(IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
		}
		if (hasImportParameter(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS)) {
			// Enhancements are always requested whenever the function module supports the
			// parameter. There is no option to turn them off.
			setImportParameter(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);
		}
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);

		// Coverage flags are sent only for incremental exports. A full export leaves these
		// parameters at the module's defaults.
		if (!doFullExport) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, abapSystemDescription.addTestCoverage);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
		}
	}
}

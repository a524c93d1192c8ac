package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Index of the results of the parsed analysis reports for each code file, keyed by the file's uniform path. */
@AIndex(name = ReportResultByCodePathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class ReportResultByCodePathIndex extends SerializationBasedValueIndexBase<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "parsed-report-by-path";

	/** Constructor. */
	public ReportResultByCodePathIndex(IStore store) {
		super(store);
	}
}

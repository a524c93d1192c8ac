package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Index of the results of each parsed analysis report in the repository, keyed by the report's uniform path. */
@AIndex(name = ParsedReportIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ParsedReportIndex extends SerializationBasedValueIndexBase<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "parsed-report-content";

	/** Constructor. */
	public ParsedReportIndex(IStore store) {
		super(store);
	}
}

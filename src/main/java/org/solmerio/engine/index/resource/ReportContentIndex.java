package org.solmerio.engine.index.resource;

import java.io.Serializable;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Analysis reports found in the repository, with their format, by uniform path. */
@AIndex(name = "report-content", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ReportContentIndex extends SerializationBasedValueIndexBase<ReportContentIndex.ReportContent>
		implements IProjectIndex {

	/** Constructor. */
	public ReportContentIndex(IStore store) {
		super(store);
	}

	/** The content of a report with its format. */
	public static class ReportContent implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The format of the report. */
		private final EReportFormat format;

		/** The content of the report. */
		private final String content;

		/** Constructor. */
		public ReportContent(EReportFormat format, String content) {
			this.format = format;
			this.content = content;
		}

		/** Returns the format of the report. */
		public EReportFormat getFormat() {
			return format;
		}

		/** Returns the content of the report. */
		public String getContent() {
			return content;
		}
	}
}

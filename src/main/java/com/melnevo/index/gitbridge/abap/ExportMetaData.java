package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.zip.ZipFile;

/**
 * The meta data of an ABAP export ({@link AbapGitImporterUtils#EXPORT_META_DATA_XML_FILE}): whether it is a full or
 * an incremental export, the SAP system it comes from and the time up to which it covers the changes.
 */
public class ExportMetaData extends AbapExportXmlTableReaderBase<ExportMetaData.EExportMetaDataField> {

	/** Whether the export is a full export. */
	private boolean fullExport;

	/** The id of the SAP system. */
	private String sapSystemId;

	/** The time zone of the SAP system. */
	private ZoneOffset timeZone;

	/** The time up to which the export covers the changes. */
	private Instant toTime;

	/** Reads the meta data of the given export. */
	public ExportMetaData(ZipFile zipFile) throws GitBridgeException {
		super(AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.EXPORT_META_DATA_XML_FILE),
				EExportMetaDataField.class);
		readRecords();
		if (toTime == null) {
			throw new GitBridgeException("No export time in " + AbapGitImporterUtils.EXPORT_META_DATA_XML_FILE
					+ " of " + zipFile.getName(), null);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected EExportMetaDataField getRecordElement() {
		return EExportMetaDataField.EXPORT_META_DATA;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		fullExport = readBoolean(EExportMetaDataField.FULL_EXPORT);
		sapSystemId = getChildText(EExportMetaDataField.SYSID);
		timeZone = AbapGitImporterUtils.buildTimeZone(getChildText(EExportMetaDataField.TZONE));
		toTime = readDateAndTime(EExportMetaDataField.TO_DATE, EExportMetaDataField.TO_TIME, timeZone);
	}

	/** Returns whether the export is a full export. */
	public boolean isFullExport() {
		return fullExport;
	}

	/** Returns the id of the SAP system. */
	public String getSapSystemId() {
		return sapSystemId;
	}

	/** Returns the time zone of the SAP system. */
	public ZoneOffset getTimeZone() {
		return timeZone;
	}

	/** Returns the time up to which the export covers the changes. */
	public Instant getToTime() {
		return toTime;
	}

	/** The columns of the export meta data. */
	public enum EExportMetaDataField {

		/** The record element. */
		EXPORT_META_DATA,

		/** X for a full export. */
		FULL_EXPORT,

		/** The id of the SAP system. */
		SYSID,

		/** The offset of the system's time zone in seconds. */
		TZONE,

		/** The date up to which the export covers the changes. */
		TO_DATE,

		/** The time up to which the export covers the changes. */
		TO_TIME
	}
}

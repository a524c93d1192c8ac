/*
 * Builds CSV text by passing a CsvListWriter, backed by an in-memory StringWriter and using the
 * Excel north-Europe preference, to a caller-supplied callback that writes the rows.
 * createCsvHttpResult wraps that text in a CSV HttpResult with a file download header. An
 * IOException while writing becomes an InternalServiceException, while a StorageException from the
 * callback passes through unchanged.
 */
package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Utility class for service module queries. */
public class CsvServiceUtils {

	private static final String CSV_FILE_EXTENSION = "csv";

	/** Creates a CSV {@link HttpResult} from the given content. */
	public static HttpResult createCsvHttpResult(String csvFileName,
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
					throws InternalServiceException, StorageException {
		HttpResult result = new HttpResult(EMimeType.CSV, createCsvString(csvWritingCallback));

		result.addFileDownloadHeader(csvFileName, CSV_FILE_EXTENSION);
		return result;
	}

	/** Creates a CSV string using the given content. */
	public static String createCsvString(
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
					throws InternalServiceException, StorageException {
		try (StringWriter stringWriter = new StringWriter();
				CsvListWriter csvListWriter = new CsvListWriter(stringWriter,
						CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {

			csvWritingCallback.accept(csvListWriter);
			// Flush before reading the buffer so that rows still held in the writer appear in the
			// string, because the writer is closed only after the return value is taken.
			csvListWriter.flush();
			return stringWriter.toString();
		} catch (IOException e) {
			throw new InternalServiceException("Error creating CSV string.", e);
		}
	}
}

package org.solmerio.engine.resource.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Base class of CSV parsers: reads the header line and converts each following row into a record.
 * 
 * @param <R>
 *            the type of the records
 */
public abstract class CSVParserBase<R> implements Iterable<R> {

	/** The configuration. */
	private final Configuration configuration;

	/** The header. */
	private List<String> header = Collections.emptyList();

	/** The records. */
	private final List<R> records = new ArrayList<>();

	/** Constructor. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/** Parses the CSV text of the reader; read or format errors become {@link SolmeRioException}s. */
	public void parseAndWrapExceptions(Reader reader) throws SolmeRioException {
		CsvPreference preference = new CsvPreference.Builder(configuration.quoteChar, configuration.delimiterChar,
				"\n").build();
		try (CsvListReader csvReader = new CsvListReader(reader, preference)) {
			String[] headerRow = csvReader.getHeader(true);
			if (headerRow == null) {
				if (!configuration.allowEmptyFiles) {
					throw new SolmeRioException("The CSV file is empty");
				}
				return;
			}
			header = Arrays.asList(headerRow);
			processHeader(header);
			List<String> row;
			while ((row = csvReader.read()) != null) {
				records.add(convertRow(row));
			}
		} catch (IOException | RuntimeException e) {
			throw new SolmeRioException("Invalid CSV: " + e.getMessage(), e);
		}
	}

	/** Checks and prepares the header before the rows are converted. */
	protected void processHeader(List<String> header) throws SolmeRioException {
		// no preparation by default
	}

	/** Converts a row into a record. */
	protected abstract R convertRow(List<String> row) throws SolmeRioException;

	/** Returns the header. */
	public List<String> getHeader() {
		return header;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<R> iterator() {
		return records.iterator();
	}

	/** Returns the records as stream. */
	public Stream<R> stream() {
		return records.stream();
	}

	/** The configuration of a CSV parser. */
	public static class Configuration {

		/** The delimiter of the values. */
		private char delimiterChar = ',';

		/** The quote character. */
		private char quoteChar = '"';

		/** Whether an empty file (without header) is allowed. */
		private boolean allowEmptyFiles = false;

		/** Sets the delimiter of the values. */
		public Configuration setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
			return this;
		}

		/** Sets the quote character. */
		public Configuration setQuoteChar(char quoteChar) {
			this.quoteChar = quoteChar;
			return this;
		}

		/** Sets whether an empty file (without header) is allowed. */
		public Configuration setAllowEmptyFiles(boolean allowEmptyFiles) {
			this.allowEmptyFiles = allowEmptyFiles;
			return this;
		}
	}
}

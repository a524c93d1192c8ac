package org.solmerio.engine.resource.csv;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * CSV parser whose columns are the constants of an enum (matched by name, in any case); the
 * records map the read columns to their values.
 * 
 * @param <E>
 *            the enum of the columns
 */
public class CSVEnumParser<E extends Enum<E>> extends CSVParserBase<Map<E, String>> {

	/** The enum of the columns. */
	private final Class<E> columns;

	/** The columns to read; the header must contain them. */
	private final EnumSet<E> readColumns;

	/** The position of each read column in the rows. */
	private final Map<E, Integer> positions;

	/** Constructor. */
	public CSVEnumParser(Class<E> columns, EnumSet<E> readColumns, Configuration configuration) {
		super(configuration);
		this.columns = columns;
		this.readColumns = readColumns;
		this.positions = new EnumMap<>(columns);
	}

	/** {@inheritDoc} */
	@Override
	protected void processHeader(List<String> header) throws SolmeRioException {
		for (int i = 0; i < header.size(); i++) {
			for (E column : readColumns) {
				if (header.get(i) != null && column.name().equals(header.get(i).trim().toUpperCase(Locale.ROOT))) {
					positions.put(column, i);
				}
			}
		}
		if (positions.size() < readColumns.size()) {
			EnumSet<E> missing = EnumSet.copyOf(readColumns);
			missing.removeAll(positions.keySet());
			throw new SolmeRioException("CSV header lacks the columns " + missing);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Map<E, String> convertRow(List<String> row) {
		Map<E, String> record = new EnumMap<>(columns);
		for (Map.Entry<E, Integer> position : positions.entrySet()) {
			if (position.getValue() < row.size()) {
				record.put(position.getKey(), row.get(position.getValue()));
			}
		}
		return record;
	}
}

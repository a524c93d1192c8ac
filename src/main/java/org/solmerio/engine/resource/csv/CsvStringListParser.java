package org.solmerio.engine.resource.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * CSV parser whose records are the rows' values.
 */
public class CsvStringListParser extends CSVParserBase<List<String>> {

	/** Constructor. */
	public CsvStringListParser(Configuration configuration) {
		super(configuration);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> convertRow(List<String> row) {
		return new ArrayList<>(row);
	}
}

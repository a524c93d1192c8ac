package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler reading an ABAP table dump: each element of the row name is a record, whose child
 * elements named like the column constants (in any case) hold the column values.
 * 
 * @param <E>
 *            the enum of the columns
 */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends DefaultHandler {

	/** The enum of the columns. */
	private final Class<E> columns;

	/** The name of the elements holding one record. */
	private final String rowElementName;

	/** The records read. */
	private final List<Map<E, String>> records = new ArrayList<>();

	/** The record being read, or <code>null</code> outside rows. */
	private Map<E, String> currentRecord;

	/** The column being read, or <code>null</code>. */
	private E currentColumn;

	/** The text of the current column. */
	private final StringBuilder text = new StringBuilder();

	/** Constructor. */
	public AbapTableDumpXmlHandler(Class<E> columns, String rowElementName) {
		this.columns = columns;
		this.rowElementName = rowElementName;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals(rowElementName)) {
			currentRecord = new EnumMap<>(columns);
		} else if (currentRecord != null) {
			currentColumn = null;
			for (E column : columns.getEnumConstants()) {
				if (column.name().equals(qName.toUpperCase(Locale.ROOT))) {
					currentColumn = column;
				}
			}
			text.setLength(0);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] characters, int start, int length) {
		if (currentColumn != null) {
			text.append(characters, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals(rowElementName) && currentRecord != null) {
			records.add(currentRecord);
			currentRecord = null;
		} else if (currentColumn != null) {
			currentRecord.put(currentColumn, text.toString().trim());
			currentColumn = null;
		}
	}

	/** Returns the records read. */
	public List<Map<E, String>> getRecords() {
		return records;
	}
}

package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parses an ABAP Export XML file containing a single table to a map for each row,
 * which is mapped from the enum cells to their corresponding text content.
 * A row from the ABAP Export XML is also called record.
 *
 * This class serves as a base class with common functionality for specific readers.
 *
 * A Java enum of the table headers/columns is expected. If only a subset of columns is needed, only those columns
 * should be contained in the passed enum class.
 *
 * @param <E> The table headers as an enum
 */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

    private String content;
    /**
     * Set by readRecords to the row being processed. getChildText and the read helpers are only
     * meaningful inside processRecord.
     */
    private Map<E, String> currentRecord;
    private Class<E> clazz;

    /**
     *
     * @param content The ABAP Export XML content
     * @param clazz The class of the table headers, i.e. the enum class of all table columns
     */
    public AbapExportXmlTableReaderBase(String content, Class<E> clazz) {
        // Illegal XML characters are fixed before storing, so SAX parsing in readRecords does not
        // fail on characters the table content may hold.
        this.content = XMLUtils.fixIllegalXmlChars(content);
        this.clazz = clazz;
    }

    /**
     * Iterates over all rows of the ABAP table, i.e. over all records, and calls the
     * processRecord() method for each record.
     * @throws GitBridgeException When some error occurs during the read or parse operation
     */
    protected void readRecords() throws GitBridgeException {
        // The record element name comes from the subclass, so the handler only collects rows under
        // that element.
        AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(clazz, getRecordElement().name());
        try {
            XMLUtils.parseSAX(content, handler);
        } catch (SAXException | IOException e) {
            throw new GitBridgeException("Unable to parse content.", e);
        }
        // All rows are parsed before any is processed. A parse error therefore means processRecord
        // is never called, not even for earlier rows.
        for (Map<E, String> record : handler.getRecords()) {
            currentRecord = record;
            processRecord();
        }
    }

    /**
     * The template method with which subclasses specify the record element.
     * @return The XML Element name as an enum representing the record. A value from the E enum.
     */
    protected abstract E getRecordElement();

    /**
     * The template method in which subclasses override in order to specify the reading operation.
     * @throws GitBridgeException When a particular error occurs, e.g. a field cannot be parsed.
     */
    protected abstract void processRecord() throws GitBridgeException;

    /**
     * In the ABAP Export XML format, element names are usually specified by two columns:
     * one for the name of the element and one for the type.
     * This method provides a common field read operation.
     * @param objectNameField the field in which the name value is contained.
     * @param objectTypeField the field in which the type value is contained.
     * @return the specific element name
     */
    protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField) {
        String objectName = getChildText(objectNameField);
        // The type cell must match an enum constant name exactly, otherwise valueOf throws.
        EAbapObjectType objectType = EAbapObjectType.valueOf(getChildText(objectTypeField));
        return new UniqueAbapElementName(objectName, objectType);
    }

    /**
     * Read the text from a cell (a string of the column)
     * @param field the field of the cell
     * @return the text of the cell
     */
    protected String getChildText(E field) {
        // Returns null for a column that is absent from the current record.
        return currentRecord.get(field);
    }

    /**
     * Reads date and time columns and returns the date and time information as
     * Instant, which is the time accuracy of Git commits.
     * @param dateField The enum (table-header) string representing the column of the date
     * @param timeField The enum (table-header) string representing the column of the time
     * @return the specified date time as {@link Instant}
     */
    protected Instant readDateAndTime(E dateField, E timeField, ZoneId sapTimeZone) {
        try {
            return AbapUtils.buildUpdateDate(getChildText(dateField), getChildText(timeField),
                    TimeZone.getTimeZone(sapTimeZone)).toInstant();
        } catch (ParseException e) {
            // An unparsable date or time gives null rather than an exception, so callers must
            // expect null.
            return null;
        }
    }

    /**
     * Returns the boolean value contained in the cell at the passed column.
     * In ABAP, an empty cell is false and a cell with an "X" represents the true boolean,
     * which is read as true.
     * @param field the enum, i.e the column, at which the boolean is contained.
     * @return the boolean value of the field
     */
    protected boolean readBoolean(E field) {
        // A missing cell is null here, and trim then throws a NullPointerException.
        String valueStr = getChildText(field).trim();
        if (valueStr.equals("X")) {
            return true;
        }
        // Anything other than an exact "X" falls through to parseBoolean. For example, "true" in
        // any case is true, while "x", "" or "1" are false.
        return Boolean.parseBoolean(valueStr);
    }

}

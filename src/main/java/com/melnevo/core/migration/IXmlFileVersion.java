package com.melnevo.core.migration;

/**
 * A version of an XML file format (exported dashboards, analysis profiles, project configurations). Each
 * version migrates the XML of its predecessor to its own format. Implemented by enums that list the
 * versions in order, oldest first.
 * 
 * @param <T>
 *            the type of the object stored in the XML.
 */
public interface IXmlFileVersion<T> {

	/** Migrates the XML written by the previous version to this version. */
	String migrate(String xml) throws MigrationException;
}

/*
 * Writes a FindingReport as UTF-8 XML through StAX, walking categories, groups and findings in the
 * order the report hands them out, which for categories and groups is the insertion order of their
 * LinkedHashMaps and for findings the creation order. writeReport nests one category element per
 * category and one group element per group, each with a name attribute, and writeFinding adds each
 * finding as an empty element with attributes. Any XMLStreamException becomes an unchecked
 * IllegalStateException.
 */
package org.solmerio.engine.commons.findings.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Writes finding reports as XML: <code>findings</code> with
 * <code>category</code>, <code>group</code> and <code>finding</code> elements.
 */
public class FindingReportIO {

	/** Writes the report to the stream (UTF-8). */
	public static void writeReport(FindingReport report, OutputStream out) {
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance()
					.createXMLStreamWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("findings");
			for (FindingCategory category : report.getCategories()) {
				writer.writeStartElement("category");
				writer.writeAttribute("name", category.getName());
				for (FindingGroup group : category.getGroups()) {
					writer.writeStartElement("group");
					writer.writeAttribute("name", group.getName());
					for (Finding finding : group.getFindings()) {
						writeFinding(writer, finding);
					}
					writer.writeEndElement();
				}
				// Each end element closes the innermost open one, so this order has to mirror the
				// nesting of the start elements.
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Could not write finding report", e);
		}
	}

	/** Writes one finding. */
	private static void writeFinding(XMLStreamWriter writer, Finding finding) throws XMLStreamException {
		// An empty element needs no end element, and the attributes written next attach to it only
		// if nothing else is written first.
		writer.writeEmptyElement("finding");
		// String.valueOf writes a null message as the text "null" instead of failing.
		writer.writeAttribute("message", String.valueOf(finding.getMessage()));
		ElementLocation location = finding.getLocation();
		// A finding without a location keeps only its message attribute.
		if (location == null) {
			return;
		}
		writer.writeAttribute("location", String.valueOf(location.getLocation()));
		writer.writeAttribute("uniformPath", String.valueOf(location.getUniformPath()));
		// Only text regions add line attributes; the qualified name of a QualifiedNameLocation is
		// not written.
		if (location instanceof TextRegionLocation) {
			writer.writeAttribute("startLine", String.valueOf(((TextRegionLocation) location).getRawStartLine()));
			writer.writeAttribute("endLine", String.valueOf(((TextRegionLocation) location).getRawEndLine()));
		}
	}
}

package org.solmerio.engine.dotnet.spcop;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads SPCop XML reports: each <code>Notification</code> element with the attributes <code>CheckId</code>,
 * <code>Severity</code> (CriticalError, Error, CriticalWarning, Warning, Information), <code>File</code>,
 * <code>Line</code> (optional) and <code>Message</code>.
 */
public class SPCopReportReader {

	/** Receives each finding. */
	@FunctionalInterface
	public interface ISpCopFindingConsumer {

		/** Takes a finding: message, file, rule id, line (-1 if unknown) and severity. */
		void accept(String message, String location, String ruleId, int lineNumber, ESpCopSeverity severity);
	}

	/** The consumer. */
	private final ISpCopFindingConsumer consumer;

	/** Constructor. */
	public SPCopReportReader(ISpCopFindingConsumer consumer) {
		this.consumer = consumer;
	}

	/** Reads the report. */
	public void loadReport(ITextElement report) throws SolmeRioException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report.getTextContent())))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read SPCop report " + report.getUniformPath(), e);
		}

		NodeList notifications = root.getElementsByTagName("Notification");
		for (int i = 0; i < notifications.getLength(); i++) {
			Element notification = (Element) notifications.item(i);
			String line = notification.getAttribute("Line").trim();
			try {
				consumer.accept(notification.getAttribute("Message"), notification.getAttribute("File"),
						notification.getAttribute("CheckId"), line.isEmpty() ? -1 : Integer.parseInt(line),
						parseSeverity(notification.getAttribute("Severity")));
			} catch (IllegalArgumentException e) {
				throw new SolmeRioException("Invalid notification in SPCop report " + report.getUniformPath(), e);
			}
		}
	}

	/** Parses a severity such as "CriticalWarning". */
	private static ESpCopSeverity parseSeverity(String severity) {
		return ESpCopSeverity.valueOf(severity.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase());
	}
}

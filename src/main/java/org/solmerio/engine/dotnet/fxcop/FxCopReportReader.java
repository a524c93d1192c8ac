package org.solmerio.engine.dotnet.fxcop;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads FxCop XML reports: each Issue of a Message (in a Namespace, Type or Member) with the rule
 * of the message (TypeName, CheckId and the rule's Name from the Rules section).
 */
public class FxCopReportReader {

	/** Receives each issue. */
	@FunctionalInterface
	public interface IFxCopFindingConsumer {

		/** Takes an issue: message, source directory and file (empty if unknown), rule, type, line, check id and name. */
		void accept(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName);
	}

	/** The consumer. */
	private final IFxCopFindingConsumer consumer;

	/** Constructor. */
	public FxCopReportReader(IFxCopFindingConsumer consumer) {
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
			throw new SolmeRioException("Could not read FxCop report " + report.getUniformPath(), e);
		}

		Map<String, String> ruleNames = new HashMap<>();
		NodeList rules = root.getElementsByTagName("Rule");
		for (int i = 0; i < rules.getLength(); i++) {
			Element rule = (Element) rules.item(i);
			NodeList names = rule.getElementsByTagName("Name");
			if (names.getLength() > 0) {
				ruleNames.put(rule.getAttribute("TypeName"), names.item(0).getTextContent().trim());
			}
		}

		NodeList messages = root.getElementsByTagName("Message");
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			String ruleId = message.getAttribute("TypeName");
			String type = getEnclosingType(message);
			NodeList issues = message.getElementsByTagName("Issue");
			for (int j = 0; j < issues.getLength(); j++) {
				Element issue = (Element) issues.item(j);
				String line = issue.getAttribute("Line");
				consumer.accept(issue.getTextContent().trim(), issue.getAttribute("Path"), issue.getAttribute("File"),
						ruleId, type, line.isEmpty() ? -1 : Integer.parseInt(line), message.getAttribute("CheckId"),
						ruleNames.getOrDefault(ruleId, ruleId));
			}
		}
	}

	/** Returns the full name of the type (or namespace) the message is about. */
	private static String getEnclosingType(Element message) {
		String type = null;
		String namespace = null;
		for (Node node = message.getParentNode(); node instanceof Element; node = node.getParentNode()) {
			Element element = (Element) node;
			if (element.getTagName().equals("Type") && type == null) {
				type = element.getAttribute("Name");
			} else if (element.getTagName().equals("Namespace") && namespace == null) {
				namespace = element.getAttribute("Name");
			}
		}
		if (type == null) {
			return namespace;
		}
		if (namespace == null || namespace.isEmpty()) {
			return type;
		}
		return namespace + "." + type;
	}
}

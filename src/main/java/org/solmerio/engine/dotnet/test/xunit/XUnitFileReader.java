/*
 * Turns an xUnit.net XML report into a StringSetNode tree, with one child for each test element
 * found anywhere in the document. A test is identified by its type and method when both attributes
 * are present. Each test gets a result string from getResult and an execution time converted from
 * seconds to milliseconds.
 */
package org.solmerio.engine.dotnet.test.xunit;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.commons.node.StringSetNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads xUnit.net XML reports (assemblies/assembly/collection/test): each test becomes a leaf
 * below the report node, with its id from its type and method and the values "test result" and
 * "execution time" (milliseconds, as the test executions store it).
 */
public class XUnitFileReader {

	/** Reads the report. */
	public StringSetNode process(ITextElement report) throws SolmeRioException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report.getTextContent())))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read xUnit report " + report.getUniformPath(), e);
		}
		StringSetNode reportNode = new StringSetNode(report.getUniformPath());
		NodeList tests = root.getElementsByTagName("test");
		for (int i = 0; i < tests.getLength(); i++) {
			Element test = (Element) tests.item(i);
			String name = test.getAttribute("name");
			String id = name;
			// Both type and method must be non-empty, otherwise the display name is the id; type
			// "NS.Tests" and method "Run" give "NS/Tests/Run".
			if (!test.getAttribute("type").isEmpty() && !test.getAttribute("method").isEmpty()) {
				id = test.getAttribute("type").replace('.', '/') + "/" + test.getAttribute("method");
			}
			StringSetNode testNode = new StringSetNode(id, name);
			testNode.setValue("test result", getResult(test));
			String time = test.getAttribute("time");
			// The time attribute is in seconds, so "0.25" becomes 250.0 ms; a missing time stores
			// 0.
			testNode.setValue("execution time", time.isEmpty() ? 0.0 : Double.parseDouble(time) * 1000);
			reportNode.addChild(testNode);
		}
		return reportNode;
	}

	/** Returns the result string of a test. */
	private static String getResult(Element test) {
		String message = "";
		// A message element wins over a reason element, and only the first one found at any depth
		// is used; if there is neither, the result gets no suffix.
		for (String tag : new String[] { "message", "reason" }) {
			NodeList elements = test.getElementsByTagName(tag);
			if (elements.getLength() > 0) {
				message = elements.item(0).getTextContent().trim();
				break;
			}
		}
		switch (test.getAttribute("result")) {
		case "Pass":
			return "passed";
		case "Skip":
			return message.isEmpty() ? "skipped" : "skipped: " + message;
		case "Fail":
			return message.isEmpty() ? "failure" : "failure: " + message;
		// Any result other than Pass, Skip or Fail, including a missing attribute, is reported as
		// an error.
		default:
			return message.isEmpty() ? "error" : "error: " + message;
		}
	}
}

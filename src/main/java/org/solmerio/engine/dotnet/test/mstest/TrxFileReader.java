/*
 * Turns an MSTest .trx result file into a tree of StringSetNode objects. process parses the XML
 * and first maps each test definition id to its class name, taken from the TestMethod elements. It
 * then walks every UnitTestResult and joins it to that map by its testId to build an id. For each
 * result it stores the outcome string from getResult and the duration converted to milliseconds.
 */
package org.solmerio.engine.dotnet.test.mstest;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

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
 * Reads MSTest result files (.trx): each UnitTestResult becomes a leaf below the report node, with
 * its id from the class and name of its test definition and the values "test result" and
 * "execution time" (milliseconds, as the test executions store it).
 */
public class TrxFileReader {

	/** Reads the report. */
	public StringSetNode process(ITextElement report) throws SolmeRioException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A report that declares a DOCTYPE fails to parse and ends in the SolmeRioException
			// below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report.getTextContent())))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read TRX report " + report.getUniformPath(), e);
		}
		Map<String, String> classNames = new HashMap<>();
		NodeList methods = root.getElementsByTagName("TestMethod");
		for (int i = 0; i < methods.getLength(); i++) {
			Element method = (Element) methods.item(i);
			// The TestMethod's parent is taken as the UnitTest definition, whose id attribute is
			// what a UnitTestResult refers to as testId.
			Element unitTest = (Element) method.getParentNode();
			String className = method.getAttribute("className");
			// the class name may be followed by the assembly name
			classNames.put(unitTest.getAttribute("id"), className.split(",")[0].trim());
		}
		StringSetNode reportNode = new StringSetNode(report.getUniformPath());
		NodeList results = root.getElementsByTagName("UnitTestResult");
		for (int i = 0; i < results.getLength(); i++) {
			Element result = (Element) results.item(i);
			String name = result.getAttribute("testName");
			String className = classNames.get(result.getAttribute("testId"));
			// A result whose definition is unknown or has no class keeps the bare test name as id;
			// otherwise class "NS.MyTests" and name "TestA" give "NS/MyTests/TestA".
			String id = name;
			if (className != null && !className.isEmpty()) {
				id = className.replace('.', '/') + "/" + name;
			}
			StringSetNode testNode = new StringSetNode(id, name);
			testNode.setValue("test result", getResult(result));
			String duration = result.getAttribute("duration");
			double seconds = 0;
			if (!duration.isEmpty()) {
				// Duration is read as hours:minutes:seconds, so "00:01:02.5" gives 0*3600 + 1*60 +
				// 2.5 = 62.5 s, stored below as 62500 ms; a missing duration stores 0.
				String[] parts = duration.split(":");
				seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
						+ Double.parseDouble(parts[2]);
			}
			testNode.setValue("execution time", seconds * 1000);
			reportNode.addChild(testNode);
		}
		return reportNode;
	}

	/** Returns the result string of a test result. */
	private static String getResult(Element result) {
		String outcome = result.getAttribute("outcome");
		NodeList messages = result.getElementsByTagName("Message");
		// Only the first Message element below the result is used, found at any depth.
		String message = messages.getLength() > 0 ? messages.item(0).getTextContent().trim() : "";
		switch (outcome) {
		case "Passed":
			return "passed";
		case "NotExecuted":
		case "Inconclusive":
			return "skipped";
		case "Failed":
			return message.isEmpty() ? "failure" : "failure: " + message;
		default:
			return message.isEmpty() ? "error" : "error: " + message;
		}
	}
}

package org.solmerio.engine.java.junit;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.commons.node.StringSetNode;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads JUnit XML reports (testsuites/testsuite/testcase) into a node tree: the report node, a
 * node per test suite and a leaf per test case with the values "test result" ("passed",
 * "skipped", "failure: message", "error: message") and "execution time" (milliseconds, as the test
 * executions store it).
 */
public class JUnitReportReader {

	/** Whether the ids of the test cases are qualified with their class names. */
	private final boolean qualifiedTestIds;

	/** The processor info. */
	private ISolmeRioProcessorInfo processorInfo;

	/** Constructor. */
	public JUnitReportReader(boolean qualifiedTestIds) {
		this.qualifiedTestIds = qualifiedTestIds;
	}

	/** Sets the processor info. */
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Reads the report. */
	public StringSetNode process(ITextElement report) throws SolmeRioException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report.getTextContent())))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read JUnit report " + report.getUniformPath(), e);
		}
		StringSetNode reportNode = new StringSetNode(report.getUniformPath());
		NodeList suites = root.getElementsByTagName("testsuite");
		if (root.getTagName().equals("testsuite")) {
			reportNode.addChild(createSuiteNode(root));
		}
		for (int i = 0; i < suites.getLength(); i++) {
			reportNode.addChild(createSuiteNode((Element) suites.item(i)));
		}
		if (processorInfo != null) {
			processorInfo.getLogger().debug("Read " + reportNode.getChildren().length + " test suites from "
					+ report.getUniformPath());
		}
		return reportNode;
	}

	/** Creates the node of a test suite with its test cases. */
	private StringSetNode createSuiteNode(Element suite) {
		String suiteName = suite.getAttribute("name");
		StringSetNode suiteNode = new StringSetNode(suiteName);
		for (Node child = suite.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element) || !((Element) child).getTagName().equals("testcase")) {
				continue;
			}
			Element testCase = (Element) child;
			String name = testCase.getAttribute("name");
			String className = testCase.getAttribute("classname");
			if (className.isEmpty()) {
				className = suiteName;
			}
			String id = name;
			if (qualifiedTestIds) {
				id = className.replace('.', '/') + "/" + name;
			}
			StringSetNode testNode = new StringSetNode(id, name);
			testNode.setValue("test result", getResult(testCase));
			String time = testCase.getAttribute("time");
			testNode.setValue("execution time", time.isEmpty() ? 0.0 : Double.parseDouble(time.replace(",", "")) * 1000);
			suiteNode.addChild(testNode);
		}
		return suiteNode;
	}

	/** Returns the result string of a test case. */
	private static String getResult(Element testCase) {
		for (String outcome : new String[] { "failure", "error", "skipped" }) {
			NodeList elements = testCase.getElementsByTagName(outcome);
			if (elements.getLength() == 0) {
				continue;
			}
			Element element = (Element) elements.item(0);
			String message = element.getAttribute("message");
			if (message.isEmpty()) {
				message = element.getTextContent().trim();
			}
			if (message.isEmpty()) {
				return outcome;
			}
			return outcome + ": " + message;
		}
		return "passed";
	}
}

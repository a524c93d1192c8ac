package org.solmerio.engine.java.findbugs;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.logging.ILogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a FindBugs/SpotBugs XML report (BugCollection): the source directories of the project,
 * the bug patterns' short descriptions (into {@link FindbugsMessageManager}) and each bug instance,
 * handed to the subclass as a region finding (its primary source line) or a file finding.
 */
public abstract class FindBugsReportConsumerBase {

	/** The report. */
	private final ITextElement report;

	/** The logger. */
	protected final ILogger logger;

	/** Constructor. */
	public FindBugsReportConsumerBase(ITextElement report, ILogger logger) throws SolmeRioException {
		this.report = report;
		this.logger = logger;
	}

	/** Reads the report and creates the findings. */
	public void load() throws SolmeRioException {
		Element root = parse().getDocumentElement();
		for (Element srcDir : elements(root, "SrcDir")) {
			addSourceDir(srcDir.getTextContent().trim());
		}
		for (Element pattern : elements(root, "BugPattern")) {
			NodeList descriptions = pattern.getElementsByTagName("ShortDescription");
			if (descriptions.getLength() > 0) {
				FindbugsMessageManager.getInstance().addShortDescription(pattern.getAttribute("type"),
						descriptions.item(0).getTextContent());
			}
		}
		for (Element bug : elements(root, "BugInstance")) {
			String type = bug.getAttribute("type");
			if (ignoreFindingType(type) || ignoreFindingCategory(bug.getAttribute("category"))) {
				continue;
			}
			String message = getMessage(bug, type);
			Element sourceLine = getPrimarySourceLine(bug);
			if (sourceLine == null || sourceLine.getAttribute("sourcepath").isEmpty()) {
				logger.warn("FindBugs finding " + type + " has no source location.");
				continue;
			}
			String path = sourceLine.getAttribute("sourcepath");
			String start = sourceLine.getAttribute("start");
			if (start.isEmpty()) {
				createFileFinding(type, message, path);
				continue;
			}
			String end = sourceLine.getAttribute("end");
			if (!createRegionFinding(path, type, message, Integer.valueOf(start),
					Integer.valueOf(end.isEmpty() ? start : end))) {
				logger.warn("Could not create FindBugs finding " + type + " in " + path);
			}
		}
	}

	/** Returns the long (or short) message of the bug instance, else its type. */
	private static String getMessage(Element bug, String type) {
		for (String tag : new String[] { "LongMessage", "ShortMessage" }) {
			NodeList messages = bug.getElementsByTagName(tag);
			if (messages.getLength() > 0) {
				return messages.item(0).getTextContent().trim();
			}
		}
		return type;
	}

	/** Returns the source line of the bug: its own, else that of its (first) class or method. */
	private static Element getPrimarySourceLine(Element bug) {
		Element fallback = null;
		for (Element sourceLine : elements(bug, "SourceLine")) {
			if (sourceLine.getParentNode() == bug) {
				return sourceLine;
			}
			if (fallback == null) {
				fallback = sourceLine;
			}
		}
		return fallback;
	}

	/** Returns the descendants of the given name. */
	private static Iterable<Element> elements(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/** Parses the report. */
	private Document parse() throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(report.getTextContent())));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read FindBugs report " + report.getUniformPath(), e);
		}
	}

	/** Takes a source directory of the analyzed project. */
	protected abstract void addSourceDir(String srcDir);

	/** Creates a finding for a whole file. */
	protected abstract void createFileFinding(String findbugsRule, String message, String sourcePath)
			throws SolmeRioException;

	/** Creates a finding for lines of a file; returns whether it was created. */
	protected abstract boolean createRegionFinding(String sourcePath, String findbugsRule, String message,
			Integer startLine, Integer endLine) throws SolmeRioException;

	/** Returns whether findings of the bug type are left out. */
	protected abstract boolean ignoreFindingType(String type);

	/** Returns whether findings of the category are left out. */
	protected abstract boolean ignoreFindingCategory(String category);
}

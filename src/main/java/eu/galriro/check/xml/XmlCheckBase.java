package eu.galriro.check.xml;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.io.IOException;
import java.util.Set;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class for all XML checks. Handles parsing the XML and managing the results.
 */
public abstract class XmlCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Runs before getHandler, so a subclass can prepare state before its handler is created.
		preProcess();

		XmlCheckHandlerBase handler = getHandler();
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(context.getTextContent()), handler);
		} catch (SAXException | IOException e) {
			// Parse failures abort the check with the file's uniform path in the message, so no
			// findings are copied.
			throw new CheckException("Unable to parse " + context.getUniformPath(), e);
		}

		copyFindingsToContext(handler.getFindings());
	}

	/**
	 * Copy all relevant data to the context.
	 */
	private void copyFindingsToContext(Set<XmlCheckHandlerBase.XmlFinding> xmlFindings) throws CheckException {
		for (XmlCheckHandlerBase.XmlFinding xmlFinding : xmlFindings) {
			int line = xmlFinding.getLine();
			// A line of -1 marks a finding without a position; it is created without a line range.
			if (line == -1) {
				createFinding(xmlFinding.getMessage());
			} else {
				// Start and end are the same line, giving a one-line range.
				createFinding(xmlFinding.getMessage(), line, line);
			}
		}
	}

	/**
	 * Return a specialised implementation of {@link XmlCheckHandlerBase} for processing each node of the XML.
	 */
	public abstract XmlCheckHandlerBase getHandler();

	/**
	 * Preprocessing step before parsing the XML
	 */
	protected void preProcess() throws CheckException {
	}
}

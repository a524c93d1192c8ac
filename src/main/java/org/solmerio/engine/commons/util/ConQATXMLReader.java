package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class of readers of XML reports. The names of the elements and
 * attributes are those of the constants of the enums E and A. Processors
 * visit the children or descendants of the current element and read its
 * attributes and text.
 */
public abstract class ConQATXMLReader<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The XML. */
	private final String content;

	/** The element that is processed. */
	private Element currentElement;

	/** Constructor. */
	protected ConQATXMLReader(String content, Class<A> attributeClass) {
		this.content = content;
	}

	/** Returns the location of the XML for error messages. */
	protected abstract String getLocation();

	/**
	 * Parses the XML; afterwards its root element is the current one.
	 * 
	 * @throws SolmeRioException
	 *             if the XML can not be parsed.
	 */
	protected void parseAndWrapExceptions() throws SolmeRioException {
		try {
			currentElement = XMLUtils.parse(XMLUtils.toInputSource(content)).getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not parse XML in " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	/** Calls the processor for each child of the current element that is its target element. */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		process(XMLUtils.elementNodes(currentElement.getChildNodes()), processor);
	}

	/** Calls the processor for each descendant of the current element that is its target element. */
	protected void processDecendantElements(IXMLElementProcessor<E, X> processor) throws X {
		NodeList descendants = currentElement.getElementsByTagName(processor.getTargetElement().name());
		process(XMLUtils.elementNodes(descendants), processor);
	}

	/** Calls the processor for the elements that are its target element, each as current element. */
	private void process(List<Element> elements, IXMLElementProcessor<E, X> processor) throws X {
		Element parent = currentElement;
		try {
			for (Element element : elements) {
				if (element.getTagName().equals(processor.getTargetElement().name())) {
					currentElement = element;
					processor.process();
				}
			}
		} finally {
			currentElement = parent;
		}
	}

	/** Returns the attribute of the current element, <code>null</code> if it is absent. */
	protected String getStringAttribute(A attribute) {
		if (!currentElement.hasAttribute(attribute.name())) {
			return null;
		}
		return currentElement.getAttribute(attribute.name());
	}

	/**
	 * Returns the attribute of the current element.
	 * 
	 * @throws SolmeRioException
	 *             if it is absent or empty.
	 */
	protected String getNonEmptyStringAttribute(A attribute) throws SolmeRioException {
		String value = getStringAttribute(attribute);
		if (value == null || value.isEmpty()) {
			throw new SolmeRioException("Missing attribute " + attribute.name() + " of element "
					+ currentElement.getTagName() + " in " + getLocation());
		}
		return value;
	}

	/** Returns the attribute of the current element as number, -1 if it is absent or no number. */
	protected int getIntAttribute(A attribute) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Returns the text content of the current element. */
	protected String getText() {
		StringBuilder text = new StringBuilder();
		NodeList children = currentElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}
}

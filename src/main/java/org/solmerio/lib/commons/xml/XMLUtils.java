package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods for XML. The parsers load no external DTDs or entities
 * (reports refer to DTDs that are not at hand, and no network access is
 * wanted).
 */
public class XMLUtils {

	/** Feature that turns off loading external DTDs. */
	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	/** Feature that turns off loading external general entities. */
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";

	/** Returns an input source reading the XML text. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Parses the XML text with the SAX handler. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/** Parses the XML input with the SAX handler. */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(LOAD_EXTERNAL_DTD, false);
			factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException("No SAX parser available: " + e.getMessage(), e);
		}
	}

	/** Parses the XML input into a DOM document. */
	public static Document parse(InputSource input) throws SAXException, IOException {
		return createDocumentBuilder().parse(input);
	}

	/** Parses the XML file into a DOM document. */
	public static Document parse(File file) throws SAXException, IOException {
		return createDocumentBuilder().parse(file);
	}

	/** Returns a document builder that loads no external DTDs. */
	private static DocumentBuilder createDocumentBuilder() throws SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(LOAD_EXTERNAL_DTD, false);
			factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAXException("No DOM parser available: " + e.getMessage(), e);
		}
	}

	/** Returns a StAX event reader for the input (byte or character stream). */
	public static XMLEventReader createStAXParser(InputSource input) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		if (input.getCharacterStream() != null) {
			return factory.createXMLEventReader(input.getCharacterStream());
		}
		return factory.createXMLEventReader(input.getByteStream());
	}

	/** Returns the document as XML text. */
	public static String print(Document document) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/** Returns the element nodes of the list, in order. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** Returns the child elements of the element with the name. */
	public static List<Element> getNamedChildren(Element element, String name) {
		List<Element> result = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			if (child.getTagName().equals(name)) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the first child element with the name, or null. */
	public static Element getNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	/** Returns the text content of the first child element with the name, or null. */
	public static String getNamedChildContent(Element element, String name) {
		Element child = getNamedChild(element, name);
		if (child == null) {
			return null;
		}
		return child.getTextContent();
	}

	/** Returns the elements below the element (or it itself) that have no child elements, in document order. */
	public static List<Element> leafElementNodes(Element element) {
		List<Element> result = new ArrayList<>();
		List<Element> children = elementNodes(element.getChildNodes());
		if (children.isEmpty()) {
			result.add(element);
		}
		for (Element child : children) {
			result.addAll(leafElementNodes(child));
		}
		return result;
	}

	/**
	 * Removes the characters XML 1.0 does not allow (control characters but
	 * tab, line feed and carriage return; surrogates without partner; U+FFFE,
	 * U+FFFF).
	 */
	public static String fixIllegalXmlChars(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length();) {
			int codePoint = text.codePointAt(i);
			if (codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD || (codePoint >= 0x20 && codePoint <= 0xD7FF)
					|| (codePoint >= 0xE000 && codePoint <= 0xFFFD) || (codePoint >= 0x10000 && codePoint <= 0x10FFFF)) {
				result.appendCodePoint(codePoint);
			}
			i += Character.charCount(codePoint);
		}
		return result.toString();
	}
}

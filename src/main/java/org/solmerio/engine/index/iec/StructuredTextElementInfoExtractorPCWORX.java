package org.solmerio.engine.index.iec;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.ITokenElementInfoExtractor;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts structured text and variable declarations for Structured Text processing units embedded in PC WORX
 * PLCopen XML files, i.e. Functions/Function blocks/Programs.
 * 
 */
public class StructuredTextElementInfoExtractorPCWORX implements ITokenElementInfoExtractor {

	/** Maps the PLCopen XML {@code @pouType} attribute to what expected in a valid structured text block. */
	private static final Map<String, String> pouTypes = new HashMap<String, String>();

	static {
		// Keys are the PLCopen pouType attribute values. Any other value maps to null, and the
		// text is then not wrapped.
		pouTypes.put("function", "FUNCTION");
		pouTypes.put("functionBlock", "FUNCTION_BLOCK");
		pouTypes.put("program", "PROGRAM");
	}

	/** {@inheritDoc} */
	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath,
			ISolmeRioLogger logger) throws SolmeRioException {

		// This check reads the start of the XML a second time before the full DOM parse below.
		CCSMAssert.isTrue(canExtractFromSourceFile(language, content, uniformPath, logger),
				"Tried to extract embedded code with non-appliccable extractor.");

		return createStructuredTextElement(uniformPath, content, logger);
	}

	/**
	 * Returns the {@link BasicTokenElementInfo} for the given ST processing unit.
	 * 
	 * In case parsing the PLCopen XML format fails, the element is also created and a warning logged.
	 */
	static BasicTokenElementInfo createStructuredTextElement(String uniformPath, byte[] data, ISolmeRioLogger logger) {

		String pouType = null;
		String pouName = null;
		String pouReturnType = null;
		String structuredText = "";
		List<Deletion> deletions = new ArrayList<>();
		List<TokenElementDetailBase> details = Collections.emptyList();

		// Always decoded as UTF-8, whatever encoding the XML declaration names.
		String content = new String(data, Charset.forName("utf-8"));

		// strip BOM from XML
		if (content.startsWith("\ufeff")) {
			// After decoding, the BOM would be a character in front of the XML declaration.
			content = content.substring("\ufeff".length());
		}

		// On a parse failure the element is still returned, with empty text and no variable
		// details.
		try {
			// we trim in advance to allow proper error handling in case there are already empty lines or spaces before
			// the header
			Document document = XMLUtils.parse(new InputSource(new StringReader(content.trim())));

			structuredText = extractStructuredText(uniformPath, document, logger);

			// A missing pou node or attribute gives "", which also maps to null here.
			pouType = pouTypes.get(extractPouAttribute(uniformPath, document, "pouType", logger));
			pouName = extractPouAttribute(uniformPath, document, "name", logger);
			if ("FUNCTION".equals(pouType)) {
				// Only functions carry a return type in the IEC header.
				pouReturnType = extractPouReturnType(uniformPath, document, logger);
			}

			// assemble a normalized processing unit according to the IEC 61131-3 declarations
			if (!structuredText.isEmpty() && pouType != null && !pouName.isEmpty()
					&& (!pouType.equals("FUNCTION") || pouReturnType != null)) {
				// Example: FUNCTION, "Foo" and "INT" give "FUNCTION Foo : INT", then the body,
				// then "END_FUNCTION".
				String prefix = pouType + " " + pouName;
				if (pouType.equals("FUNCTION")) {
					prefix += " : " + pouReturnType;
				}
				structuredText = prefix + "\n" + structuredText + "\n" + "END_" + pouType;
			}

			// Declarations are parsed even when the text could not be wrapped.
			details = parseVariableDeclarations(uniformPath, document, logger);

		} catch (IOException | SAXException e) {
			logger.warn("Could not parse Structured Text from " + uniformPath, e);
		}

		return new BasicTokenElementInfo(uniformPath, ELanguage.IEC61131, structuredText, deletions, details);

	}

	/**
	 * Returns the processing unit/top-level attribute with the given name
	 */
	private static String extractPouAttribute(String uniformPath, Document document, String attribute,
			ISolmeRioLogger logger) {
		// Returns "" both when there is no pou node and when the attribute is absent. Only the
		// first pou node is used.
		NodeList pouNodes = document.getElementsByTagName("pou");
		if (pouNodes.getLength() < 1) {
			return "";
		}

		if (pouNodes.getLength() > 1) {
			logger.warn("More than one <pou> node in " + uniformPath);
		}

		Element pouNode = (Element) pouNodes.item(0);
		return pouNode.getAttribute(attribute);
	}

	/**
	 * Returns the processing unit/returnType tag for the given function
	 */
	private static String extractPouReturnType(String uniformPath, Document document, ISolmeRioLogger logger) {
		NodeList returnTypeNodes = document.getElementsByTagName("returnType");
		if (returnTypeNodes.getLength() < 1) {
			return "";
		}

		if (returnTypeNodes.getLength() > 1) {
			logger.warn("More than one <returnType> node in " + uniformPath);
		}

		// Returns null if the returnType node has no nested type element.
		return getTypeNameFromChildElement(uniformPath, (Element) returnTypeNodes.item(0), logger);

	}

	/**
	 * Extracts the structured text from the XML tree
	 */
	private static String extractStructuredText(String uniformPath, Document document, ISolmeRioLogger logger) {
		String structuredText = "";
		NodeList stNodes = document.getElementsByTagName("ST");
		if (stNodes.getLength() >= 1) {
			if (stNodes.getLength() > 1) {
				logger.warn("More than one <ST> node in " + uniformPath);
			}

			// Only the first ST node is used; the text of its p elements is concatenated with no
			// separator.
			Element stNode = XMLUtils.elementNodes(stNodes).get(0);
			List<Element> pNodes = XMLUtils.elementNodes(stNode.getElementsByTagName("p"));
			for (Element pNode : pNodes) {
				structuredText += pNode.getTextContent();
			}
		} else {
			logger.warn("No structured text found in " + uniformPath);
		}

		return structuredText;
	}

	/**
	 * Extracts all variable information
	 */
	private static List<TokenElementDetailBase> parseVariableDeclarations(String uniformPath, Document document,
			ISolmeRioLogger logger) {
		List<TokenElementDetailBase> details = new ArrayList<>();

		// A single detail collects input, local and external variables, so the list always has
		// exactly one entry, even if there are no variables.
		VariableDeclarationDetail detail = new VariableDeclarationDetail();
		details.add(detail);

		parseNodes(uniformPath, document, "inputVars", detail::addInputVariable, logger);
		parseNodes(uniformPath, document, "localVars", detail::addLocalVariable, logger);
		parseNodes(uniformPath, document, "externalVars", detail::addExternalVariable, logger);

		return details;
	}

	/**
	 * Extracts the relevant variable information including name and declared type of a given Document's children
	 * {@code nameOfHead} and stores it using the given consumer
	 **/
	private static void parseNodes(String uniformPath, Document document, String nameOfHead,
			BiConsumer<String, String> add, ISolmeRioLogger logger) {
		String type;
		NodeList nodes = document.getElementsByTagName(nameOfHead);
		if (nodes.getLength() == 0) {
			return;
		}
		// Only the first element of each kind is read. Variables are then found at any depth below
		// it.
		Element head = (Element) nodes.item(0);

		for (Element e : XMLUtils.elementNodes(head.getElementsByTagName("variable"))) {
			String name = e.getAttribute("name");
			type = "";
			NodeList typeNodes = e.getElementsByTagName("type");
			// A variable without a type element is skipped and not recorded.
			if (typeNodes.getLength() < 1) {
				logger.error("Declararation of variable '" + name + "' in element '" + uniformPath
						+ "' has no nested element <type>. Ignoring the declaration.");
				continue;
			}

			type = getTypeNameFromChildElement(uniformPath, (Element) typeNodes.item(0), logger);

			// Null means no nested element names the type. The variable is skipped and the error
			// is already logged.
			if (type == null) {
				continue;
			}

			add.accept(name, type);
		}
	}

	/**
	 * Returns the tag name identifying the type of a declaration
	 */
	private static String getTypeNameFromChildElement(String uniformPath, Element typeElement, ISolmeRioLogger logger) {
		// The first leaf decides the type. For example, an elementary type such as <INT/> yields
		// "INT".
		List<Element> leaves = XMLUtils.leafElementNodes(typeElement);
		if (leaves.size() < 1) {
			logger.error("No nested element specifying the actual type in " + uniformPath);
			return null;
		}

		Element typeElementChild = leaves.get(0);
		// Derived types name the user type in an attribute instead of in the element name.
		if ("derived".equals(typeElementChild.getLocalName())) {
			return typeElementChild.getAttribute("name");
		}

		return typeElementChild.getLocalName();
	}

	/**
	 * Decides whether an XML byte array is in the PC WORX PLCopen format
	 */
	private static boolean isStructuredTextCodeEmbeddedInXML(ELanguage language, byte[] content,
			ISolmeRioLogger logger) {
		// Non-XML content is rejected without parsing.
		if (language != ELanguage.XML) {
			return false;
		}

		XMLEventReader xmlReader = null;
		try {
			xmlReader = XMLUtils.createStAXParser(new InputSource(new ByteArrayInputStream(content)));
			int startedElements = 0;
			boolean foundExpectedProjectTag = false;
			boolean foundExpectedFileHeaderTag = false;

			while (xmlReader.hasNext()) {
				XMLEvent event = xmlReader.nextEvent();
				if (event.getEventType() != XMLEvent.START_ELEMENT) {
					continue;
				}

				// only the first two elements are inspected
				if (++startedElements > 2) {
					break;
				}

				StartElement startElementEvent = event.asStartElement();
				if (startElementEvent.getName() == null) {
					continue;
				}

				// only a part of the PLCopen namespace is matched
				if ("project".equals(startElementEvent.getName().getLocalPart())
						&& startElementEvent.getName().getNamespaceURI().contains("xml/PLCopen/TC6_XML")) {
					foundExpectedProjectTag = true;
				}

				Attribute productNameAttribute = startElementEvent.getAttributeByName(QName.valueOf("productName"));
				// The product name is compared case-insensitively.
				if ("fileHeader".equals(startElementEvent.getName().getLocalPart()) && productNameAttribute != null
						&& "PC WORX".equalsIgnoreCase(productNameAttribute.getValue())) {
					foundExpectedFileHeaderTag = true;
				}

			}

			return foundExpectedProjectTag && foundExpectedFileHeaderTag;
		} catch (XMLStreamException e) {
			// Malformed XML is treated as not being PC WORX, so it is not an error.
			logger.warn("Exception during parsing of XML file. Assuming that there is no ST code embedded in this file.",
					e);
			return false;
		} finally {
			// The reader is closed on every exit path, including the early break.
			if (xmlReader != null) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					logger.warn("Could not close XML file parser", e);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath,
			ISolmeRioLogger logger) {
		return isStructuredTextCodeEmbeddedInXML(language, content, logger);
	}

}

package org.solmerio.engine.resource.text;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods for text elements.
 */
public class TextElementUtils {

	/** Creates a text element holding the given content in memory. */
	public static ITextElement createInMemoryTextElement(String uniformPath, String content) {
		return new TextElement(new InMemoryContentAccessor(uniformPath, content.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}

	/** Returns the number of lines of the (filtered) text content. */
	public static int countLOC(ITextElement element) throws SolmeRioException {
		return new LineOffsetConverter(element.getTextContent()).getLineCount();
	}

	/**
	 * Converts a region of filtered offsets (inclusive) to the region of the 1-based lines of the
	 * unfiltered content it covers.
	 */
	public static Region convertFilteredOffsetRegionToRawLineRegion(ITextElement element, OffsetBasedRegion region)
			throws SolmeRioException {
		int startLine = element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(region.getStart()));
		int endLine = element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(region.getEnd()));
		return new Region(startLine, endLine);
	}

	/** Parses the text content of the element as XML with the given SAX handler. */
	public static void parseSAX(ITextElement element, DefaultHandler handler) throws SolmeRioException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new InputSource(new StringReader(element.getTextContent())), handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new SolmeRioException("Can't parse " + element.getUniformPath() + " as XML", e);
		}
	}
}

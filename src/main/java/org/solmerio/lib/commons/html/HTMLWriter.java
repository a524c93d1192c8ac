package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Writes an XHTML page element by element. */
public class HTMLWriter {

	/** The XHTML document header. */
	private static final String STD_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
			+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n";

	/** The writer written to. */
	private final PrintWriter writer;

	/**
	 * Constructor. The CSS manager of the page (may be null) is not needed
	 * here, as the pages link their style sheets.
	 */
	public HTMLWriter(PrintWriter writer, Object cssManager) {
		this.writer = writer;
	}

	/** Writes the XML declaration and the XHTML doctype. */
	public void addStdHeader() {
		writer.print(STD_HEADER);
	}

	/** Opens the element. */
	public void openElement(EHTMLElement element) {
		writer.print("<" + element.getName() + ">");
	}

	/** Closes the element. */
	public void closeElement(EHTMLElement element) {
		writer.print("</" + element.getName() + ">");
	}

	/**
	 * Writes the element with the text as content (escaped, but for script
	 * and style elements, whose content is code).
	 */
	public void addClosedTextElement(EHTMLElement element, String text) {
		openElement(element);
		if (element == EHTMLElement.STYLE || element == EHTMLElement.SCRIPT) {
			writer.print(text);
		} else {
			writer.print(escape(text));
		}
		closeElement(element);
	}

	/**
	 * Writes an empty element with the attributes, given as alternating
	 * {@link EHTMLAttribute} and value.
	 */
	public void addClosedElement(EHTMLElement element, Object... attributesAndValues) {
		CCSMAssert.isTrue(attributesAndValues.length % 2 == 0, "Attributes and values must come in pairs");
		writer.print("<" + element.getName());
		for (int i = 0; i < attributesAndValues.length; i += 2) {
			EHTMLAttribute attribute = (EHTMLAttribute) attributesAndValues[i];
			writer.print(" " + attribute.getName() + "=\"" + escape(String.valueOf(attributesAndValues[i + 1]))
					+ "\"");
		}
		writer.print("/>");
	}

	/** Writes a script element with the code. */
	public void insertJavaScript(String code) {
		writer.print("<script type=\"text/javascript\">");
		writer.print(code);
		writer.print("</script>");
	}

	/** Writes a script element that loads the script from the URL. */
	public void addExternalJavaScript(String url) {
		writer.print("<script type=\"text/javascript\" src=\"" + escape(url) + "\"></script>");
	}

	/** Writes a line break into the page source. */
	public void addRawNewLine() {
		writer.println();
	}

	/** Flushes and closes the underlying writer. */
	public void close() {
		writer.flush();
		writer.close();
	}

	/** Escapes the characters that are special in XML text and attributes. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

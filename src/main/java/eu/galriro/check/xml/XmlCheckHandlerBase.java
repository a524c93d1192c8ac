package eu.galriro.check.xml;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of the SAX handlers of XML checks: collects findings at the line the parser is at.
 */
public abstract class XmlCheckHandlerBase extends DefaultHandler {

	/** The findings. */
	private final Set<XmlFinding> findings = new LinkedHashSet<>();

	/** The locator of the parser, or <code>null</code>. */
	private Locator locator;

	/** {@inheritDoc} */
	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/** Adds a finding at the current line of the parser (-1 if unknown). */
	protected void addFinding(String message) {
		findings.add(new XmlFinding(message, locator == null ? -1 : locator.getLineNumber()));
	}

	/** Returns the findings. */
	public Set<XmlFinding> getFindings() {
		return findings;
	}

	/** A finding of an XML check: a message at a 1-based line (-1 if unknown). */
	public static class XmlFinding {

		/** The message. */
		private final String message;

		/** The line. */
		private final int line;

		/** Constructor. */
		public XmlFinding(String message, int line) {
			this.message = message;
			this.line = line;
		}

		/** Returns the message. */
		public String getMessage() {
			return message;
		}

		/** Returns the line (-1 if unknown). */
		public int getLine() {
			return line;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			return other instanceof XmlFinding && ((XmlFinding) other).line == line
					&& ((XmlFinding) other).message.equals(message);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(message, line);
		}
	}
}

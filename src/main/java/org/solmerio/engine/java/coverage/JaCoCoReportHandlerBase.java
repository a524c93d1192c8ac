package org.solmerio.engine.java.coverage;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of SAX handlers of JaCoCo XML reports. The reports name a DTD ("report.dtd") that is
 * not at hand where they are read: it is resolved to an empty document, so the report parses
 * without it.
 */
public abstract class JaCoCoReportHandlerBase extends DefaultHandler {

	/** {@inheritDoc} */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}

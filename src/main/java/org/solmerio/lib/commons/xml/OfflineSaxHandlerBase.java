package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of SAX handlers that never load external entities or DTDs (e.g. the
 * DTD a report refers to): each resolves to empty content, so parsing works
 * offline.
 */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	/** {@inheritDoc} */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}
}

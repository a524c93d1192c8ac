package org.solmerio.engine.index.dependencies.hana_view;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the references of a Hana view: the text of the
 * "resourceUri" elements (other views) and the "columnObjectName" attributes
 * (tables).
 */
public class HanaDependencyExtractionHandler extends DefaultHandler {

	/** Name of the element that holds the URI of a referenced view. */
	private static final String RESOURCE_URI_ELEMENT = "resourceUri";

	/** Name of the attribute that holds the ID of a referenced table. */
	private static final String TABLE_ID_ATTRIBUTE = "columnObjectName";

	/** The referenced resource URIs. */
	private final Set<String> referencedResourceUris = new HashSet<>();

	/** The referenced table IDs. */
	private final Set<String> referencedTableIds = new HashSet<>();

	/** The text of the current resource URI element, or <code>null</code> outside one. */
	private StringBuilder resourceUri;

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String tableId = attributes.getValue(TABLE_ID_ATTRIBUTE);
		if (tableId != null && !tableId.isEmpty()) {
			referencedTableIds.add(tableId);
		}
		if (RESOURCE_URI_ELEMENT.equals(qName)) {
			resourceUri = new StringBuilder();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (resourceUri != null) {
			resourceUri.append(ch, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (RESOURCE_URI_ELEMENT.equals(qName) && resourceUri != null) {
			String text = resourceUri.toString().trim();
			if (!text.isEmpty()) {
				referencedResourceUris.add(text);
			}
			resourceUri = null;
		}
	}

	/** Returns the referenced resource URIs. */
	public Set<String> getReferencedResourceUris() {
		return referencedResourceUris;
	}

	/** Returns the referenced table IDs. */
	public Set<String> getReferencedTableIds() {
		return referencedTableIds;
	}
}

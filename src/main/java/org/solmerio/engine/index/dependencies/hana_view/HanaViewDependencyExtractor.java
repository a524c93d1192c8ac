/*
 * Builds the dependency list of one HANA view file. A SAX handler parses the XML and collects the
 * resource URIs and table IDs it references. Each of them is mapped to a type name, and every text
 * occurrence of the raw reference is found with a regex. parseXmlContent fills the two set fields
 * that extractDependencies then reads, so the parse must run before the loops on each call. All
 * references are returned under one TypeDependencies entry, named after the file's own uniform
 * path.
 */
package org.solmerio.engine.index.dependencies.hana_view;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.IDependencyExtractor;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts dependencies from Hana View files by parsing the XML content and
 * using regular expressions for locating the dependencies inside the file.
 */
public class HanaViewDependencyExtractor implements IDependencyExtractor {
	/**
	 * Text that must follow a reference: either the closing double quote of an attribute value, or
	 * optional whitespace and then the '<' that ends a text node.
	 */
	private static final String ATTRIBUTE_OR_TEXT_NODE_END = "(?:\"|\\s*<)";
	/**
	 * Holds the raw resource URIs from the latest parse and is replaced on each extraction.
	 */
	private Set<String> refernecedResourceUris;
	private Set<String> referencedTableIds;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			TokenElementIndex contentIndex, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {
		String content = tokenElementInfo.getText();
		ListMap<String, TextRegionLocation> referencedTypes = new ListMap<String, TextRegionLocation>();
		// Shared by all location lookups to turn character offsets into line numbers.
		LineOffsetConverter offsetConverter = new LineOffsetConverter(content);
		String uniformPath = tokenElementInfo.getUniformPath();
		parseXmlContent(content);
		for (String resourceUri : refernecedResourceUris) {
			String referencedTypeName = HanaViewDependenciesUtils.resourceUriToTypeName(resourceUri);
			// Without third-party dependencies, a resource URI counts only when the lookup
			// environment knows its mapped type name.
			if (!includeThirdPartyDependencies && !typeLookupEnvironment.isKnownType(referencedTypeName)) {
				continue;
			}
			referencedTypes.addAll(referencedTypeName,
					getLocations(uniformPath, content, resourceUri, offsetConverter));
		}
		for (String tableId : referencedTableIds) {
			String referencedTypeName = HanaViewDependenciesUtils.tableIdToTypeName(tableId,
					includeThirdPartyDependencies);
			// For tables the filtering happens inside tableIdToTypeName, and a null name means the
			// table is dropped.
			if (referencedTypeName == null) {
				continue;
			}
			referencedTypes.addAll(referencedTypeName, getLocations(uniformPath, content, tableId, offsetConverter));
		}
		String ownTypeName = HanaViewDependenciesUtils.uniformPathToTypeName(uniformPath);
		return Arrays.asList(new TypeDependencies(ownTypeName, referencedTypes));
	}

	/**
	 * Uses a SAX parser to find all resource URIs and table IDs reference in
	 * the XML content.
	 */
	private void parseXmlContent(String content) throws SolmeRioException {
		try {
			HanaDependencyExtractionHandler handler = new HanaDependencyExtractionHandler();
			XMLUtils.parseSAX(new InputSource(new StringReader(content)), handler);
			refernecedResourceUris = handler.getReferencedResourceUris();
			referencedTableIds = handler.getReferencedTableIds();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Error while parsing XML content", e);
		}
	}

	/** Find all locations of the given dependency reference within the content */
	private static Set<TextRegionLocation> getLocations(String uniformPath, String content,
			String rawDependencyReference, LineOffsetConverter offsetConverter) {
		Set<TextRegionLocation> locations = new HashSet<>();
		// Quoting makes dots and other regex metacharacters in the reference match literally. For
		// "A.B", both `A.B"` and `A.B  <` match, but `A.BC"` does not.
		Matcher matcher = Pattern.compile(Pattern.quote(rawDependencyReference) + ATTRIBUTE_OR_TEXT_NODE_END)
				.matcher(content);
		while (matcher.find()) {
			// skip last character
			int startOffset = matcher.start();
			// The end is computed from the reference length instead of matcher.end(), so the
			// quote, or the whitespace and '<', stays outside the region. For "A.B" matched at
			// offset 100, the region runs from 100 to 103.
			int endOffset = startOffset + rawDependencyReference.length();
			locations.add(new TextRegionLocation(uniformPath, uniformPath, startOffset, endOffset,
					offsetConverter.getLine(startOffset), offsetConverter.getLine(endOffset)));
		}
		return locations;
	}
}

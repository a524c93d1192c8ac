package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Returns the content of the element whose uniform path follows the slash, at
 * the commit of parameter {@code t}; with parameter {@value #PRETTY_PARAMETER}
 * the content is pretty printed (one statement per line, indented by nesting),
 * which makes minified code readable. A client that accepts XML only (the Java
 * service client) gets the whole {@link TokenElementInfo}. Registered under {@code content/} (found by
 * the service scan).
 */
@ASolmeRioService(id = "content/", scopes = { ESolmeRioServiceScope.PROJECT })
public class TokenElementService extends ElementLanguageService {

	/** The parameter asking for the pretty printed content. */
	private static final String PRETTY_PARAMETER = "pretty";

	/** The indentation per nesting level of the pretty printed content. */
	private static final String INDENT = "\t";

	/** The factories of the providers of links from the code to other artifacts. */
	private static final List<Supplier<?>> CODE_LINK_PROVIDER_FACTORIES = new ArrayList<>();

	/** Registers a factory of providers of links from the code to other artifacts. */
	public static synchronized void registerCodeLinkProviderFactory(Supplier<?> factory) {
		CODE_LINK_PROVIDER_FACTORIES.add(factory);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		TokenElementInfo element = readElement(query);
		if (query.getBooleanParameter(PRETTY_PARAMETER)) {
			return new HttpResult(EMimeType.PLAIN, prettyPrint(element));
		}
		if (query.getAcceptedTypes().contains(EMimeType.XML) && !query.isJSONQuery()) {
			return serializeObjectToHttp(element, query);
		}
		return new HttpResult(EMimeType.PLAIN, element.getText());
	}

	/**
	 * Returns the adjuster mapping locations in the element's content to the
	 * pretty printed content.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(String uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceNotFoundException {
		TokenElementInfo element = IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption)
				.getValue(uniformPath);
		if (element == null) {
			throw new ServiceNotFoundException("No element " + uniformPath);
		}
		return new LocationAdjuster(element.getText(), prettyPrint(element));
	}

	/** Pretty prints the tokens of the element. */
	private static String prettyPrint(TokenElementInfo element) {
		StringBuilder builder = new StringBuilder();
		int depth = 0;
		boolean lineStart = true;
		for (IToken token : element.getTokens()) {
			if (token.getType() == ETokenType.RBRACE && depth > 0) {
				depth--;
			}
			if (lineStart) {
				builder.append(INDENT.repeat(depth));
			} else {
				builder.append(' ');
			}
			builder.append(token.getText());
			lineStart = token.getType() == ETokenType.SEMICOLON || token.getType() == ETokenType.LBRACE
					|| token.getType() == ETokenType.RBRACE;
			if (token.getType() == ETokenType.LBRACE) {
				depth++;
			}
			if (lineStart) {
				builder.append('\n');
			}
		}
		return builder.toString();
	}
}

package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Debug view of the element whose uniform path follows the slash: its
 * language and one line per token with line number, offsets, type and text.
 * Registered under {@code debug-content/} (found by the service scan).
 */
@ASolmeRioService(id = "debug-content/", scopes = { ESolmeRioServiceScope.PROJECT })
public class TokenElementDebugService extends ElementLanguageService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();
		TokenElementInfo element = readElement(query);
		StringBuilder builder = new StringBuilder();
		builder.append(element.getUniformPath()).append(" (").append(element.getLanguage()).append(")\n");
		for (IToken token : element.getTokens()) {
			builder.append(token.getLineNumber()).append(' ').append(token.getOffset()).append('-')
					.append(token.getEndOffset()).append(' ').append(token.getType()).append(": ")
					.append(token.getText()).append('\n');
		}
		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}
}

package org.solmerio.engine.service.base;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Base class of services answering with a plain HTML page (without the web UI). */
public abstract class HtmlPageServiceBase extends SolmeRioServiceBase {

	/** The styles of documentation pages. */
	private static final String DOC_STYLES = "body { font-family: sans-serif; margin: 2em; }\n"
			+ "table { border-collapse: collapse; }\n" + "td, th { border: 1px solid #999; padding: 0.2em 0.5em; }\n"
			+ "h1, h2 { color: #234; }\n";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		StringWriter page = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(page), null);
		writer.addStdHeader();
		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.HEAD);
		addHead(query, writer);
		writer.closeElement(EHTMLElement.HEAD);
		writer.openElement(EHTMLElement.BODY);
		addBody(query, writer);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		writer.close();
		return new HttpResult(EMimeType.HTML, page.toString());
	}

	/** Returns the title of the page. */
	protected abstract String getTitle(HttpQuery query);

	/** Adds the head of the page: its title. */
	protected void addHead(HttpQuery query, HTMLWriter writer) throws ServiceException {
		writer.addClosedTextElement(EHTMLElement.TITLE, getTitle(query));
	}

	/** Adds the body of the page. */
	protected abstract void addBody(HttpQuery query, HTMLWriter writer) throws ServiceException;

	/** Adds the styles of documentation pages to the head. */
	protected void insertSolmeRioDocStyles(HTMLWriter writer) {
		writer.addClosedTextElement(EHTMLElement.STYLE, DOC_STYLES);
	}
}

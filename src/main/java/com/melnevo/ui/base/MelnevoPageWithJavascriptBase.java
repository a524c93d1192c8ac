package com.melnevo.ui.base;

import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.module.JavaScriptCompilation;
import com.melnevo.ui.build.third_party.EJavaScriptLibrary;
import com.melnevo.ui.resources.MelnevoCssService;
import com.melnevo.ui.service.JavaScriptLibraryService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Common base class for all Melnevo pages (perspectives, applications, and
 * resources) that include JavaScript files.<br/>
 * <br/>
 * Child classes must override {@link #addBody(HTMLWriter)}
 */
public abstract class MelnevoPageWithJavascriptBase extends FileBasedJavaScriptModuleBase implements ISolmeRioService {

	/** Default function name called on JavaScript start. */
	protected static final String DEFAULT_START_FUNCTION = ".start";

	/** Gives information about the current service context. */
	protected ISolmeRioServiceInfo info;

	/**
	 * @return the JavaScript entry point of the page.
	 */
	protected abstract String getJavaScriptEntryPoint();

	/**
	 * @return the resource name of the file produced by the build.
	 */
	protected abstract String getResourceName();

	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		// The Optional is always present here. addHead calls get() on it without a check, so an
		// override that returns an empty Optional makes page rendering throw
		// NoSuchElementException.
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
	}

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();
	}

	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// Subclasses read info while building the body (for example, storage and permissions). It
		// stays null until init has run.
		info = serviceInfo;
	}

	/**
	 * Adds the head with meta data, title, stylesheet, scripts and favicons.
	 * Child classes may override and add additional information.
	 */
	protected void addHead(HTMLWriter writer) throws InternalServiceException {
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");
		writer.addClosedTextElement(EHTMLElement.TITLE, "Melnevo");
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "stylesheet", EHTMLAttribute.TYPE, "text/css",
				EHTMLAttribute.HREF,
				"melnevo_" + MelnevoCssService.getFileName());
		writer.addRawNewLine();
		// The libraries are written before the page's own script. The compiled page script comes
		// later in the head and can use them once they have loaded.
		addJavaScriptLibraries(writer);
		try {
			// This resolves the compiled script of this page from the resource name and entry
			// point given by the subclass.
			String scriptName = getJavaScriptCompilation().get().getScriptName();
			String scriptFileName = JavaScriptManager.getInstance().getMelnevoResourcePath(scriptName);
			// The compiled script holds all its Closure dependencies, so the debug loader of an
			// uncompiled (developer mode) script must not fetch the library's deps.js.
			writer.insertJavaScript("var CLOSURE_NO_DEPS = true;");
			// The path has no leading slash, so it resolves against the URL of the page being
			// served.
			writer.addExternalJavaScript("javascripts/" + scriptFileName);
		} catch (SolmeRioException e) {
			// Resolving the script path can throw SolmeRioException. It is wrapped so that rendering
			// throws only the service exceptions that process declares.
			throw new InternalServiceException(e);
		}
		// Add favicons
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "shortcut icon", EHTMLAttribute.HREF,
				"favicon.ico",
				EHTMLAttribute.TYPE,
				EMimeType.ICON.getType());
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "icon", EHTMLAttribute.HREF, "favicon.ico",
				EHTMLAttribute.TYPE, EMimeType.ICON.getType());
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "mask-icon", EHTMLAttribute.HREF,
				"safari_pinned_tab_icon.svg",
				EHTMLAttribute.TYPE, EMimeType.SVG.getType(), EHTMLAttribute.COLOR, "#FD7B34");

	}

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException, InternalServiceException {
		StringWriter appWriter = new StringWriter();
		// The whole page is buffered in memory and returned as a single HTML string.
		HTMLWriter writer = new HTMLWriter(new PrintWriter(appWriter), CSSMananger.getInstance());

		writer.addStdHeader();

		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.HEAD);
		// The head must be complete before the body is opened, because the writer emits elements
		// strictly in call order.
		addHead(writer);
		writer.closeElement(EHTMLElement.HEAD);
		writer.openElement(EHTMLElement.BODY);
		// Shown by the browser only if JavaScript is disabled
		writer.addClosedTextElement(EHTMLElement.NOSCRIPT, "Please enable JavaScript to run Melnevo");
		addBody(writer);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		// The writer is closed before appWriter is read, so all written output is flushed into the
		// string.
		writer.close();
		return new HttpResult(EMimeType.HTML, appWriter.toString());
	}

	/** Adds the HTML as body. Must be overridden by child classes. */
	protected abstract void addBody(HTMLWriter writer) throws StorageException;

	/**
	 * Embeds the HTML for adding JavaScript libraries to the current head.
	 */
	private static void addJavaScriptLibraries(HTMLWriter writer) {
		for (EJavaScriptLibrary library : EJavaScriptLibrary.values()) {
			for (String fileName : library.getFileNames()) {
				// Every file of every library is linked, in enum order. These paths come from
				// JavaScriptLibraryService and do not get the "javascripts/" prefix used for the
				// page script.
				writer.addExternalJavaScript(JavaScriptLibraryService.getResourceName(fileName));
			}
		}
	}

}

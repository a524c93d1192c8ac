/*
 * Builds and returns the HTML page that starts a JavaScript entry point, and also acts as the
 * JavaScript module for that entry point. process() writes the whole document into a string
 * buffer. The head carries the meta tag, title, stylesheet, every third-party library script, the
 * compiled script and the favicon links, and subclasses fill the body through addBody. init must
 * run before process, because addHead reads the logger from the stored service info.
 * createJavaScriptFiles registers an export of the entry point's start function before the base
 * class creates its files.
 */
package com.melnevo.ui.base;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.JavaScriptCompilation;
import com.melnevo.ui.build.JavaScriptManager;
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

/** {@link ISolmeRioService} that handles the basic HTML code for an entry point. */
public abstract class MelnevoPageWithJavascriptBase extends FileBasedJavaScriptModuleBase implements ISolmeRioService {

    /** Default function to start page. */
    protected static final String DEFAULT_START_FUNCTION = ".start";

    /** Service Info. */
    protected ISolmeRioServiceInfo info;

    /** Returns the full JavaScript name for the main page. */
    protected abstract String getJavaScriptEntryPoint();

    /** Returns the file name of the entry JS file (no path!). */
    protected abstract String getResourceName();

    @Override
    public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
        // Pairs the entry file name with the entry point. addHead reads the script name back from
        // it, so an override must keep the Optional present.
        return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
    }

    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        // The export file is named after the runtime class, so a subclass FooPage registers
        // "FooPage.js", exporting "<entry point>.start".
        registerExports(getClass().getSimpleName() + ".js", getJavaScriptEntryPoint() + DEFAULT_START_FUNCTION);
        super.createJavaScriptFiles();
    }

    @Override
    public void init(ISolmeRioServiceInfo serviceInfo) {
        // Kept for addHead, which passes its logger on, and for subclasses that read user, storage
        // and permissions from it.
        this.info = serviceInfo;
    }

    /** Adds the content of the head tag of the HTML document. */
    protected void addHead(HTMLWriter writer) throws InternalServiceException {
        // meta content
        writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type",
                EHTMLAttribute.CONTENT, "application/xhtml+xml; charset=UTF-8");
        // The stylesheet name is the CSS service's file name with the prefix "melnevo_".
        writer.addClosedTextElement(EHTMLElement.TITLE, "Melnevo");
        /* include CSS */
        writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "stylesheet", EHTMLAttribute.TYPE,
                "text/css", EHTMLAttribute.HREF,
                "melnevo_" + MelnevoCssService.getFileName());

        // The library scripts are written before the compiled script, so in document order they
        // load first.
        writer.addRawNewLine();
        addJavaScriptLibraries(writer);

        try {
            // get() does not fail here because this class always returns a present compilation.
            String compiledScript = getJavaScriptCompilation().get().getScriptName();
            // The compiled script name is mapped to its cached resource name, which is then served
            // below "javascripts/".
            String cacheName = JavaScriptManager.getInstance().getMelnevoResourcePath(compiledScript,
                    info.getLogger());
            writer.addExternalJavaScript("javascripts/" + cacheName);
        } catch (SolmeRioException e) {
            // Build failures are wrapped, so callers of process see only the service exception
            // types it declares.
            throw new InternalServiceException(e);
        }

        // add favicons
        writer.addClosedElement(EHTMLElement.LINK,
                EHTMLAttribute.REL, "shortcut icon",
                EHTMLAttribute.HREF, "favicon.ico",
                EHTMLAttribute.TYPE, EMimeType.ICON.getType());

        // The same favicon is offered under both "shortcut icon" and "icon".
        writer.addClosedElement(EHTMLElement.LINK,
                EHTMLAttribute.REL, "icon",
                EHTMLAttribute.HREF, "favicon.ico",
                EHTMLAttribute.TYPE, EMimeType.ICON.getType());

        // The pinned-tab icon is an SVG, and its colour is given as an attribute.
        writer.addClosedElement(EHTMLElement.LINK,
                EHTMLAttribute.REL, "mask-icon",
                EHTMLAttribute.HREF, "safari_pinned_tab_icon.svg",
                EHTMLAttribute.TYPE, EMimeType.SVG.getType(),
                EHTMLAttribute.COLOR, "#FD7B34");

    }

    @Override
    public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
            InternalServiceException {
        // The page is buffered in memory and returned as one string, not streamed.
        StringWriter stringWriter = new StringWriter();
        HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), CSSMananger.getInstance());
        writer.addStdHeader();
        writer.openElement(EHTMLElement.HTML);
        writer.openElement(EHTMLElement.HEAD);
        addHead(writer);
        writer.closeElement(EHTMLElement.HEAD);
        writer.openElement(EHTMLElement.BODY);
        // Written before the subclass body, so it comes first inside the body.
        writer.addClosedTextElement(EHTMLElement.NOSCRIPT, "Please enable JavaScript to run Melnevo");
        addBody(writer);
        writer.closeElement(EHTMLElement.BODY);
        writer.closeElement(EHTMLElement.HTML);
        // Closed before the buffer is read, so all written output has reached the StringWriter.
        writer.close();
        return new HttpResult(EMimeType.HTML, stringWriter.toString());
    }

    /** Add body of service. */
    protected abstract void addBody(HTMLWriter writer) throws StorageException;

    /** Add the required JavaScript libraries. */
    private static void addJavaScriptLibraries(HTMLWriter writer) {
        // Goes through every library in enum order and adds each of its files in turn, so adding a
        // library constant adds its scripts to every page.
        for (EJavaScriptLibrary lib : EJavaScriptLibrary.values()) {
            for (String fileName : lib.getFileNames()) {
                writer.addExternalJavaScript(JavaScriptLibraryService.getResourceName(fileName));
            }
        }
    }
}

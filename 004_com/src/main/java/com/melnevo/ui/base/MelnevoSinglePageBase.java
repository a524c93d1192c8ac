package com.melnevo.ui.base;

import com.melnevo.ui.build.JavaScriptCompilation;

import java.util.Optional;

import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * A page containing one JavaScript call with pre-defined arguments.
 */
public abstract class MelnevoSinglePageBase extends MelnevoPageWithJavascriptBase {

    @Override
    protected void addBody(HTMLWriter writer) {
        // The start function is called with no arguments unless createArguments is overridden.
        writer.insertJavaScript(javaScriptCall(getJavaScriptEntryPoint() + DEFAULT_START_FUNCTION, createArguments()));
    }

    /** Returns the arguments for the JavaScript call to start the UI. */
    protected Object[] createArguments() {
        return new Object[] {};
    }

    @Override
    public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
        // Same compilation as the base class: resource name plus entry point.
        return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
    }
}

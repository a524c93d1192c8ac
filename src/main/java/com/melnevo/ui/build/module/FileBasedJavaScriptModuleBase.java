package com.melnevo.ui.build.module;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A {@link JavaScriptModuleBase} that uses JS and Soy files from the folder that it originates in.
 */
public abstract class FileBasedJavaScriptModuleBase extends JavaScriptModuleBase {

    /**
     * Sources are taken only from the JS and Soy files of the module's own package.
     */
    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        addCustomJavaScriptAndSoyFromCurrentPackage();
    }
}

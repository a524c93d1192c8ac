package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the source mappings of generated JavaScript, which map code that the profiler reports on to the original
 * source files, for the test gap analysis of JavaScript.
 */
@AIndex(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class JavaScriptSourceMappingIndex extends StringIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-mappings";

	/** Constructor. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}
}

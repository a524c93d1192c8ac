package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the versions of the JavaScript source mappings in the {@link JavaScriptSourceMappingIndex}. */
@AIndex(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class JavaScriptSourceMapVersionIndex extends StringIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-map-versions";

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}
}

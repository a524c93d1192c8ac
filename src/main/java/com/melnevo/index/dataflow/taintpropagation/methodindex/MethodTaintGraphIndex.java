package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The method taint graphs by method identifier (uniform path#method name). The configuration creates two instances:
 * "method-taint-graphs" (one graph per method) and "enriched-method-taint-graphs" (the graphs with their taint
 * paths).
 */
@AIndex(name = "method-taint-graphs", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodTaintGraphIndex extends SerializationBasedValueIndexBase<MethodTaintGraph> implements IProjectIndex {

	/** The separator between uniform path and method name in a method identifier. */
	public static final String METHOD_SEPARATOR = "#";

	/** Constructor. */
	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform path of the file of the method with the given identifier. */
	public static String getUniformPathFromMethodIdentifier(String methodIdentifier) {
		return methodIdentifier.substring(0, methodIdentifier.lastIndexOf(METHOD_SEPARATOR));
	}
}

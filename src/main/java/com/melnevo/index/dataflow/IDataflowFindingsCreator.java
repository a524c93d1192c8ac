package com.melnevo.index.dataflow;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Creates findings based on a {@link DataflowAnalysisResult}. */
public interface IDataflowFindingsCreator<ResultT extends DataflowAnalysisResult<?, ?>> {

	/** Adds the findings to the given file element. */
	void createFindings(ITokenElement file, ResultT analysisResult) throws SolmeRioException;
}

package org.solmerio.lib.commons.graph;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Renders graphs given in the DOT language with the Graphviz program "dot"
 * (which must be on the path; the system property "graphviz.dot" may name
 * another executable).
 */
public class GraphvizGenerator {

	/** The dot executable. */
	private final String dotExecutable = System.getProperty("graphviz.dot", "dot");

	/**
	 * Renders the DOT graph into the file.
	 * 
	 * @throws IOException
	 *             if dot can't be run.
	 * @throws GraphvizException
	 *             if dot fails.
	 */
	public void generateFile(String dot, File file, EGraphvizOutputFormat format)
			throws IOException, GraphvizException {
		ProcessBuilder builder = new ProcessBuilder(dotExecutable, "-T" + format.getFormatName(), "-o",
				file.getAbsolutePath());
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder, dot);
		if (result.getExitCode() != 0) {
			throw new GraphvizException("dot failed with exit code " + result.getExitCode() + ": "
					+ result.getStderr());
		}
	}
}

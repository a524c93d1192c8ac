package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;

/**
 * The configuration of the data flow analyses.
 */
public class DataflowConfiguration implements ISolmeRioParameterObject {

	/** Patterns of identifiers whose findings are filtered. */
	private final List<String> identifierBasedFilters = new ArrayList<>();

	/** Whether unused parameters of static and private methods are reported. */
	private boolean reportUnusedStaticAndPrivateMethodParameters = false;

	/** Adds a pattern of identifiers whose findings are filtered. */
	@ASolmeRioParameter(name = "identifier-filter", description = "Identifiers (regex) whose findings are filtered.")
	public void addIdentifierBasedFilter(@ASolmeRioAttribute(name = "pattern") String pattern) {
		identifierBasedFilters.add(pattern);
	}

	/** Sets whether unused parameters of static and private methods are reported. */
	@ASolmeRioParameter(name = "unused-parameters", maxOccurrences = 1, description = "Whether unused parameters of static and private methods are reported.")
	public void setReportUnusedStaticAndPrivateMethodParameters(
			@ASolmeRioAttribute(name = "report-static-and-private") boolean report) {
		reportUnusedStaticAndPrivateMethodParameters = report;
	}

	/** Returns the patterns of identifiers whose findings are filtered. */
	public List<String> getIdentifierBasedFilters() {
		return identifierBasedFilters;
	}

	/** Returns whether unused parameters of static and private methods are reported. */
	public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
		return reportUnusedStaticAndPrivateMethodParameters;
	}
}

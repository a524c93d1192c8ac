package com.melnevo.ui.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: the metrics hidden in the code container table. */
public class CodeContainerVisibleMetricsOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The metrics shown while the user has not chosen; all others are hidden (see
	 * com.melnevo.ui.code.DefaultHiddenMetricsService).
	 */
	public static final Set<String> DEFAULT_VISIBLE_METRICS = Set.of("Lines of Code", "Source Lines of Code",
			"Line Coverage", "Nesting Depth", "Method Length");

	/** The names of the hidden metrics. */
	@AOptionFieldDescription(description = "The names of the metrics that are hidden.")
	public List<String> hiddenMetrics = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// any list of metric names is valid
		return null;
	}
}

package com.melnevo.ui.option;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: the metrics hidden in the non-code container table. */
public class NonCodeContainerVisibleMetricsOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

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

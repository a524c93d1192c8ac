package com.melnevo.ui.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: the dashboard the dashboard perspective opens with. */
public class DefaultDashboardOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The qualified name (owner/name) of the default dashboard, <code>null</code> for none. */
	@AOptionFieldDescription(description = "The qualified name of the default dashboard.")
	public String dashboardName;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// any dashboard name is valid; a deleted dashboard is ignored by the perspective
		return null;
	}
}

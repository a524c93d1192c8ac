package com.melnevo.ui.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: whether the test coverage is highlighted in the code. */
public class TestCoverageVisibilityOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether the test coverage is highlighted. */
	@AOptionFieldDescription(description = "Whether test coverage is highlighted in the code.")
	public boolean visible = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// NOTHING TO VALIDATE
		return null;
	}
}

/*
 * An option named "debugging.enabled" holding one flag, enabled, which defaults to false.
 */
package com.melnevo.ui.base;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

public class DebuggerEnabledOption implements IOption {

	/** Generated UID. */
	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "debugging.enabled";

	public static final String OPTION_DESCRIPTION = "UI debugging enabled.";

	@AOptionFieldDescription(description = "Whether UI debugging is enabled.")
	public boolean enabled = false;

	/**
	 * Any boolean value is acceptable, so there is nothing to check.
	 */
	@Override
	public String validate() {
		// NOTHING TO VALIDATE
		return null;
	}
}

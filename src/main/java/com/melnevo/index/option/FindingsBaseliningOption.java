package com.melnevo.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Configures that findings are treated in relation to a baseline. */
public class FindingsBaseliningOption implements IOption {
	/** SUID */
	private static final long serialVersionUID = 1;

	/** The name of the option */
	public static final String OPTION_NAME = "findings.baselining";

	/** The description of the option */
	public static final String OPTION_DESCRIPTION = "Findings baselining";

	/**
	 * The baseline to be used for filtering findings. Can be <code>null</code>
	 */
	@AOptionFieldDescription(description = "The baseline token (e.g. timespan-30) to be used for filtering findings. Can be <code>null</code>")
	public String baselineUrlToken = null;

	/**
	 * Whether we also show findings in code changed since the baseline.
	 */
	@AOptionFieldDescription(description = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/** Validates the option; this option is always valid. */
	public String validate() {
		// A null result signals that there is no validation error. No combination of baseline
		// token and flag is rejected, including a null token.
		return null;
	}
}

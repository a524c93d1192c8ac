package com.melnevo.service.testgap.table;

/** Figures of test gap tree table. */
public enum ETgaFigure {

	/** The state of the test gap. */
	TEST_GAP_STATES("Test Gap",
			"Overview of all test gap states",
			"{red} untested additions, {orange} untested changes, {green} tested changes, {gray} no change"),

	/** The number of test gaps (based on test gap state). */
	NUMER_OF_TEST_GAPS("# Test Gaps",
			"The number of test gaps",
			"{red} test gaps"),

	/** The execution state of the methods. */
	EXECUTION_STATES("Execution",
			"The parts of the system executed during the tests",
			"{green} executed, {gray} not executed"),
	/** The churn state of the test gap. */
	TEST_GAP_CHURN("Churn",
			"The code churn", "{red} additions, {orange} changes");

	/** The UI representation. */
	private final String displayName;
	/**
	 * Passed on as the hover description of every TgaValueEntry built from this figure.
	 */
	private final String description;
	/**
	 * Braced color placeholders list only the colors the figure's counts can take; churn has no
	 * green because its assessment carries no tested-change count.
	 */
	private final String tooltipTemplate;

	/** Constructor. */
	private ETgaFigure(String displayName, String description, String tooltipTemplate) {
		this.displayName = displayName;
		this.description = description;
		this.tooltipTemplate = tooltipTemplate;
	}

	/** Returns the display name of the metric. */
	public String getDisplayName() {
		return displayName;
	}

	/** A concise description of what the figure means. */
	public String getDescription() {
		return description;
	}

	/**
	 * A tooltip which explains the colors of the data points. Uses this syntax {@code {red}}, which is replaced by
	 * client-side JS code with a suitable HTML element containing the explanation of a color points.
	 */
	public String getTooltipTemplate() {
		return tooltipTemplate;
	}
}

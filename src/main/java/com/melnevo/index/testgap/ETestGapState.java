/*
 * Lists the states a method can take in test gap analysis. Each state carries a short label, a
 * longer explanation and a hex display colour taken from the traffic-light palette or a java.awt
 * colour. Three constant lists group the states for the different tree maps, and NA has empty
 * texts and belongs to none of them.
 */
package com.melnevo.index.testgap;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Describes the potential states of a method in test gap analysis
 */
public enum ETestGapState {
	/**
	 * Colours repeat across states (green twice, gray three times), so a colour alone does not
	 * identify a state.
	 */
	EXECUTED("Executed", "Was executed at least once within the time range", ETrafficLightColor.GREEN.getHexValue()),
	NOT_EXECUTED("Not executed", "Not executed within the time range", ColorUtils.toHtmlString(Color.GRAY)),
	TESTED_CHURN("Tested churn", "Was tested after the latest modification", ETrafficLightColor.GREEN.getHexValue()),
	UNTESTED_CHANGE("Untested modification", "Method existed at the baseline and was not tested after its latest modification", ColorUtils.toHtmlString(Color.ORANGE)),
	UNTESTED_ADDITION("Untested addition", "Method was added after the baseline and was not tested after its latest modification", ETrafficLightColor.RED.getHexValue()),
	UNCHANGED("Unchanged", "Was not changed since the baseline", ColorUtils.toHtmlString(Color.GRAY)),
	NA("", "", ColorUtils.toHtmlString(Color.GRAY));

	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = Arrays.asList(TESTED_CHURN, UNTESTED_CHANGE,
			UNTESTED_ADDITION, UNCHANGED);
	/**
	 * Same as the test gap list minus TESTED_CHURN.
	 */
	public static final List<ETestGapState> CHURN_TEST_GAP_TREE_MAP_STATES = Arrays.asList(UNTESTED_CHANGE, UNTESTED_ADDITION,
			UNCHANGED);
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = Arrays.asList(EXECUTED, NOT_EXECUTED);

	private final String longDescription;
	private final String shortDescription;
	private final String color;

	/**
	 * Takes the short description first, so each constant's first string is its label and the
	 * second its explanation.
	 */
	ETestGapState(String shortDescription, String longDescription, String colorAsHex) {
		this.longDescription = longDescription;
		this.shortDescription = shortDescription;
		this.color = colorAsHex;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getColor() {
		return color;
	}
}

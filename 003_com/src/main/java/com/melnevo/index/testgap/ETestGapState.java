package com.melnevo.index.testgap;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Different test gap states a method can have to classify it for visualization. Each state has a short and a long
 * description as well as a color.
 */
public enum ETestGapState {

    /**
     * Describes a covered method in the execution builds. For test gap, {@link #UNTESTED_CHANGE}, {@link
     * #UNTESTED_ADDITION}, {@link #TESTED_CHURN} should be used instead.
     */
    EXECUTED("Executed", "Was executed at least once within the time range", Color.green),

    /**
     * Describes a not covered method in the execution builds. For test gap, {@link #UNTESTED_CHANGE}, {@link
     * #UNTESTED_ADDITION} {@link #TESTED_CHURN} should be used instead.
     */
    NOT_EXECUTED("Not executed", "Not executed within the time range", Color.gray),

    /**
     * The method was changed after the baseline and was tested after its latest modification.
     */
    TESTED_CHURN("Tested churn", "Was tested after the latest modification", Color.green),

    /**
     * The method existed at the baseline, was changed afterwards and was not tested after its latest modification.
     */
    UNTESTED_CHANGE("Untested modification", "Method existed at the baseline and was not tested after its latest " +
            "modification", Color.orange),
    /**
     * The method was added after the baseline and was not tested after its latest modification (cf. UNTESTED_CHANGE).
     */
    UNTESTED_ADDITION("Untested addition", "Method was added after the baseline and was not tested after its latest " +
            "modification", Color.red),
    /**
     * The method has not been changed since the baseline.
     */
    UNCHANGED("Unchanged", "Was not changed since the baseline", Color.gray),
    /**
     * The particular state is not applicable in a given situation.
     */
    NA("", "", Color.gray);

    /**
     * Excludes EXECUTED, NOT_EXECUTED and NA, which do not describe test gap states.
     */
    public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES =
            Arrays.asList(TESTED_CHURN, UNTESTED_CHANGE, UNTESTED_ADDITION, UNCHANGED);

    /**
     * Fixed-size lists: set works, but add or remove throws.
     */
    public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = Arrays.asList(NOT_EXECUTED, EXECUTED);

    /**
     * Long, explanatory description of this state, describing what kind of method we are talking about.
     */
    private final String longDescription;

    /**
     * Shortened description of this state, e.g. 'Untested modification'.
     */
    private final String shortDescription;

    /**
     * The color of this state as HTML color string.
     */
    private final String color;

    /**
     * The short description comes first in the parameters, even though the fields are assigned in
     * the other order.
     */
    ETestGapState(String shortDescription, String longDescription, Color color) {
        this.longDescription = longDescription;
        this.shortDescription = shortDescription;
        // Only the HTML string is kept. Several states share green or gray, so the color alone
        // does not identify a state.
        this.color = ColorUtils.toHtmlString(color);
    }

    /**
     * Returns the long description of the state.
     */
    public String getLongDescription() {
        return this.longDescription;
    }

    /**
     * Returns the short description of the state.
     */
    public String getShortDescription() {
        return this.shortDescription;
    }

    /**
     * Returns the color for the state as HTML color string.
     */
    public String getColor() {
        return color;
    }

}

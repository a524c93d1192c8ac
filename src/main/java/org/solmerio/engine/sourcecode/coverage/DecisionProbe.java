package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Probe for branch coverage. */
public class DecisionProbe extends CoverageProbeBase {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The number of times the probe has been executed with result true. */
	private final int trueExecutionCount;

	/** The number of times the probe has been executed with result false. */
	private final int falseExecutionCount;

	/** List of simple configurations. */
	private final List<DecisionProbeConfiguration> configurations = new ArrayList<>();

	/** List of Conditions. */
	private final List<McDcCondition> conditions = new ArrayList<>();

	/** Constructor. */
	public DecisionProbe(int line, int trueExecutionCount, int falseExecutionCount) {
		super(line);
		this.trueExecutionCount = trueExecutionCount;
		this.falseExecutionCount = falseExecutionCount;
	}

	/** Returns the number of times the decision has been executed with result false. */
	public int getFalseExecutionCount() {
		return falseExecutionCount;
	}

	/** Returns the number of times the decision has been executed with result true. */
	public int getTrueExecutionCount() {
		return trueExecutionCount;
	}

	/** Adds a configuration. */
	public void addConfiguration(DecisionProbeConfiguration configuration) {
		configurations.add(configuration);
	}

	/**
	 * Adds an MC/DC-condition. The conditions are kept in the order in which
	 * they are added.
	 */
	public void addCondition(McDcCondition condition) {
		conditions.add(condition);
	}

	/** Returns the conditions */
	public UnmodifiableList<McDcCondition> getConditions() {
		// Callers cannot add conditions through this list and must use addCondition.
		return CollectionUtils.asUnmodifiable(conditions);
	}

	/** Returns the configurations for simple decisions */
	public UnmodifiableList<DecisionProbeConfiguration> getConfigurations() {
		return CollectionUtils.asUnmodifiable(configurations);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Decision in line " + getLine() + "\n");

		result.append(StringUtils.concat(configurations, "\n"));
		result.append(StringUtils.concat(conditions, "\n"));

		return result.toString();
	}

	/**
	 * Configurations are not counted. For example, a decision with 3 conditions has 2 + 3 = 5
	 * coverable events.
	 */
	@Override
	public int getCoverableCount() {
		// 2 for T and F of the decision + all options that need to be covered
		// for basic condition coverage
		return 2 + getConditions().size();
	}

	/** Counts the number of coverage events in this probe */
	@Override
	public int getCoveredCount() {
		// The result ranges from 0 to getCoverableCount(). For example, true executed 4 times,
		// false executed 0 times, and 2 of 3 conditions fulfilled gives 1 + 2 = 3 of 5.
		int coveredCount = 0;

		// count decision coverage
		if (this.trueExecutionCount > 0) {
			coveredCount++;
		}
		if (this.falseExecutionCount > 0) {
			coveredCount++;
		}

		// count the conditions for basic condition coverage
		for (McDcCondition condition : this.conditions) {
			if (condition.isFulfilled()) {
				coveredCount++;
			}
		}

		return coveredCount;
	}
}

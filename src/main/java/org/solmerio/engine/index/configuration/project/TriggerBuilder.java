package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

import com.google.gson.Gson;

/**
 * Builds the description of a trigger of a project: the block (processor class
 * or block name) it runs, its concurrency, cost, scheduling parameters, block
 * parameters and renamed indexes. The description is stored in the project's
 * trigger index by {@link ProjectCreationProxy#createTrigger(TriggerBuilder)} and
 * read back with {@link #fromDescription(String)} when the triggers are compiled.
 */
public class TriggerBuilder {

	/** Used to write and read descriptions. */
	private static final Gson GSON = new Gson();

	/** The name of the block run by the trigger. */
	private final String blockName;

	/** The concurrency of the trigger, or null if not given. */
	private final ETriggerConcurrency concurrency;

	/** The cost of the trigger, or null if not set. */
	private ETriggerCost cost;

	/** The scheduling parameters. */
	private final Map<ESchedulingParameter, String> schedulingParameters = new LinkedHashMap<>();

	/**
	 * The block parameters, one entry per occurrence of a parameter: the parameter
	 * name and its attributes (name to value).
	 */
	private final List<Pair<String, Map<String, String>>> blockParameters = new ArrayList<>();

	/** Renamed indexes (name used by the block to the name in the project). */
	private final Map<String, String> indexRenames = new LinkedHashMap<>();

	/** Constructor for a block given by its class, without explicit concurrency. */
	public TriggerBuilder(Class<?> blockClass) {
		this(blockClass.getName(), null);
	}

	/** Constructor for a block given by its class. */
	public TriggerBuilder(Class<?> blockClass, ETriggerConcurrency concurrency) {
		this(blockClass.getName(), concurrency);
	}

	/** Constructor for a block given by its name, without explicit concurrency. */
	public TriggerBuilder(String blockName) {
		this(blockName, null);
	}

	/** Constructor for a block given by its name. */
	public TriggerBuilder(String blockName, ETriggerConcurrency concurrency) {
		this.blockName = blockName;
		this.concurrency = concurrency;
	}

	/** Returns the name of the block run by the trigger. */
	public String getBlockName() {
		return blockName;
	}

	/** Returns the block name without its package, which is the default trigger name. */
	public String getSimpleBlockName() {
		return blockName.substring(blockName.lastIndexOf('.') + 1);
	}

	/** Returns the concurrency, or null if not given. */
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/** Returns the cost, or null if not set. */
	public ETriggerCost getCost() {
		return cost;
	}

	/** Sets the cost of the trigger. */
	public TriggerBuilder setCost(ETriggerCost cost) {
		this.cost = cost;
		return this;
	}

	/** Returns the scheduling parameters. */
	public Map<ESchedulingParameter, String> getSchedulingParameters() {
		return schedulingParameters;
	}

	/** Sets a scheduling parameter. */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, String value) {
		schedulingParameters.put(parameter, value);
		return this;
	}

	/** Returns the block parameters, one entry per occurrence. */
	public List<Pair<String, Map<String, String>>> getBlockParameters() {
		return blockParameters;
	}

	/**
	 * Adds an occurrence of a block parameter with one attribute, given as
	 * "parameter.attribute".
	 */
	public TriggerBuilder addBlockParameter(String parameterAndAttribute, String value) {
		int index = parameterAndAttribute.lastIndexOf('.');
		return addBlockParameter(parameterAndAttribute.substring(0, index),
				parameterAndAttribute.substring(index + 1), value);
	}

	/** Adds an occurrence of a block parameter with one attribute. */
	public TriggerBuilder addBlockParameter(String parameter, String attribute, String value) {
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put(attribute, value);
		blockParameters.add(new Pair<>(parameter, attributes));
		return this;
	}

	/** Adds one occurrence of a block parameter with the given attributes (name to value). */
	public TriggerBuilder addBlockParameter(String parameter, Map<String, String> attributes) {
		blockParameters.add(new Pair<>(parameter, new LinkedHashMap<>(attributes)));
		return this;
	}

	/** Adds one occurrence of the block parameter ("parameter.attribute") for each value. */
	public TriggerBuilder addBlockParameters(String parameterAndAttribute, Collection<String> values) {
		for (String value : values) {
			addBlockParameter(parameterAndAttribute, value);
		}
		return this;
	}

	/**
	 * Adds one occurrence of a block parameter with two attributes for each pair,
	 * e.g. ("branch-rename.pattern", "branch-rename.replacement", pairs). Both
	 * attributes must belong to the same parameter.
	 */
	public TriggerBuilder addPairListBlockParameter(String firstParameterAndAttribute,
			String secondParameterAndAttribute, PairList<String, String> pairs) {
		int firstIndex = firstParameterAndAttribute.lastIndexOf('.');
		int secondIndex = secondParameterAndAttribute.lastIndexOf('.');
		String parameter = firstParameterAndAttribute.substring(0, firstIndex);
		for (int i = 0; i < pairs.size(); i++) {
			Map<String, String> attributes = new LinkedHashMap<>();
			attributes.put(firstParameterAndAttribute.substring(firstIndex + 1), pairs.getFirst(i));
			attributes.put(secondParameterAndAttribute.substring(secondIndex + 1), pairs.getSecond(i));
			blockParameters.add(new Pair<>(parameter, attributes));
		}
		return this;
	}

	/** Returns the renamed indexes (name used by the block to the name in the project). */
	public Map<String, String> getIndexRenames() {
		return indexRenames;
	}

	/** Makes the block use the project index newName where it refers to the index oldName. */
	public TriggerBuilder renameIndex(String oldName, String newName) {
		indexRenames.put(oldName, newName);
		return this;
	}

	/** Returns the description stored in the trigger index. */
	public String toDescription() {
		return GSON.toJson(this);
	}

	/** Reads a description written by {@link #toDescription()}. */
	public static TriggerBuilder fromDescription(String description) {
		return GSON.fromJson(description, TriggerBuilder.class);
	}
}

package org.solmerio.engine.index.core.trigger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Compiles the trigger descriptions of a project (see {@link TriggerBuilder}) into
 * {@link BlockTrigger}s, and computes for each trigger the stores written by it and all triggers
 * fed by its output deltas, and the cost of a job and the jobs it causes.
 */
public class TriggerCompiler {

	/** Constructor. The schemas and the loader are those of the project the triggers belong to. */
	public TriggerCompiler(IndexSchema projectSchema, SpecificationLoader specificationLoader,
			IndexSchema globalSchema) {
		// the blocks are processor classes found through the class path; nothing to keep
	}

	/** Compiles the given pairs of trigger name and description. */
	public List<BlockTrigger> compile(PairList<String, String> triggerDescriptions)
			throws TriggerCompilationException {
		List<BlockTrigger> triggers = new ArrayList<>();
		for (int i = 0; i < triggerDescriptions.size(); i++) {
			triggers.add(compile(triggerDescriptions.getFirst(i), triggerDescriptions.getSecond(i)));
		}
		for (BlockTrigger trigger : triggers) {
			computeTransitiveEffects(trigger, triggers);
		}
		computeExecutionOrder(triggers);
		return triggers;
	}

	/**
	 * Sets the execution order index of each trigger to the length of the longest chain of triggers
	 * before it, each writing a store that the next one reads, so that for the same commit the jobs
	 * of a trigger run after those of the triggers whose output they read. Cycles are cut after as
	 * many rounds as there are triggers.
	 */
	private static void computeExecutionOrder(List<BlockTrigger> triggers) {
		Map<BlockTrigger, Set<String>> readStores = new HashMap<>();
		Map<BlockTrigger, Set<String>> writeStores = new HashMap<>();
		for (BlockTrigger trigger : triggers) {
			readStores.put(trigger, trigger.getReadStores());
			writeStores.put(trigger, trigger.getWriteStores());
		}
		boolean changed = true;
		for (int round = 0; changed && round < triggers.size(); round++) {
			changed = false;
			for (BlockTrigger writer : triggers) {
				for (BlockTrigger reader : triggers) {
					if (reader != writer && reader.getExecutionOrderIndex() <= writer.getExecutionOrderIndex()
							&& readStores.get(reader).stream().anyMatch(writeStores.get(writer)::contains)) {
						reader.setExecutionOrderIndex(writer.getExecutionOrderIndex() + 1);
						changed = true;
					}
				}
			}
		}
	}

	/** Compiles a single trigger. */
	private static BlockTrigger compile(String name, String description) throws TriggerCompilationException {
		TriggerBuilder builder;
		try {
			builder = TriggerBuilder.fromDescription(description);
		} catch (RuntimeException e) {
			throw new TriggerCompilationException("Invalid description of trigger " + name, e);
		}
		Class<? extends ISolmeRioProcessor> blockClass;
		try {
			blockClass = Class.forName(builder.getBlockName()).asSubclass(ISolmeRioProcessor.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new TriggerCompilationException(
					"Trigger " + name + ": no block (processor class) " + builder.getBlockName(), e);
		}
		ETriggerConcurrency concurrency = builder.getConcurrency();
		if (concurrency == null) {
			concurrency = ETriggerConcurrency.OUTPUT_ISOLATED;
		}
		ETriggerCost cost = builder.getCost();
		if (cost == null) {
			cost = ETriggerCost.CHEAP;
		}
		return new BlockTrigger(name, blockClass, concurrency, cost, builder.getSchedulingParameters(),
				builder.getBlockParameters(), builder.getIndexRenames());
	}

	/**
	 * Collects the stores written by the trigger and by every trigger reached through the deltas
	 * of written stores, and adds up the costs of the reached triggers.
	 */
	private static void computeTransitiveEffects(BlockTrigger trigger, List<BlockTrigger> triggers) {
		Set<BlockTrigger> reached = new LinkedHashSet<>();
		Deque<BlockTrigger> queue = new ArrayDeque<>();
		queue.add(trigger);
		reached.add(trigger);
		while (!queue.isEmpty()) {
			BlockTrigger current = queue.poll();
			Set<String> writeStores = current.getWriteStores();
			trigger.getTransitiveWriteStores().addAll(writeStores);
			for (BlockTrigger consumer : triggers) {
				if (!reached.contains(consumer)
						&& consumer.getExpectedDeltaStoreNames().stream().anyMatch(writeStores::contains)) {
					reached.add(consumer);
					queue.add(consumer);
				}
			}
		}
		int cost = 0;
		for (BlockTrigger reachedTrigger : reached) {
			cost += reachedTrigger.getExpectedCost().getCost();
		}
		trigger.setExpectedOverallCost(cost);
	}
}

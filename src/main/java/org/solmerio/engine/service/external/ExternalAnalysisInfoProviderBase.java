package org.solmerio.engine.service.external;

import com.google.common.collect.AbstractIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class that provides common code to map inputs onto {@link ExternalAnalysisImportInfo}s to be uploaded to a Melnevo.
 *
 * The actual mapping to {@link ExternalAnalysisImportInfo}s is delegated to {@link #generateExternalAnalysisImportInfo(ILogger, ExternalAnalysisInfoInputBase, Object)}.
 *
 * @param <TChild>  The type of child to process separately for each consumed input entry.
 * @param <TInput>  The generic input entry to consume, which also specifies how a child list for a given element should be generated.
 */
public abstract class ExternalAnalysisInfoProviderBase<TChild, TInput extends ExternalAnalysisInfoInputBase<?, TChild>>
		implements ISolmeRioParameterObject {

	/** The input declaring how to generate import infos */
	private final List<TInput> input = new ArrayList<>();

	/** Future {@link ExternalAnalysisImportInfo}s computed from the input. */
	private final Deque<ExternalAnalysisImportInfo<?>> computedImportInfos = new ArrayDeque<>();

	/**
	 * Adds a new input entry
	 */
	protected void addInput(TInput input) {
		this.input.add(input);
	}

	/**
	 * Generates {@link ExternalAnalysisImportInfo}s, which can be uploaded to Melnevo from the input specifications.
	 */
	public final Iterable<ExternalAnalysisImportInfo<?>> generateExternalAnalysisImportInfos(ILogger logger) {
		// The hook runs once per call of this method, before the Iterable is returned, not each
		// time iterator() is called.
		onBeforeGenerate();

		return new Iterable<ExternalAnalysisImportInfo<?>>() {

			@Override
			public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
				// Each call starts a new pass over the inputs, but all passes share this
				// provider's queue of pending infos.
				return new ExternalAnalysisImportInfoIterator(logger, input);
			}
		};
	}

	/**
	 * Returns the specified inputs.
	 */
	public UnmodifiableList<TInput> getInput() {
		return CollectionUtils.asUnmodifiable(this.input);
	}

	/**
	 * Method called directly before generating {@link ExternalAnalysisImportInfo}s from the inputs.
	 * Can be used to prepare the state for generation.
	 */
	protected void onBeforeGenerate() {
	}

	/**
	 * Generates {@link ExternalAnalysisImportInfos} for a given child element
	 *
	 * @param logger    A logger for reporting problems while creating the import infos
	 * @param root      The input, which is currently processed
	 * @param fileInput The currently processed child element of the input
	 * @return The {@link ExternalAnalysisImportInfos} generated from the input
	 */
	protected abstract ExternalAnalysisImportInfos generateExternalAnalysisImportInfo(ILogger logger, TInput root,
			TChild fileInput) throws SolmeRioException;

	/**
	 * Iterator creating import infos from the given input and childInput.
	 * For each input, child retrieval is deferred until actually needed. All received child inputs are then mapped
	 * to {@link ExternalAnalysisImportInfo}s
	 */
	private class ExternalAnalysisImportInfoIterator extends AbstractIterator<ExternalAnalysisImportInfo<?>> {

		/** Iterator over the given inputs */
		private final Iterator<TInput> inputIterator;

		private final ILogger logger;

		/** The input, which we are currently computing the import infos from */
		private TInput currentInput;

		/** Current iterator over the children of a root */
		private Iterator<TChild> childIterator = Collections.emptyIterator();

		/** Constructor */
		public ExternalAnalysisImportInfoIterator(ILogger logger, Iterable<TInput> roots) {
			this.logger = logger;
			this.inputIterator = roots.iterator();
		}

		/** Computes the next children to process (perform deferred retrieval via {@link ExternalAnalysisInfoInputBase#iterator()} **/
		private boolean computeNextChildren() {
			// Inputs whose root is null are skipped entirely, and their iterator() is never
			// called.
			while (inputIterator.hasNext()) {
				currentInput = inputIterator.next();
				Object nextRoot = currentInput.getRoot();
				if (nextRoot != null) {
					childIterator = currentInput.iterator();
					return true;
				}
			}
			return false;
		}

		@Override
		protected ExternalAnalysisImportInfo<?> computeNext() {
			// Infos left over from a child that produced several are handed out first, one per
			// call.
			if (!computedImportInfos.isEmpty()) {
				return computedImportInfos.pop();
			}
			while (childIterator.hasNext()) {
				TChild childInput = childIterator.next();
				try {
					ExternalAnalysisImportInfos infos = generateExternalAnalysisImportInfo(logger, currentInput,
							childInput);
					// A child may yield zero, one or several infos. With zero, the loop moves on
					// to the next child.
					computedImportInfos.addAll(infos.getInfos());
					if (!computedImportInfos.isEmpty()) {
						return computedImportInfos.pop();
					}
				} catch (SolmeRioException e) {
					// A failing child is logged and skipped, so the remaining children and inputs
					// are still processed.
					logger.error("Failed to create external analysis import info from " + childInput.toString() + ": "
							+ e.getMessage(), e);
				}
			}
			// Moves to the next input with a non-null root. Each input that yields no infos adds
			// one level of recursion.
			if (computeNextChildren()) {
				return computeNext();
			}
			// No inputs remain, so the iteration ends.
			return endOfData();
		}
	}

}

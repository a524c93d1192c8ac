package org.solmerio.engine.index.resource;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.KeyDelta;

/**
 * Base class of processors that work on the content of a project: they get the
 * {@link TokenElementIndex} and its delta (the added, changed and deleted
 * elements) as parameter "content". Long-running processors report their
 * progress through {@link #setOverallWork(int)} and {@link #workDone(int)}.
 */
public abstract class ContentIndexInputProcessorBase extends SolmeRioProcessorBase {

	/** The content index. */
	protected TokenElementIndex contentIndex;

	/** The delta of the content index. */
	protected KeyDelta contentDelta;

	/** The amount of work of the processor. */
	private int overallWork = 0;

	/** The amount of work done. */
	private int doneWork = 0;

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index and its delta.")
	public void setContent(
			@ASolmeRioAttribute(name = "r-index", description = "The content index") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the content index") KeyDelta contentDelta) {
		this.contentIndex = contentIndex;
		this.contentDelta = contentDelta;
	}

	/** Sets the amount of work of the processor (e.g. the number of elements to handle). */
	protected void setOverallWork(int overallWork) {
		this.overallWork = overallWork;
		this.doneWork = 0;
	}

	/** Reports that the given amount of work is done and logs the progress. */
	protected void workDone(int work) {
		doneWork += work;
		if (overallWork > 0) {
			getLogger().debug("Progress: " + doneWork + " of " + overallWork);
		}
	}
}

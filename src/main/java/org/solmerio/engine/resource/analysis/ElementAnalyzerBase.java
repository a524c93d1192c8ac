package org.solmerio.engine.resource.analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.ITextElement;

/**
 * Base class of processors that analyse each element (text element) of a resource tree and store their
 * results as values of the elements under the keys {@link #getKeys()} names. The tree is returned.
 * 
 * @param <R>
 *            the type of the resource tree
 * @param <E>
 *            the type of its elements
 */
public abstract class ElementAnalyzerBase<R extends IResource, E extends IResource> implements ISolmeRioProcessor {

	/** The processor info. */
	private ISolmeRioProcessorInfo processorInfo;

	/** The root of the tree. */
	private R root;

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Sets the root of the tree to analyse. */
	@ASolmeRioParameter(name = "input", minOccurrences = 1, maxOccurrences = 1, description = "The input this processor works on.")
	@SuppressWarnings("unchecked")
	public void setRoot(IResource root) {
		this.root = (R) root;
	}

	/** {@inheritDoc} */
	@Override
	public R process() throws SolmeRioException {
		setUp(root);
		for (E element : listElements(root)) {
			analyzeElement(element);
		}
		finish(root);
		return root;
	}

	/** Returns the elements (the text elements) of the tree. */
	@SuppressWarnings("unchecked")
	private List<E> listElements(IResource resource) {
		List<E> elements = new ArrayList<>();
		IResource[] children = resource.getChildren();
		if (resource instanceof ITextElement) {
			elements.add((E) resource);
		}
		for (IResource child : children) {
			elements.addAll(listElements(child));
		}
		return elements;
	}

	/** Called before the elements are analysed. */
	protected void setUp(R root) throws SolmeRioException {
		// nothing to prepare by default
	}

	/** Called after all elements were analysed. */
	protected void finish(R root) throws SolmeRioException {
		// nothing to finish by default
	}

	/** Analyses one element. */
	protected abstract void analyzeElement(E element) throws SolmeRioException;

	/** Returns the keys under which the analysis stores its results. */
	protected abstract String[] getKeys();

	/** Returns the processor info. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	/** Returns the logger. */
	protected ISolmeRioLogger getLogger() {
		return processorInfo.getLogger();
	}
}

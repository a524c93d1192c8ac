package org.solmerio.engine.service.external;

/**
 * An input of an {@link ExternalAnalysisInfoProviderBase}: a root and the
 * children of it from which the import infos are generated. The children are
 * listed only when {@link #iterator()} is called.
 * 
 * @param <TRoot>
 *            The type of the root.
 * @param <TChild>
 *            The type of the children.
 */
public abstract class ExternalAnalysisInfoInputBase<TRoot, TChild> implements Iterable<TChild> {

	/** The root of this input. */
	private final TRoot root;

	/** Constructor. */
	protected ExternalAnalysisInfoInputBase(TRoot root) {
		this.root = root;
	}

	/** Returns the root of this input. */
	public TRoot getRoot() {
		return root;
	}
}

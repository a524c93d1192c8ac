package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Scans the text elements read from the repository: for each added or changed
 * basic token element, the token element (with tokens and shallow entities) is
 * stored in the content index; deleted elements are removed from it.
 */
@ASolmeRioProcessor(description = "Creates the token elements of the content index from the basic token elements.")
public class ContentIndexSynchronizer extends SolmeRioProcessorBase {

	/** The content index to write. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The basic token elements. */
	private BasicTokenElementIndex basicTokenElementIndex;

	/** The delta of the basic token elements. */
	private KeyDelta basicTokenElementDelta;

	/** Sets the basic token elements and their delta. */
	@ASolmeRioParameter(name = "basic-token-elements", minOccurrences = 1, maxOccurrences = 1, description = "The basic token elements and their delta.")
	public void setBasicTokenElements(
			@ASolmeRioAttribute(name = "r-index", description = "The index") BasicTokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.basicTokenElementIndex = index;
		this.basicTokenElementDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedPaths = basicTokenElementDelta.getDeletedKeysAsStrings();
		if (!deletedPaths.isEmpty()) {
			contentIndex.removeValues(deletedPaths);
		}
		List<String> changedPaths = basicTokenElementDelta.getAddedOrChangedKeysAsStrings();
		List<BasicTokenElementInfo> basicElements = basicTokenElementIndex.getValues(changedPaths);
		PairList<String, TokenElementInfo> elements = new PairList<>();
		for (BasicTokenElementInfo basicElement : basicElements) {
			if (basicElement != null) {
				elements.add(basicElement.getUniformPath(), new TokenElementInfo(basicElement.getUniformPath(),
						basicElement.getLanguage(), basicElement.getText(), basicElement.getFilterDeletions(),
						basicElement.getDetails()));
			}
		}
		contentIndex.setValues(elements);
		return null;
	}
}

package org.solmerio.engine.resource.filters;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;

/**
 * Removes the elements whose uniform paths match one of the patterns.
 */
public class ElementNameFilter implements ISolmeRioProcessor {

	/** The root of the tree. */
	private ITokenResource root;

	/** The patterns of the removed elements. */
	private PatternList patternList = new PatternList();

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		// the filter needs nothing from the processor info
	}

	/** Sets the root of the tree. */
	public void setRoot(ITokenResource root) {
		this.root = root;
	}

	/** Sets the patterns of the removed elements. */
	public void setPatternList(PatternList patternList) {
		this.patternList = patternList;
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource process() {
		TokenContainer result = new TokenContainer(root.getName());
		for (ITokenElement element : TokenElementUtils.listTokenElements(root)) {
			if (!patternList.matchesAny(element.getUniformPath())) {
				result.addChild(element);
			}
		}
		return result;
	}
}

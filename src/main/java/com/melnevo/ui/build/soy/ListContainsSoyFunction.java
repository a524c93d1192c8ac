/*
 * Registers the Soy function listContains for the JavaScript backend. It does no work in Java; it
 * emits a goog.array.contains call over the two argument expressions.
 */
package com.melnevo.ui.build.soy;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyPureFunction;

/** Soy function <code>listContains(list, element)</code>: whether the list contains the element. */
@Singleton
@SoyPureFunction
public class ListContainsSoyFunction implements SoyJsSrcFunction {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "listContains";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		// Exactly two arguments are accepted, so computeForJsSrc can read indexes 0 and 1 without
		// checking the size.
		return ImmutableSet.of(2);
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		// The call gets the highest precedence because a function call needs no extra parentheses
		// around it.
		return new JsExpr("goog.array.contains(" + args.get(0).getText() + "," + args.get(1).getText() + ")",
				Integer.MAX_VALUE);
	}
}

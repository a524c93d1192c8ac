/*
 * Registers the Soy function containsCaseInsensitive for the JavaScript backend. It emits a
 * goog.string.caseInsensitiveContains call with the string first and the part second.
 */
package com.melnevo.ui.build.soy;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyPureFunction;

/**
 * Soy function <code>containsCaseInsensitive(string, part)</code>: whether the string contains the part,
 * ignoring case.
 */
@Singleton
@SoyPureFunction
public class StringContainsCaseInsensitiveSoyFunction implements SoyJsSrcFunction {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "containsCaseInsensitive";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		// Exactly two arguments are accepted, so indexes 0 and 1 below always exist.
		return ImmutableSet.of(2);
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		// Argument order matters: index 0 is searched for index 1. The call gets the highest
		// precedence because a function call needs no surrounding parentheses.
		return new JsExpr("goog.string.caseInsensitiveContains(" + args.get(0).getText() + ","
				+ args.get(1).getText() + ")", Integer.MAX_VALUE);
	}
}

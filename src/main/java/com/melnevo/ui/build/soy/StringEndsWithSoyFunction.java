/*
 * Defines the Soy template function "endsWith" for JavaScript output only. At compile time it
 * turns each two-argument call into a goog.string.endsWith call by pasting in the argument
 * expressions' text.
 */
package com.melnevo.ui.build.soy;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyPureFunction;

import java.util.List;
import java.util.Set;

@Singleton
@SoyPureFunction
public class StringEndsWithSoyFunction implements SoyJsSrcFunction {

	@Override
	public String getName() {
		return "endsWith";
	}

	// the valid set of arg sizes for this function.
	@Override
	public Set<Integer> getValidArgsSizes() {
		// Soy rejects calls with any other argument count before computeForJsSrc runs, so indexes
		// 0 and 1 always exist there.
		return ImmutableSet.of(2);
	}

	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		// we know this function takes exactly two arguments.
		String string = args.get(0).getText();
		String suffix = args.get(1).getText();
		// Argument texts "a" and "'.js'" produce "goog.string.endsWith(a,'.js')".
		// Integer.MAX_VALUE marks the call as top precedence, so it is never wrapped in
		// parentheses.
		return new JsExpr("goog.string.endsWith(" + string + "," + suffix + ")", Integer.MAX_VALUE);

	}
}

/*
 * Defines the Soy template function "startsWith", which only emits JavaScript. A two-argument
 * template call becomes goog.string.startsWith with the two compiled argument expressions inserted
 * verbatim, string first and prefix second.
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
public class StringStartsWithSoyFunction implements SoyJsSrcFunction {

	@Override
	public String getName() {
		return "startsWith";
	}

	// the valid set of arg sizes for this function.
	@Override
	public Set<Integer> getValidArgsSizes() {
		// Restricting the size to 2 lets Soy check arity at compile time, so the method below
		// needs no bounds check.
		return ImmutableSet.of(2);
	}

	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		// we know this function takes exactly two arguments.
		String string = args.get(0).getText();
		String prefix = args.get(1).getText();
		// Arguments with texts "s" and "'x'" produce "goog.string.startsWith(s,'x')". The maximum
		// precedence tells Soy that this call expression never needs parentheses.
		return new JsExpr("goog.string.startsWith(" + string + "," + prefix + ")", Integer.MAX_VALUE);

	}
}

package com.melnevo.ui.build.soy;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcPrintDirective;

/**
 * Print directive <code>|legacyEscapeUri</code>: URL-encodes the printed value as the plain
 * <code>encodeURIComponent</code> does, without the strict escaping of Soy's own directive.
 */
@Singleton
public class LegacyEscapeUriDirective implements SoyJsSrcPrintDirective {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "|legacyEscapeUri";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		return ImmutableSet.of(0);
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldCancelAutoescape() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr applyForJsSrc(JsExpr value, List<JsExpr> args) {
		return new JsExpr("goog.string.urlEncode(" + value.getText() + ")", Integer.MAX_VALUE);
	}
}

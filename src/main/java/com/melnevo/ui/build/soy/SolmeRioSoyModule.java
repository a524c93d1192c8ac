/*
 * A Guice module that adds the project's own Soy extensions, one print directive and four
 * functions, to the Soy plug-in sets. configure must run both helpers for the sets to hold all
 * five entries.
 */
package com.melnevo.ui.build.soy;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;
import com.google.template.soy.shared.restricted.SoyPrintDirective;

public class SolmeRioSoyModule extends AbstractModule {

	@Override
	protected void configure() {
		bindPrintDirectives();
		bindSoyFunctions();
	}

	private Multibinder<SoyPrintDirective> bindPrintDirectives() {
		// A set binder adds to one shared Set<SoyPrintDirective> rather than replacing it, so
		// directives bound by other modules stay in the set.
		Multibinder<SoyPrintDirective> soyDirectivesSetBinder = Multibinder.newSetBinder(binder(),
				SoyPrintDirective.class);

		soyDirectivesSetBinder.addBinding().to(LegacyEscapeUriDirective.class);

		return soyDirectivesSetBinder;
	}

	private void bindSoyFunctions() {
		// Same pattern for functions. Each addBinding below adds one class to the shared
		// Set<SoyFunction>, giving four entries from this module.
		Multibinder<SoyFunction> soyDirectivesSetBinder = Multibinder.newSetBinder(binder(), SoyFunction.class);

		soyDirectivesSetBinder.addBinding().to(StringEndsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringStartsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(ListContainsSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringContainsCaseInsensitiveSoyFunction.class);
	}

}

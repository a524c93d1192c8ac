package com.melnevo.ui.build.compiler;

import java.util.ArrayList;
import java.util.List;

import com.google.inject.Guice;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.SoyModule;
import com.google.template.soy.error.SoyCompilationException;
import com.google.template.soy.jssrc.SoyJsSrcOptions;
import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.soy.SolmeRioSoyModule;

/** Compiles Soy templates to Closure JavaScript, with the functions and directives of {@link SolmeRioSoyModule}. */
public class SolmeRioSoyUtils {

	/**
	 * Compiles the templates to one JavaScript file each (named after the template with ".js"), which provides
	 * the template namespace. Returns a new list that may be extended.
	 */
	public static List<JavaScriptFile> compileSoy(List<JavaScriptFile> templates) throws CompilationException {
		List<JavaScriptFile> result = new ArrayList<>();
		if (templates.isEmpty()) {
			return result;
		}
		SoyFileSet.Builder builder = Guice.createInjector(new SoyModule(), new SolmeRioSoyModule())
				.getInstance(SoyFileSet.Builder.class);
		for (JavaScriptFile template : templates) {
			builder.add(template.getContent(), template.getName());
		}
		SoyJsSrcOptions options = new SoyJsSrcOptions();
		options.setShouldProvideRequireSoyNamespaces(true);
		List<String> compiled;
		try {
			compiled = builder.build().compileToJsSrc(options, null);
		} catch (SoyCompilationException e) {
			throw new CompilationException(e);
		}
		for (int i = 0; i < templates.size(); i++) {
			result.add(new JavaScriptFile(JavaScriptFile.EType.CODE_REQUIRED, templates.get(i).getName() + ".js",
					compiled.get(i)));
		}
		return result;
	}
}

/*
 * Turns a compilation's source files into one unoptimized script. compile rejects the coverage and
 * source-map options with a fatal log and a CompilationException. topSort then orders the files in
 * layers so that each file comes after the files providing the namespaces it requires, and
 * concatScripts joins them. When no remaining file can be placed, findCyclicDependencies follows
 * requirements among the leftover files to report one loop.
 */
package com.melnevo.ui.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.logging.ListStructuredLogMessage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.ui.build.JavaScriptFileManager.CompilationFileSet;
import com.melnevo.ui.build.JavaScriptManager.CompilationException;
import com.melnevo.ui.build.JavaScriptManager.MessageCollector;

/**
 * Implements a simple compiler that does not perform any optimization but only concatenates the topologically sorted
 * scripts.
 */
class JavaScriptDevCompiler implements IJavaScriptCompiler {

	private static final Logger LOGGER = Logger.getLogger(JavaScriptDevCompiler.class);

	@Override
	public CompiledJavaScriptFileWithSourceMap compile(JavaScriptCompilation compilation, CompilationFileSet fileSet,
			JavaScriptCompilerOptions options, MessageCollector logger) throws CompilationException {
		if (options.shouldInstrumentForCoverage()) {
			String message = "The JavaScript dev compiler is not able to instrument for collecting coverage. Either use Closure Compiler or instrument with external tool, such as istanbul.";
			LOGGER.fatal(
					new ListStructuredLogMessage(message, CollectionUtils.<String> emptyList()));
			throw new CompilationException(message);
		}
		if (options.shouldCreateSourceMaps()) {
			String message = "The JavaScript dev compiler is not able to create source maps. Use Closure Compiler instead if source maps are needed.";
			LOGGER.fatal(new ListStructuredLogMessage(message, CollectionUtils.<String> emptyList()));
			throw new CompilationException(message);
		}
		return new CompiledJavaScriptFileWithSourceMap(concatScripts(topSort(fileSet.getSourceFiles())));
	}

	/** Creates a single javascript file out of the received list of scripts. */
	private static String concatScripts(List<JavaScriptFile> sorted) {
		StringBuilder sb = new StringBuilder();
		for (JavaScriptFile descriptor : sorted) {
			// A header naming each file precedes its content, so every file's start is visible in
			// the combined output.
			sb.append("\n/* SolmeRio Including " + descriptor.getName() + " */\n");
			sb.append(descriptor.getContent());
		}

		return StringUtils.normalizeLineSeparatorsPlatformSpecific(sb.toString());
	}

	/**
	 * Topologically sort JavaScript scripts.
	 */
	private static List<JavaScriptFile> topSort(List<JavaScriptFile> files) throws CompilationException {
		Set<String> providedNamespaces = new HashSet<>();
		Set<JavaScriptFile> remaining = new HashSet<>(files);
		List<JavaScriptFile> topSorted = new ArrayList<>();
		// Each pass picks the remaining files whose required namespaces are all provided already,
		// so files with no requirements form the first layer; e.g. if a provides x and b requires
		// x, pass one takes a and pass two takes b.
		while (!remaining.isEmpty()) {
			List<JavaScriptFile> nextFiles = new ArrayList<>();
			for (JavaScriptFile file : remaining) {
				if (providedNamespaces.containsAll(file.getRequiredNamespaces())) {
					nextFiles.add(file);
				}
			}
			// An empty layer while files remain means every remaining file waits on a namespace
			// that no placed file provides.
			if (nextFiles.isEmpty()) {
				String cycleInfo = findCyclicDependencies(remaining);
				LOGGER.fatal(
						new ListStructuredLogMessage("Found cyclic dependency", Arrays.asList(cycleInfo)));
				throw new CompilationException("Found cyclic dependency: " + cycleInfo);
			}
			// Provided namespaces are added only after the whole layer is chosen, so files in one
			// pass never unlock each other within that pass.
			remaining.removeAll(nextFiles);
			for (JavaScriptFile file : nextFiles) {
				providedNamespaces.addAll(file.getProvidedNamespaces());
			}
			// HashSet iteration order is unspecified, so sorting each layer keeps the output order
			// repeatable.
			Collections.sort(nextFiles); // sort files in each layer to get stable ordering
			topSorted.addAll(nextFiles);
		}
		return topSorted;
	}

	/** Returns a string containing a cyclic dependency. */
	private static String findCyclicDependencies(Set<JavaScriptFile> unresolvedFiles) {
		// If two unresolved files provide the same namespace, the one iterated last wins.
		Map<String, JavaScriptFile> providedNamespaceToFile = new HashMap<>();
		for (JavaScriptFile file : unresolvedFiles) {
			for (String providedNamespace : file.getProvidedNamespaces()) {
				providedNamespaceToFile.put(providedNamespace, file);
			}
		}

		List<JavaScriptFile> cycle = new ArrayList<>();
		// Starting from an arbitrary unresolved file, the walk follows the first required
		// namespace that another unresolved file provides, until it reaches a file already
		// visited.
		JavaScriptFile currentNode = CollectionUtils.getAny(unresolvedFiles);
		while (!cycle.contains(currentNode)) {
			cycle.add(currentNode);
			for (String required : currentNode.getRequiredNamespaces()) {
				if (providedNamespaceToFile.containsKey(required)) {
					currentNode = providedNamespaceToFile.get(required);
					break;
				}
			}
		}
		StringBuilder resultBuilder = new StringBuilder();
		// Only the path from the first visit of the repeated file forms the loop; e.g. a, b, c
		// then back to b yields "b -> c -> b".
		for (int i = cycle.indexOf(currentNode); i < cycle.size(); i++) {
			resultBuilder.append(cycle.get(i).getName());
			resultBuilder.append(" -> ");
		}
		resultBuilder.append(currentNode.getName());
		return resultBuilder.toString();
	}

}

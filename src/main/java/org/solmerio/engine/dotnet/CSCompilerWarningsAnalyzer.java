package org.solmerio.engine.dotnet;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Reads the warnings from the output of the C# compiler (as MSBuild logs it):
 * {@code path(line,column): warning CS0168: message [project]}.
 */
public class CSCompilerWarningsAnalyzer {

	/** Receives each warning. */
	@FunctionalInterface
	public interface IWarningConsumer {

		/** Takes a warning. */
		void accept(String message, String location, String ruleId, int lineNumber);
	}

	/** A warning line. */
	private static final Pattern WARNING_PATTERN = Pattern
			.compile("^\\s*(?:\\d+>)?\\s*(.+?)\\((\\d+)(?:,\\d+)*\\)\\s*:\\s*warning\\s+(\\w+)\\s*:\\s*(.*?)(?:\\s+\\[[^\\]]*\\])?\\s*$");

	/** The consumer of the warnings. */
	private final IWarningConsumer consumer;

	/** Constructor. */
	public CSCompilerWarningsAnalyzer(IWarningConsumer consumer) {
		this.consumer = consumer;
	}

	/** Reads the compiler output and hands each warning on (each warning once). */
	public void loadReport(String report) throws SolmeRioException {
		if (report == null) {
			throw new SolmeRioException("No compiler output given");
		}
		Set<String> seen = new HashSet<>();
		for (String line : report.split("\\r?\\n")) {
			Matcher matcher = WARNING_PATTERN.matcher(line);
			if (matcher.matches() && seen.add(matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4))) {
				consumer.accept(matcher.group(4), matcher.group(1).trim(), matcher.group(3),
						Integer.parseInt(matcher.group(2)));
			}
		}
	}
}

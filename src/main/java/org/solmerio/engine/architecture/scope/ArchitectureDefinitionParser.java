package org.solmerio.engine.architecture.scope;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Parses the architecture definition stored in a text element (an architecture file). */
public class ArchitectureDefinitionParser {

	/** The element holding the architecture. */
	private final ITextElement element;

	/** Logs invalid regular expressions. */
	private final ILogger logger;

	/** Constructor. */
	public ArchitectureDefinitionParser(ITextElement element, ILogger logger) {
		this.element = element;
		this.logger = logger;
	}

	/** Constructor for parsing without logging. */
	public ArchitectureDefinitionParser(ITextElement element) {
		this(element, new NoOpLogger());
	}

	/** Parses the architecture, named by the path of the element. */
	public ArchitectureDefinition parse() throws SolmeRioException {
		return new ArchitectureDefinitionReader(logger).read(element.getUniformPath(),
				element.getTextContent());
	}
}

package org.solmerio.engine.architecture.assessment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Base class of writers of architectures as XML, in the form read by
 * {@link org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader}.
 * Subclasses write the attributes, code mappings, comments and dependencies of
 * their format. Errors of the XML stream are logged.
 */
public abstract class ArchitectureWriterBase {

	/** The architecture to write. */
	protected final ArchitectureDefinition architecture;

	/** Logs errors of the XML stream. */
	private final ISolmeRioLogger logger;

	/** The XML stream, or null if it could not be created. */
	private XMLStreamWriter writer;

	/** Constructor. */
	protected ArchitectureWriterBase(OutputStream outputStream, ArchitectureDefinition architecture,
			ISolmeRioLogger logger) {
		this.architecture = architecture;
		this.logger = logger;
		try {
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream,
					StandardCharsets.UTF_8.name());
		} catch (XMLStreamException e) {
			logger.error("Could not write architecture " + architecture.getName(), e);
		}
	}

	/** Writes the whole architecture. */
	public void writeArchitecture() {
		try {
			writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
		} catch (XMLStreamException e) {
			logger.error("Could not write architecture " + architecture.getName(), e);
		}
		writeExportInformation();
		openElement(getArchitectureType());
		writeArchitectureAttributes();
		for (ComponentNode component : architecture.getChildren()) {
			writeComponent(component);
		}
		for (Constraint constraint : architecture.getConstraints()) {
			openElement(EArchitectureIOElement.CONSTRAINT);
			addAttribute(EArchitectureIOAttribute.SOURCE, constraint.getSourcePattern());
			addAttribute(EArchitectureIOAttribute.TARGET, constraint.getTargetPattern());
			closeElement(EArchitectureIOElement.CONSTRAINT);
		}
		for (DependencyPolicy policy : architecture.getSortedPolicies()) {
			EArchitectureIOElement element = getPolicyElement(policy.getType());
			openElement(element);
			writePolicyAttributes(policy);
			writeDependencies(policy);
			closeElement(element);
		}
		closeElement(getArchitectureType());
	}

	/** Returns the element of a policy type. */
	private static EArchitectureIOElement getPolicyElement(EPolicyType type) {
		if (type == EPolicyType.ALLOW) {
			return EArchitectureIOElement.ALLOW;
		}
		if (type == EPolicyType.TOLERATE_EXPLICIT) {
			return EArchitectureIOElement.TOLERATE;
		}
		return EArchitectureIOElement.DENY;
	}

	/** Writes a component with its sub-components. */
	private void writeComponent(ComponentNode component) {
		openElement(EArchitectureIOElement.COMPONENT);
		writeComponentAttributes(component);
		writeComment(component);
		writeCodeMappings(component);
		for (ComponentNode child : component.getChildren()) {
			writeComponent(child);
		}
		closeElement(EArchitectureIOElement.COMPONENT);
	}

	/** Writes the attributes of a component; the base writes its name. */
	protected void writeComponentAttributes(ComponentNode component) {
		addAttribute(EArchitectureIOAttribute.NAME, component.getName());
	}

	/** Writes the attributes of a policy; the base writes source and target. */
	protected void writePolicyAttributes(DependencyPolicy policy) {
		addAttribute(EArchitectureIOAttribute.SOURCE, policy.getSource().getName());
		addAttribute(EArchitectureIOAttribute.TARGET, policy.getTarget().getName());
	}

	/** Writes a tolerated dependency. */
	protected void writeDependency(String source, String target) {
		openElement(EArchitectureIOElement.DEPENDENCY);
		addAttribute(EArchitectureIOAttribute.SOURCE, source);
		addAttribute(EArchitectureIOAttribute.TARGET, target);
		closeElement(EArchitectureIOElement.DEPENDENCY);
	}

	/** Returns the root element. */
	protected abstract EArchitectureIOElement getArchitectureType();

	/** Writes the attributes of the root element. */
	protected abstract void writeArchitectureAttributes();

	/** Writes the code mappings of a component. */
	protected abstract void writeCodeMappings(ComponentNode component);

	/** Writes the description of a component. */
	protected abstract void writeComment(ComponentNode component);

	/** Writes the tolerated dependencies of a policy. */
	protected abstract void writeDependencies(DependencyPolicy policy);

	/** Writes information on the export, e.g. as comment. */
	protected abstract void writeExportInformation();

	/** Opens an element. */
	protected void openElement(EArchitectureIOElement element) {
		try {
			writer.writeStartElement(element.getName());
		} catch (XMLStreamException e) {
			logger.error("Could not write element " + element.getName(), e);
		}
	}

	/** Closes an element. */
	protected void closeElement(EArchitectureIOElement element) {
		try {
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			logger.error("Could not close element " + element.getName(), e);
		}
	}

	/** Adds an attribute (its string value) to the open element. */
	protected void addAttribute(EArchitectureIOAttribute attribute, Object value) {
		try {
			writer.writeAttribute(attribute.getName(), String.valueOf(value));
		} catch (XMLStreamException e) {
			logger.error("Could not write attribute " + attribute.getName(), e);
		}
	}

	/** Adds text to the open element. */
	protected void addText(String text) {
		try {
			writer.writeCharacters(text);
		} catch (XMLStreamException e) {
			logger.error("Could not write text", e);
		}
	}

	/** Adds a comment. */
	protected void addComment(String comment) {
		try {
			writer.writeComment(comment);
		} catch (XMLStreamException e) {
			logger.error("Could not write comment", e);
		}
	}

	/** Ends the document and closes the stream. */
	public void close() {
		try {
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			logger.error("Could not close architecture " + architecture.getName(), e);
		}
	}
}

/*
 * Serializes an ArchitectureDefinition as XML by filling in the hooks of ArchitectureWriterBase,
 * which decides when each hook runs. The hooks emit the root attributes, component size, position
 * and stereotype, code mappings, descriptions, policy bend points and tolerated dependencies. An
 * export header is written as an XML comment. Output is produced only through the inherited
 * addAttribute, openElement, addText, closeElement, addComment and writeDependency helpers.
 */
package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.io.OutputStream;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.ArchitectureWriterBase;
import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Writes {@link ArchitectureDefinition} objects into XML files.
 */
public class ArchitectureXMLWriter extends ArchitectureWriterBase {

	/**
	 * Used only in the export header comment.
	 */
	protected final String projectName;

	public ArchitectureXMLWriter(OutputStream outputStream, ArchitectureDefinition arch, ISolmeRioLogger logger, String projectName) {
		super(outputStream, arch, logger);
		this.projectName = projectName;
	}

	@Override
	protected void writeArchitectureAttributes() {
		// Besides the namespace, the root always carries a fixed "deny" policy value, followed by
		// the architecture's file-based flag, finding creation and scope patterns.
		addAttribute(EArchitectureIOAttribute.XMLNS, "http://solmerio.cs.tum.edu/ns/architecture");
		addAttribute(EArchitectureIOAttribute.POLICY, "deny");
		addAttribute(EArchitectureIOAttribute.FILE_BASED, architecture.isFileBased());
		addAttribute(EArchitectureIOAttribute.FINDING_CREATION, architecture.getFindingCreation());
		addAttribute(EArchitectureIOAttribute.SCOPE_INCLUDE, architecture.getScopeIncludePattern());
		addAttribute(EArchitectureIOAttribute.SCOPE_EXCLUDE, architecture.getScopeExcludePattern());
	}

	@Override
	protected EArchitectureIOElement getArchitectureType() {
		return EArchitectureIOElement.SOLMERIO_ARCHITECTURE;
	}

	@Override
	protected void writeComponentAttributes(ComponentNode component) {
		super.writeComponentAttributes(component);

		Dimension dimension = component.getDimension();
		// Size is written as "width,height", so a 200 by 100 component gives "200,100".
		addAttribute(EArchitectureIOAttribute.DIM, dimension.width + "," + dimension.height);

		Point position = component.getPosition();
		// Position uses the same "x,y" form.
		addAttribute(EArchitectureIOAttribute.POS, position.x + "," + position.y);

		// The stereotype attribute is omitted for NONE. Other values are written as the
		// lower-cased enum text.
		if (component.getStereotype() != EStereotype.NONE) {
			addAttribute(EArchitectureIOAttribute.STEREOTYPE, component.getStereotype().toString().toLowerCase());
		}
	}

	@Override
	protected void writeCodeMappings(ComponentNode component) {
		// Each mapping becomes its own empty element holding only its type and regex attributes.
		for (ICodeMapping mapping : component.getCodeMappings()) {
			openElement(EArchitectureIOElement.CODE_MAPPING);
			addAttribute(EArchitectureIOAttribute.TYPE, mapping.getType());
			addAttribute(EArchitectureIOAttribute.REGEX, mapping.getRegex());
			closeElement(EArchitectureIOElement.CODE_MAPPING);
		}
	}

	@Override
	protected void writeComment(ComponentNode component) {
		// An empty description produces no comment element. The description must not be null, or
		// equals would throw.
		if (!component.getDescription().equals("")) {
			openElement(EArchitectureIOElement.COMMENT);
			addText(component.getDescription());
			closeElement(EArchitectureIOElement.COMMENT);
		}
	}

	/** {@inheritDoc}
	 * @throws AssertionError */
	@Override
	protected void writePolicyAttributes(DependencyPolicy policy) throws AssertionError {
		super.writePolicyAttributes(policy);
		// Bend points are flattened into one comma-separated list. For example, points (10,20) and
		// (30,40) build "10,20,30,40," before the trailing comma is dropped.
		StringBuilder points = new StringBuilder();
		for (Point point : policy.getPoints()) {
			String pointString = point.x + "," + point.y;
			points.append(pointString + ",");
		}
		// With no points the builder stays empty, so no trailing comma is removed and the POINTS
		// attribute is omitted.
		if (points.length() > 1) {
			points.deleteCharAt(points.length() - 1);
			addAttribute(EArchitectureIOAttribute.POINTS, points.toString());
		}
	}

	@Override
	protected void writeDependencies(DependencyPolicy policy) {
		// Each tolerated type dependency is written as a source/target pair. An empty set writes
		// nothing.
		Set<TypeDependency> toleratedDependencies = policy.getToleratedDependencies();
		if (!toleratedDependencies.isEmpty()) {
			for (TypeDependency typeDependency : toleratedDependencies) {
				writeDependency(typeDependency.getSource(), typeDependency.getTarget());
			}
		}

	}

	@Override
	protected void writeExportInformation() {
		// The header puts name, project and current time on separate lines, framed by newlines, so
		// the XML comment spans several lines.
		String name = "Architecture: " + architecture.getName();
		String project = "Project: " + projectName;
		String exportedAt = "Exported at: " + DateUtils.getNow();
		String exportInformation = "\n" + name + "\n" + project + "\n" + exportedAt + "\n";

		addComment(exportInformation);
	}
}

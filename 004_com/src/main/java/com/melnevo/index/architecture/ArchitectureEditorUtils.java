/*
 * Converts architectures in two directions: an ArchitectureDefinition to an XML string through
 * ArchitectureXMLWriter, and a JSON-serialized ArchitectureInfo into an ArchitectureDefinition.
 * The JSON path deserializes the data and then builds the definition in two passes. All components
 * are added first, with createComponent recursing into sub-components. Then the policies are
 * created, and they look up their source and target components by name.
 */
package com.melnevo.index.architecture;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides methods to transform between an {@link ArchitectureDefinition}, its
 * XML representation and an {@link ArchitectureInfo} object.
 */
public class ArchitectureEditorUtils {

	/**
	 * Writes the architecture to an XML representation.
	 */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, ISolmeRioLogger logger,
			String projectName) {
		// The writer fills an in-memory buffer, and the buffer becomes the returned string once
		// the writer is closed.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, logger, projectName);
		writer.writeArchitecture();
		writer.close();
		try {
			// Decodes the buffered bytes as UTF-8. The fallback below uses the platform default
			// charset instead.
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("UTF-8 encoding not supported", e);
			return stream.toString();
		}
	}

	/**
	 * Transforms a JSON serialized {@link ArchitectureInfo} object into internal
	 * representation.
	 */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureInfoJson, ILogger logger) throws SolmeRioException {
		ArchitectureInfo architectureData = JsonUtils.deserializeFromJsonWithNullCheck(architectureInfoJson, ArchitectureInfo.class);
		return writeArchitectureDefinition(architectureData, logger);
	}

	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data, ILogger logger) throws SolmeRioException {
		// Name, file-based flag, finding creation and scope patterns go straight into the
		// constructor. Constraints, components and policies are added afterwards.
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(), data.getFindingCreation(), data.getScopeIncludePattern(), data.getScopeExcludePattern());
		architecture.addConstraints(data.getConstraints());
		// Components must all be added before the policy loop, because getComponentByName there
		// resolves names against this tree.
		for (ArchitectureComponentInfo componentData : data.getComponents()) {
			architecture.addChild(createComponent(componentData, logger));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			// Policy endpoints are referenced by component name and cast to ComponentNode.
			ComponentNode from = (ComponentNode) architecture.getComponentByName(policyData.getSource());
			ComponentNode to = (ComponentNode) architecture.getComponentByName(policyData.getTarget());

			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(), policyData.getPoints());

			// Each tolerated dependency is copied from its from/to info into a TypeDependency on
			// the policy before registration.
			for (ArchitectureAssessmentInfo.TypeDependencyInfo toleratedDependency : policyData.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}

			// The policy object is otherwise only local, so this call is what connects it to its
			// components after it is fully populated.
			policy.registerWithComponents();
		}

		return architecture;
	}

	/**
	 * Creates a component node from the given component attributes.
	 */
	public static ComponentNode createComponent(ArchitectureComponentInfo data, ILogger logger)
			throws SolmeRioException {
		ComponentNode component = new ComponentNode(data.getName(), data.getPosition(), data.getDimension(), data.getStereotype());
		component.setDescription(data.getComment());
		// Each mapping is a pair of strings: index 0 is the mapping type name and index 1 is the
		// regex. The name is upper-cased before valueOf, so "include" selects INCLUDE. Any other
		// valid type name is added as an exclude, and a name that is not an ECodeMappingType
		// constant makes valueOf throw.
		for (String[] mappingData : data.getCodeMappings()) {
			if (ECodeMappingType.valueOf(mappingData[0].toUpperCase()) == ECodeMappingType.INCLUDE) {
				component.addIncludeRegex(mappingData[1], logger);
			} else {
				component.addExcludeRegex(mappingData[1], logger);
			}
		}
		// A null sub-component list means a leaf. Otherwise children are built depth-first and
		// attached in list order.
		if (data.getSubComponents() != null) {
			for (ArchitectureComponentInfo subComponent : data.getSubComponents()) {
				component.addChild(createComponent(subComponent, logger));
			}
		}
		return component;
	}
}
